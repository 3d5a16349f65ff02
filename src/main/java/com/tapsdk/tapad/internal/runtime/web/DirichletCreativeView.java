/*
 * Hosts one web creative in a WebView for a single runtime instance and surface. setPackageConfig
 * bumps a generation counter and hands parsing and archive reading to one background thread.
 * prepare checks the host contract and identity, reads the local archive under a size cap, builds
 * the bridge config, then posts mount to the main thread. mount replaces any existing WebView with
 * a hidden new one, which is shown only after its bridge listener receives an accepted
 * creative.ready event. The shared generation token lets a newer config or destroy discard stale
 * work, and preparation failures go to the runtime as creative.host_error events.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DirichletCreativeView extends FrameLayout {
    /**
     * Upper bound of 33,554,432 bytes, applied whatever limit the config requests.
     */
    private static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;
    private final DirichletRuntime runtime;
    private final int instanceId;
    private final int surfaceId;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Incremented by every new config and by destroy; async steps carry the value they started
     * with and compare it in isCurrent.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Volatile because isCurrent reads it from the io thread as well as the main thread.
     */
    private volatile boolean destroyed;
    /**
     * Kept even with no WebView mounted so that mount can copy the latest value into the bridge
     * config as media_muted.
     */
    private volatile boolean webMediaMuted;
    private String currentConfig;
    private WebView webView;
    private DirichletCreativeWebBridge bridge;

    public DirichletCreativeView(Context context, DirichletRuntime runtime, int instanceId, int surfaceId) {
        super(context);
        this.runtime = runtime;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
        setClipChildren(true);
        setBackgroundColor(Color.BLACK);
    }

    public void onHostResume() { if (webView != null) webView.onResume(); }
    public void onHostPause() { if (webView != null) webView.onPause(); }

    /** Mutes the video elements of the Web creative. */
    public void setWebMediaMuted(boolean muted) {
        // Stored before the null check so a WebView mounted later still starts with this state.
        webMediaMuted = muted;
        WebView target = webView;
        if (target == null) return;
        String literal = muted ? "true" : "false";
        // Only video elements present when the script runs are changed here; the window flag keeps
        // the value on the page.
        target.post(() -> target.evaluateJavascript(
            "(function(m){window.__dirichletWebMediaMuted=m;" +
            "[].slice.call(document.querySelectorAll('video')).forEach(function(v){v.muted=m});return m})(" + literal + ")",
            null));
    }

    public void destroy() {
        if (destroyed) return;
        destroyed = true;
        // Invalidates every outstanding token, so a queued prepare or a posted mount returns
        // without touching the view.
        generation.incrementAndGet();
        // Interrupts a running prepare; later configs are already refused by the destroyed flag.
        io.shutdownNow();
        destroyMountedWebView();
        removeAllViews();
    }

    public void setPackageConfig(String configJson) {
        // currentConfig is recorded before preparation succeeds, so sending the same JSON again
        // after a failure is ignored.
        if (destroyed || configJson == null || configJson.isEmpty() || configJson.equals(currentConfig)) return;
        currentConfig = configJson;
        int token = generation.incrementAndGet();
        // The old creative is hidden at once while the new one is prepared off the main thread.
        if (webView != null) webView.setVisibility(INVISIBLE);
        io.execute(() -> prepare(configJson, token));
    }

    private void prepare(String configJson, int token) {
        // Fresh nonce and session per attempt; packageKey keeps its initial value if parsing fails
        // before creative_key is read.
        String packageKey = "";
        String nonce = "n-" + UUID.randomUUID();
        String session = "s-" + UUID.randomUUID();
        try {
            JSONObject host = new JSONObject(configJson);
            // Missing ids default to -1, so a config without them never matches a real instance or
            // surface.
            if (!"web-creative-host/v1".equals(host.optString("contract"))
                || host.optInt("instance_id", -1) != instanceId
                || host.optInt("surface_id", -1) != surfaceId) {
                throw new Exception("WEB_CREATIVE_SURFACE_IDENTITY_MISMATCH");
            }
            JSONObject cargo = host.getJSONObject("package");
            packageKey = cargo.getString("creative_key");
            String entry = cargo.getString("entrypoint");
            DirichletCreativePackage pkg = DirichletCreativePackage.openVerifiedArchive(
                readRustOwnedArchive(cargo.getString("archive_uri"), cargo.optInt("maximum_archive_bytes", MAX_ARCHIVE_BYTES)),
                entry
            );
            // Copied through a string round trip so the keys added below do not modify the parsed
            // host object.
            JSONObject bridgeConfig = new JSONObject(host.getJSONObject("context").toString());
            bridgeConfig.put("bridge_version", "web-creative-bridge/v1");
            bridgeConfig.put("nonce", nonce);
            bridgeConfig.put("session_id", session);
            bridgeConfig.put("creative_key", packageKey);
            bridgeConfig.put("package_hash", cargo.getString("package_hash"));
            bridgeConfig.put("allowed_actions", host.optJSONArray("allowed_actions"));
            // Deduplicated, with empty entries dropped, before being echoed to the page and handed
            // to the bridge.
            Set<String> allowedEvents = jsonStrings(host.optJSONArray("allowed_events"));
            bridgeConfig.put("allowed_events", new JSONArray(allowedEvents));
            bridgeConfig.put("telemetry_schema", host.optJSONObject("telemetry_schema"));
            bridgeConfig.put("network_policy", host.optJSONObject("network_policy"));
            // The WebView must be built on the main thread; the token is checked again there
            // because a newer config may arrive in between.
            main.post(() -> {
                if (!isCurrent(token)) return;
                mount(pkg, bridgeConfig, allowedEvents, host, token);
            });
        } catch (Throwable error) {
            // Failures from superseded attempts are dropped silently.
            if (!isCurrent(token)) return;
            dispatchHostError(packageKey, nonce, session, error.getMessage() == null ? "WEB_CREATIVE_HOST_PREPARE_FAILED" : error.getMessage());
        }
    }

    private void mount(DirichletCreativePackage pkg, JSONObject bridgeConfig, Set<String> allowedEvents, JSONObject host, int token) {
        destroyMountedWebView();
        // Read now rather than during prepare so a mute change made while the archive was loading
        // is not lost.
        try { bridgeConfig.put("media_muted", webMediaMuted); } catch (Throwable ignored) {}
        WebView next = new WebView(getContext());
        // Stays hidden until the creative reports readiness.
        next.setVisibility(INVISIBLE);
        addView(next, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        bridge = new DirichletCreativeWebBridge(
            runtime,
            instanceId,
            surfaceId,
            bridgeConfig,
            allowedEvents,
            jsonStrings(host.optJSONArray("allowed_actions")),
            new DirichletCreativeWebBridge.Listener() {
                @Override
                public void onAccepted(JSONObject event) {
                    if ("creative.ready".equals(event.optString("type")) && isCurrent(token)) {
                        main.post(() -> {
                            // next == webView also rejects a ready event from a WebView that a
                            // later mount already replaced.
                            if (isCurrent(token) && next == webView) next.setVisibility(VISIBLE);
                        });
                    }
                }

                @Override
                public void onRejected(String reason, String messageType) { }
            }
        );
        // Assigned before loading so the ready callback's identity check can succeed.
        webView = next;
        pkg.loadInto(next, bridge, networkPolicy(host));
    }

    private void dispatchHostError(String creativeKey, String nonce, String sessionId, String reason) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "creative.host_error");
            event.put("bridge_version", "web-creative-bridge/v1");
            event.put("nonce", nonce);
            event.put("session_id", sessionId);
            event.put("creative_key", creativeKey);
            event.put("reason", reason);
            // Any failure while building or sending the event is swallowed; a host error is never
            // rethrown.
            runtime.dispatchCreativeWebEvent(instanceId, surfaceId, event.toString());
        } catch (Throwable ignored) { }
    }

    /** A token is current while the view lives and no newer config has been set. */
    private boolean isCurrent(int token) { return !destroyed && generation.get() == token; }

    private static JSONObject networkPolicy(JSONObject host) {
        JSONObject value = host.optJSONObject("network_policy");
        return value == null ? new JSONObject() : value;
    }

    /**
     * For ["a", "", "a", 3] the result is {"a", "3"}: optString turns the number into text, and
     * the empty entry and the duplicate are dropped.
     */
    private static Set<String> jsonStrings(JSONArray array) {
        HashSet<String> values = new HashSet<>();
        if (array == null) return values;
        for (int i = 0; i < array.length(); i++) {
            String value = array.optString(i);
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    private void destroyMountedWebView() {
        // The bridge is detached before its WebView is torn down.
        DirichletCreativeWebBridge currentBridge = bridge;
        if (currentBridge != null) {
            currentBridge.detach();
            bridge = null;
        }
        WebView current = webView;
        webView = null;
        if (current != null) {
            removeView(current);
            current.stopLoading();
            // Loading a blank page after stopping clears the creative's content before destroy
            // releases the WebView.
            current.loadUrl("about:blank");
            current.removeAllViews();
            current.destroy();
        }
    }

    private static byte[] readRustOwnedArchive(String archiveUri, int requestedMaximumBytes) throws Exception {
        Uri uri = Uri.parse(archiveUri);
        // A requested 0 or negative value gives 32 MiB, 1,000,000 stays 1,000,000, and 64 MiB is
        // cut to 32 MiB.
        int maximumBytes = requestedMaximumBytes > 0 ? Math.min(requestedMaximumBytes, MAX_ARCHIVE_BYTES) : MAX_ARCHIVE_BYTES;
        // Only a local file URI with no authority is accepted; any other scheme, or a host part,
        // fails preparation.
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() != null || uri.getPath() == null) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_URI_REQUIRED");
        }
        File file = new File(uri.getPath());
        // Empty files are rejected along with oversized ones.
        if (!file.isFile() || file.length() <= 0 || file.length() > maximumBytes) {
            throw new Exception("WEB_CREATIVE_LOCAL_ARCHIVE_INVALID");
        }
        try (FileInputStream input = new FileInputStream(file)) {
            return readBounded(input, maximumBytes);
        }
    }

    private static byte[] readBounded(InputStream input, int maximumBytes) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int count;
            // Bytes are counted again while reading, in 16 KiB chunks, because the file can grow
            // after the length check.
            while ((count = input.read(buffer)) >= 0) {
                total += count;
                // The total cannot overflow an int, since reading stops as soon as it passes a
                // limit of at most 32 MiB.
                if (total > maximumBytes) throw new Exception("WEB_CREATIVE_ARCHIVE_TOO_LARGE");
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
}
