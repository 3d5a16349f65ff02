package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine's library under test (not part of the SDK): loading it is a
 * no-op, so the shadows of DirichletRuntime and WasmModule count as the loaded library.
 */
@Implements(className = "com.tapsdk.tapad.internal.runtime.NativeLibraryLoader", isInAndroidSdk = false)
public class ShadowNativeLibraryLoader {

    @Implementation
    protected static void load() {
    }
}
