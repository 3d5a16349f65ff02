/*
 * Checks AdnRuntimeBootstrap's publisher install against a fake WasmModule that exposes only
 * adn_install_publisher, answers a fixed int from callIntSync and records each string payload.
 * After prepare with media id 42, a module answering 1 is installed once and reports true on the
 * next call too, a fresh accepting module also reports true, and a module answering 0 reports
 * false and is tried again on each call.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdnRuntimeBootstrapTest {

    /** A module whose install export answers a fixed result and records each payload. */
    private static final class InstallModule extends WasmModule {
        final List<String> payloads = new ArrayList<>();
        final int answer;

        InstallModule(int answer) {
            // Every instance passes the same constructor arguments, so the modules below differ
            // only as objects.
            super("core", 1L);
            this.answer = answer;
        }

        @Override
        public boolean hasFunction(String functionName) {
            return "adn_install_publisher".equals(functionName);
        }

        @Override
        public int callIntSync(String functionName, Object... args) {
            // args[0] is cast to the install payload string, which the test later parses as JSON.
            payloads.add((String) args[0]);
            return answer;
        }
    }

    @Test
    public void publisherIsInstalledOncePerModuleAndRetriedWhenRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdnRuntimeBootstrap bootstrap = AdnRuntimeBootstrap.getInstance();
        // prepare supplies the config whose media id 42 must appear in the installed payload.
        bootstrap.prepare(context, new TapAdConfig.Builder().withMediaId(42L).withMediaKey("k").build());
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        InstallModule module = new InstallModule(1);
        InstallModule refusing = new InstallModule(0);

        assertTrue(bootstrap.ensurePublisherInstalled(context, runtime, module));
        assertTrue(bootstrap.ensurePublisherInstalled(context, runtime, module));
        assertTrue(bootstrap.ensurePublisherInstalled(context, runtime, new InstallModule(1)));
        assertFalse(bootstrap.ensurePublisherInstalled(context, runtime, refusing));
        assertFalse(bootstrap.ensurePublisherInstalled(context, runtime, refusing));

        // One payload for two calls on the same module shows the second call did not call the
        // export again.
        assertEquals(1, module.payloads.size());
        assertEquals(42L, new JSONObject(module.payloads.get(0)).getLong("media_id"));
        // Two payloads for two calls show that a refusal (0) is not remembered as installed.
        assertEquals(2, refusing.payloads.size());
    }
}
