#!/usr/bin/env bash
# Runs the example host app under Robolectric with the engine stand-in and prints what it receives:
#   bash example/run.sh FORMAT SPACE_ID [--media-id=ID] [--media-key=KEY] [--actions=TYPE:TIME:AMOUNT:WIN,...]
#                       [--setting=KEY=VALUE]
# e.g. bash example/run.sh banner 1001 (space ids: stubs/stub/engine/ad-inventory.json)
set -euo pipefail
cd "$(dirname "$0")/.."
exec bash build.sh -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false -Dexample.args="$*"
