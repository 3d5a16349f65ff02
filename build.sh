#!/usr/bin/env bash
# One command that builds and tests a clean checkout: bash build.sh [extra mvn arguments]
# 1. Puts the classes.jar of the Lottie, AppCompat and Core AARs, and of androidx.test:monitor,
#    which Robolectric needs, into .aars/ (Maven cannot put an AAR on a class path itself;
#    pom.xml names these jars).
# 2. Packs AndroidManifest.xml, res/ and assets/ with Debian's aapt into .build/resources.apk
#    (outside target/, so `mvn clean` keeps it), which Robolectric loads
#    (src/test/resources/com/android/tools/test_config.properties).
# 3. Runs Maven (default goal: test).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p .aars .build
for artifact in com.airbnb.android:lottie:6.7.1 androidx.appcompat:appcompat:1.6.1 androidx.core:core:1.9.0 \
    androidx.test:monitor:1.8.0; do
  IFS=: read -r group name version <<<"$artifact"
  jar=".aars/$name-$version-classes.jar"
  if [ ! -s "$jar" ]; then
    mvn -B -q dependency:copy -Dartifact="$artifact:aar" -DoutputDirectory=.aars/download
    unzip -p ".aars/download/$name-$version.aar" classes.jar >"$jar"
  fi
done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F .build/resources.apk
if [ $# -eq 0 ]; then set -- test; fi
mvn -B "$@"
