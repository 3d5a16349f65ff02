/*
 * Routes DirichletRuntime's native calls to StubEngine: nativeInit creates an engine whose handle
 * later calls look up, calls on an unknown or destroyed handle do nothing or answer false or 0,
 * and publisher settings share one static table.
 */
package stub.engine;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine under test (not part of the SDK): DirichletRuntime's native
 * methods that a job needs, answered by {@link StubEngine}. The others keep Robolectric's
 * default answer (0, false or null).
 */
@Implements(value = DirichletRuntime.class, isInAndroidSdk = false)
public class ShadowDirichletRuntime {

    @Implementation
    protected long nativeInit(int capacity) {
        return StubEngine.create();
    }

    @Implementation
    protected void nativeSetHostAPI(long nativePtr, HostAPIImpl hostAPI) {
        StubEngine engine = StubEngine.runtime(nativePtr);
        if (engine != null) {
            engine.setHost(hostAPI);
        }
    }

    @Implementation
    protected boolean nativeLoadBundle(long nativePtr, String bundleId, byte[] bytes,
                                       long floorVersionCode, int sourceMode, int loaderAbi,
                                       int sourceChannel) {
        StubEngine engine = StubEngine.runtime(nativePtr);
        return engine != null && engine.loadBundle(bundleId, bytes, floorVersionCode);
    }

    @Implementation
    protected long nativeLoadModuleFromBundle(long nativePtr, String bundleId, String name, String label,
                                              int slotId) {
        StubEngine engine = StubEngine.runtime(nativePtr);
        return engine == null ? 0 : engine.loadModule(bundleId);
    }

    @Implementation
    protected void nativeDispatchEvent(long nativePtr, int event, int[] params, String str) {
        StubEngine engine = StubEngine.runtime(nativePtr);
        if (engine != null) {
            engine.dispatchEvent(event, params, str);
        }
    }

    @Implementation
    protected void nativeDestroy(long nativePtr) {
        StubEngine.destroy(nativePtr);
    }

    @Implementation
    protected static String nativePublisherSettingsSnapshot() {
        return StubEngine.publisherSettingsSnapshot();
    }

    @Implementation
    protected static boolean nativePutPublisherSetting(String table, String value) {
        return StubEngine.putPublisherSetting(table, value);
    }
}
