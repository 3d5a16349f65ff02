/*
 * Checks how a session passes one callback to its registered handlers and then to its listener,
 * and how it finishes handlers. Every fake handler and the listener add a name-prefixed string to
 * one list, so a test can assert which receivers ran and in what order.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurfaceSessionTest {

    private final List<String> seen = new ArrayList<>();

    private SurfaceSession.CallbackHandler handler(String name, boolean gone) {
        return new SurfaceSession.CallbackHandler() {
            @Override
            public void onSurfaceCallback(String event, String payload) {
                seen.add(name + ":" + event + payload);
            }

            @Override
            public void finishSurface() {
                seen.add(name + ":finish");
            }

            @Override
            public boolean isSurfaceGone() {
                // Fixed for each handler, so the test can see finishHandlers skip a handler that
                // reports itself gone.
                return gone;
            }
        };
    }

    private SurfaceSession session() {
        return new SurfaceSession(1, 2, null, null, "ad_render", null,
                (type, content) -> seen.add("listener:" + type + content));
    }

    @Test
    public void dispatchReachesEveryRegisteredHandlerAndTheListener() {
        SurfaceSession session = session();
        SurfaceSession.CallbackHandler a = handler("a", false);
        SurfaceSession.CallbackHandler b = handler("b", false);
        session.registerHandler(a);
        // The expected list has a once and no b, so registering a twice must not add a second
        // copy, and unregistering b must remove it.
        session.registerHandler(a);
        session.registerHandler(b);
        session.registerHandler(handler("c", false));
        session.unregisterHandler(b);

        session.dispatchCallback("onFallbackTerminal", "{}");

        // Handlers run in registration order, and the listener runs last.
        assertEquals(List.of("a:onFallbackTerminal{}", "c:onFallbackTerminal{}",
                "listener:onFallbackTerminal{}"), seen);
    }

    @Test
    public void finishHandlersSkipsHandlersAlreadyGone() {
        SurfaceSession session = session();
        session.registerHandler(handler("gone", true));
        session.registerHandler(handler("live", false));

        session.finishHandlers();

        assertEquals(List.of("live:finish"), seen);
    }
}
