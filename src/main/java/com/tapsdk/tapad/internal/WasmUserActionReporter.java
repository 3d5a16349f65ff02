/*
 * Submits a batch of user actions to a shared WebAssembly core module and reports the outcome to a
 * Callback. submit validates the request and hands the work to an IO executor; start makes sure
 * the shared core is initialized and loads its module; invoke installs the ADN publisher, creates
 * a per-request WasmAdInstance whose event listener feeds finish, and then calls the exported
 * submit function with a JSON request. Once an instance exists, an AtomicBoolean shared by finish
 * and failOnce lets only the first terminal result reach the callback.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.Callback;
import com.tapsdk.tapad.UserAction;
import com.tapsdk.tapad.exceptions.AdException;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.WasmRuntimeController;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WasmUserActionReporter {
    /**
     * Export that the loaded module must provide; invoke checks for it with hasFunction before
     * calling it.
     */
    private static final String EXPORT_SUBMIT = "user_action_submit";

    private WasmUserActionReporter() {
    }

    /**
     * A null callback turns the call into a no-op because there is nowhere to report to. Null
     * entries inside a non-empty array pass this check and are filtered out later by requestJson.
     */
    public static void submit(UserAction[] actions, Callback callback) {
        if (callback == null) {
            return;
        }
        Context context = AppContextHolder.get();
        if (context == null || actions == null || actions.length == 0) {
            fail(callback, "invalid user action request");
            return;
        }
        // When tryExecuteIO returns false, the task is not queued, so the error is reported at
        // once.
        if (!AsyncExecutor.tryExecuteIO(() -> start(context, actions, callback))) {
            fail(callback, "user action executor is saturated");
        }
    }

    private static void start(Context context, UserAction[] actions, Callback callback) {
        try {
            // Core initialization must succeed before the module is loaded; otherwise the request
            // ends here with an error.
            if (!WasmRuntimeController.getInstance().ensureAdCoreInitialized(context)) {
                fail(callback, "shared Core unavailable");
                return;
            }
            DirichletRuntime runtime = DirichletRuntime.getInstance();
            WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
                @Override
                public void onLoaded(WasmModule module) {
                    // invoke runs inside the loader's onLoaded callback, on whatever thread the
                    // loader uses for it.
                    invoke(context, runtime, actions, callback, module);
                }

                @Override
                public void onError(Exception exception) {
                    fail(callback, "shared Core module unavailable");
                }
            });
        } catch (Throwable ignored) {
            // Any throw from initialization or from starting the load becomes a single error
            // report.
            fail(callback, "shared Core initialization failed");
        }
    }

    private static void invoke(Context context, DirichletRuntime runtime, UserAction[] actions,
                               Callback callback, WasmModule module) {
        if (module == null || !module.hasFunction(EXPORT_SUBMIT)) {
            fail(callback, "user action reporter unavailable");
            return;
        }
        if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(context, runtime, module)) {
            fail(callback, "ADN publisher is not initialized");
            return;
        }
        // instanceRef exists because the event listener is built before the instance. If an event
        // arrives before instanceRef.set runs, finish receives null and skips dispose.
        AtomicBoolean finished = new AtomicBoolean();
        AtomicReference<WasmAdInstance> instanceRef = new AtomicReference<>();
        WasmAdInstance instance = WasmAdInstance.create(module, (event, payload) ->
                finish(callback, instanceRef.get(), finished, event, payload)).get();
        if (instance == null) {
            fail(callback, "user action reporter unavailable");
            return;
        }
        instanceRef.set(instance);
        try {
            // requestJson runs inside the try, so an IllegalArgumentException for an all-null
            // action array disposes the instance and reports failure through failOnce.
            module.callVoid(EXPORT_SUBMIT, instance.instanceId(), requestJson(actions).toString());
        } catch (Throwable ignored) {
            instance.dispose();
            failOnce(callback, finished, "user action submission failed");
        }
    }

    /**
     * Null actions are skipped. For example, [null, a] produces {"actions":[{a's four fields}]},
     * while [null] throws because the array ends up empty.
     */
    private static JSONObject requestJson(UserAction[] actions) throws JSONException {
        JSONArray array = new JSONArray();
        for (UserAction action : actions) {
            if (action == null) {
                continue;
            }
            array.put(new JSONObject()
                    .put("action_type", action.actionType)
                    .put("action_time", action.actionTime)
                    .put("amount", action.amount)
                    .put("is_win", action.winStatus));
        }
        if (array.length() == 0) {
            throw new IllegalArgumentException("user actions are empty");
        }
        return new JSONObject().put("actions", array);
    }

    /**
     * Whichever of a module event or failOnce flips finished first wins, and later calls return.
     * Only the event "onUserActionSuccess" counts as success. Any other event is an error whose
     * code and message come from the payload JSON, with defaults when the payload is null, not
     * JSON, or missing a field. For example, {"code":1001} yields code 1001 with "user action
     * request failed".
     */
    private static void finish(Callback callback, WasmAdInstance instance, AtomicBoolean finished,
                               String event, String payload) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        if (instance != null) {
            instance.dispose();
        }
        if ("onUserActionSuccess".equals(event)) {
            callback.onSuccess();
            return;
        }
        int code = Constants.AdError.ERROR_CODE_UNKNOWN;
        String message = "user action request failed";
        try {
            JSONObject json = new JSONObject(payload == null ? "{}" : payload);
            code = json.optInt("code", code);
            message = json.optString("message", message);
        } catch (Throwable ignored) {
        }
        callback.onError(new AdException(code, message));
    }

    private static void fail(Callback callback, String message) {
        // These errors are posted through AsyncExecutor.runOnMain and always carry
        // ERROR_CODE_UNKNOWN.
        AsyncExecutor.runOnMain(() -> callback.onError(new AdException(
                Constants.AdError.ERROR_CODE_UNKNOWN, message)));
    }

    /**
     * Used only once an instance exists, so it shares the same one-shot guard as finish.
     */
    private static void failOnce(Callback callback, AtomicBoolean finished, String message) {
        if (finished.compareAndSet(false, true)) {
            fail(callback, message);
        }
    }

}
