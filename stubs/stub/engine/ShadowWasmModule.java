package stub.engine;

import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native engine under test (not part of the SDK): WasmModule's export calls,
 * answered by the {@link StubEngine} that loaded the module. The other natives keep Robolectric's
 * default answer.
 */
@Implements(value = WasmModule.class, isInAndroidSdk = false)
public class ShadowWasmModule {

    @Implementation
    protected boolean nativeHasFunction(long modulePtr, String functionName) {
        return StubEngine.module(modulePtr) != null && StubEngine.hasFunction(functionName);
    }

    @Implementation
    protected int nativePostCallIntSync(long modulePtr, String functionName, Object[] args) {
        StubEngine engine = StubEngine.module(modulePtr);
        return engine == null ? 0 : engine.callInt(functionName, args);
    }

    @Implementation
    protected void nativePostCallVoid(long modulePtr, String functionName, Object[] args) {
        StubEngine engine = StubEngine.module(modulePtr);
        if (engine != null) {
            engine.callVoid(functionName, args);
        }
    }

    @Implementation
    protected void nativePostCallVoidSync(long modulePtr, String functionName, Object[] args) {
        nativePostCallVoid(modulePtr, functionName, args);
    }
}
