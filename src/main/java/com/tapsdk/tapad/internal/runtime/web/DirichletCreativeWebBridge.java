/*
 * Accepts JSON messages that a creative page posts through a WebView JavaScript interface, checks
 * them against the session identity taken from the creative context, and hands a rebuilt copy to
 * the runtime. The constructor copies the context, extracts nonce, session, creative key and
 * package hash, and merges the allowed event and action lists. attach exposes the object on one
 * WebView; onPageFinished then injects bootstrapScript, whose page API stamps every outgoing
 * message with that identity. postMessage does cheap checks, and normalize applies the rate limit,
 * identity, type and payload rules before dispatch. Action requests get a reply via
 * sendHostResult, and the rate-limit counters are shared by attach, postMessage and
 * checkRateLimit.
 */
package com.tapsdk.tapad.internal.runtime.web;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates and normalizes creative-runtime messages delivered by the WebView.
 */
public final class DirichletCreativeWebBridge {
  /**
   * The bootstrap script reads window under this same name, and attach and detach add and remove
   * it, so all three must agree.
   */
  public static final String JS_INTERFACE_NAME = "DirichletCreativeHost";
  /**
   * Every inbound message must carry exactly this value; the context may omit it but may not name
   * a different one.
   */
  public static final String BRIDGE_VERSION = "web-creative-bridge/v1";

  /**
   * Checked against the UTF-8 byte length of the raw text before parsing: 16 * 1024 = 16384 bytes.
   */
  private static final int MAX_MESSAGE_BYTES = 16 * 1024;
  /**
   * The page script counts JSON characters against 4096 while this counts UTF-8 bytes, so a
   * non-ASCII payload under the page limit can still be rejected here.
   */
  private static final int MAX_PAYLOAD_BYTES = 4 * 1024;
  /**
   * Together with EVENT_WINDOW_MS: at most 240 messages per 60000 ms window, and the 241st in a
   * window is rejected.
   */
  private static final int MAX_EVENTS_PER_WINDOW = 240;
  private static final long EVENT_WINDOW_MS = 60_000L;
  /**
   * Checked only for creative.media messages and not affected by the context's allowed lists;
   * "quartile" is what the script's timeupdate handler emits.
   */
  private static final Set<String> MEDIA_EVENTS = Collections.unmodifiableSet(new HashSet<>(
      Arrays.asList("loadedmetadata", "play", "playing", "pause", "ended", "error", "quartile")));

  /** Host listener for accepted and rejected creative messages. */
  public interface Listener {
    /**
     * Called with the normalized message, and only when the runtime reports that it accepted it.
     */
    void onAccepted(JSONObject message);
    /**
     * Receives a BRIDGE_ code and non-null text for every refused message, including unexpected
     * host exceptions.
     */
    void onRejected(String code, String message);
  }

  private final DirichletRuntime runtime;
  private final int instanceId;
  private final int surfaceId;
  private final JSONObject context;
  private final String nonce;
  private final String sessionId;
  private final String creativeKey;
  private final String packageHash;
  private final Set<String> allowedEvents;
  private final Set<String> allowedActions;
  private final Listener listener;
  /**
   * Written by attach and detach and read by postMessage, which WebView invokes on its own
   * background thread rather than the UI thread.
   */
  private volatile WebView webView;
  private volatile boolean attached;
  /**
   * Start and count of the current fixed rate-limit window; reset by attach and by checkRateLimit
   * when the window expires.
   */
  private long eventWindowStartedAt;
  private int eventCount;

  public DirichletCreativeWebBridge(DirichletRuntime runtime, int instanceId,
      int surfaceId, JSONObject creativeContext, Set<String> defaultEvents,
      Set<String> defaultActions, Listener listener) {
    this.runtime = runtime;
    this.instanceId = instanceId;
    this.surfaceId = surfaceId;
    this.eventWindowStartedAt = System.currentTimeMillis();
    // Round-tripping through text gives a separate object, so later edits to the caller's JSON do
    // not change the identity, script or schemas used here.
    this.context = copyObject(creativeContext);
    this.nonce = context.optString("nonce", "");
    this.sessionId = context.optString("session_id", "");
    this.creativeKey = context.optString("creative_key", "");
    this.packageHash = context.optString("package_hash", "");
    this.allowedEvents = immutableStrings(defaultEvents, context.optJSONArray("allowed_events"));
    this.allowedActions = immutableStrings(defaultActions, context.optJSONArray("allowed_actions"));
    this.listener = listener;
    // A missing bridge_version defaults to BRIDGE_VERSION, so only an explicit different value
    // throws.
    if (!BRIDGE_VERSION.equals(context.optString("bridge_version", BRIDGE_VERSION))) {
      throw new IllegalArgumentException("unsupported bridge_version");
    }
    // package_hash is not required; leaving it empty turns off the hash equality check in
    // normalize.
    if (nonce.isEmpty() || sessionId.isEmpty() || creativeKey.isEmpty()) {
      throw new IllegalArgumentException("creative bridge context is missing session identity");
    }
  }

  private static JSONObject copyObject(JSONObject value) {
    // A null context becomes an empty object, which then fails the session identity check in the
    // constructor.
    if (value == null) return new JSONObject();
    try {
      return new JSONObject(value.toString());
    } catch (JSONException error) {
      throw new IllegalArgumentException("invalid creative context", error);
    }
  }

  /**
   * Builds the union of the defaults and the context array, skipping empty strings; for example
   * defaults {click} plus ["click","view",""] gives {click, view}.
   */
  private static Set<String> immutableStrings(Set<String> defaults,
      JSONArray dynamicValues) {
    Set<String> values = new HashSet<>();
    if (defaults != null) {
      values.addAll(defaults);
    }
    if (dynamicValues != null) {
      for (int index = 0; index < dynamicValues.length(); index++) {
        String value = dynamicValues.optString(index, null);
        if (value != null && !value.isEmpty()) values.add(value);
      }
    }
    return Collections.unmodifiableSet(values);
  }

  /**
   * Enables the page-facing interface for one mounted creative document.
   */
  public void attach(WebView target) {
    if (target == null) throw new IllegalArgumentException("view == null");
    WebView previous = webView;
    // Only one view keeps the interface: a different previous view loses it first, while
    // re-attaching the same view just re-adds it.
    if (previous != null && previous != target) {
      previous.removeJavascriptInterface(JS_INTERFACE_NAME);
    }
    webView = target;
    attached = true;
    // Each attach starts a fresh rate-limit window with a zero count.
    eventWindowStartedAt = System.currentTimeMillis();
    eventCount = 0;
    // Added after attached is set, so the first page call passes the attached check; Android
    // exposes a newly added interface to pages only from the next load.
    target.addJavascriptInterface(this, JS_INTERFACE_NAME);
  }

  /** Disables and removes the bridge. */
  public void detach() {
    WebView target = webView;
    // Cleared before the interface is removed, so calls still in flight are rejected as
    // BRIDGE_SESSION_DETACHED.
    attached = false;
    webView = null;
    if (target != null) target.removeJavascriptInterface(JS_INTERFACE_NAME);
  }

  /**
   * Builds the authenticated page-side API script.
   *
   * <p>The SDK also validates every native message, so a hostile page cannot
   * forge identity by tampering with this wrapper.
   */
  public String bootstrapScript() {
    // An IIFE receiving the context as ctx; it returns early when the same version is installed,
    // so repeated injection is harmless. Allowed lists give early page-side throws, which native
    // checks repeat. Each video is bound once via a data flag, muted from a shared window flag,
    // and reports media events plus 25/50/75 quartiles at most once each. When ctx.ad.video.source
    // is 'ad.video', the first video or one marked data-creative-source='ad.video' gets the real
    // URL: HLS URLs only as data-dirichlet-hls-src, others as src with a 15 s first-frame timeout
    // that fires error. A MutationObserver binds later videos.
    return "(function(ctx){'use strict';"
        + "var TYPE='" + BRIDGE_VERSION + "';"
        + "if(window.DirichletCreative&&window.DirichletCreative.version===TYPE)return;"
        + "var host=window." + JS_INTERFACE_NAME + ",listeners=[],ready=false,"
        + "events=" + bridgeJson(new JSONArray(allowedEvents).toString()) + ","
        + "actions=" + bridgeJson(new JSONArray(allowedActions).toString()) + ";"
        + "function id(){return 'evt-'+Date.now()+'-'+Math.random().toString(16).slice(2)};"
        + "function payload(v){if(v===undefined)return undefined;try{if(JSON.stringify(v).length>4096)return {bridge_error:'payload_too_large'};return v}catch(e){return {bridge_error:'payload_not_serializable'}}}"
        + "function post(type,extra){var m=Object.assign({type:type,bridge_version:TYPE,nonce:ctx.nonce,session_id:ctx.session_id,creative_key:ctx.creative_key,package_hash:ctx.package_hash||undefined,event_id:id()},extra||{});host.postMessage(JSON.stringify(m));return m.event_id;}"
        + "var api={version:TYPE,context:Object.freeze(ctx),"
        + "ready:function(){if(!ready){ready=true;post('creative.ready',{package_hash:ctx.package_hash||null})}return Promise.resolve(ctx)},"
        + "track:function(e,p,n){if(events.indexOf(e)<0)throw Error('creative event is not allowed: '+e);return post('creative.event',{event:e,payload:payload(p),node_id:n||undefined})},"
        + "requestAction:function(a,p,n){if(actions.indexOf(a)<0)throw Error('creative action is not allowed: '+a);return post('creative.action_request',{action:a,payload:payload(p),node_id:n||undefined})},"
        + "media:function(e,d){d=d||{};return post('creative.media',{event:e,node_id:d.node_id||d.nodeId||undefined,current_time:Number(d.current_time||d.currentTime||0),duration:Number(d.duration||0),quartile:d.quartile==null?undefined:String(d.quartile)})},"
        + "onHostResult:function(cb){if(typeof cb==='function')listeners.push(cb);return function(){var i=listeners.indexOf(cb);if(i>=0)listeners.splice(i,1)}}};"
        + "window.DirichletCreative=api;"
        + "window.addEventListener('message',function(e){var m=e.data;if(e.source!==window||!m||m.type!=='creative.host_result'||m.nonce!==ctx.nonce)return;listeners.slice().forEach(function(cb){try{cb(m)}catch(_){}})});"
        + "function bind(v,i){if(typeof window.__dirichletWebMediaMuted!=='boolean')window.__dirichletWebMediaMuted=!!ctx.media_muted;v.muted=window.__dirichletWebMediaMuted;if(v.dataset.creativeBridgeBound)return;v.dataset.creativeBridgeBound='1';var real=ctx.ad&&ctx.ad.video&&ctx.ad.video.source==='ad.video'?ctx.ad.video.url:'',id=v.dataset.creativeVideo||v.id||'video-'+i,seen={};function emit(e,q){api.media(e,{node_id:id,current_time:Number(v.currentTime||0),duration:Number(v.duration||0),quartile:q||null})}"
        + "['loadedmetadata','play','playing','pause','ended','error'].forEach(function(e){v.addEventListener(e,function(){emit(e)})});"
        + "v.addEventListener('timeupdate',function(){var d=Number(v.duration||0),p=d?Number(v.currentTime||0)/d:0;[[.25,'25'],[.5,'50'],[.75,'75']].forEach(function(x){if(p>=x[0]&&!seen[x[1]]){seen[x[1]]=1;emit('quartile',x[1])}})});"
        + "if(real&&(i===0||v.dataset.creativeSource==='ad.video')){v.pause();v.removeAttribute('src');while(v.firstChild&&v.firstChild.tagName==='SOURCE')v.removeChild(v.firstChild);"
        + "if(/\\.m3u8(?:$|[?#])/i.test(real)||/[?&]format=m3u8(?:&|$)/i.test(real))v.setAttribute('data-dirichlet-hls-src',real);"
        + "else{var t=setTimeout(function(){v.dataset.dirichletMediaError='REAL_MEDIA_FIRST_FRAME_TIMEOUT';console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))},15000);function clear(){if(t){clearTimeout(t);t=0}}v.addEventListener('playing',clear,{once:true});v.addEventListener('error',clear,{once:true});v.addEventListener('loadedmetadata',function(){var p=v.play();if(p&&p.catch)p.catch(function(e){v.dataset.dirichletMediaError='REAL_MEDIA_PLAY_REJECTED:'+(e&&e.name||'unknown');console.error('[DirichletCreative] '+v.dataset.dirichletMediaError);v.dispatchEvent(new Event('error'))})},{once:true});v.src=real;}}}"
        + "function media(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind);if(window.MutationObserver){new MutationObserver(function(){Array.prototype.forEach.call(document.querySelectorAll('video'),bind)}).observe(document.documentElement||document,{childList:true,subtree:true})}}"
        + "function boot(){api.ready();media()}"
        + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',boot);else setTimeout(boot,0);"
        + "})(" + bridgeJson(context.toString()) + ");";
  }

  /** Injects the API after the current WebView document has loaded. */
  public void onPageFinished() {
    // Read once into a local so a concurrent detach cannot null the field between the check and
    // the posted call.
    WebView target = webView;
    if (target == null) return;
    // Posted to the view's thread because evaluateJavascript must run on the UI thread.
    target.post(() -> target.evaluateJavascript(bootstrapScript(), null));
  }

  /**
   * The only method the page can call. Checks run cheapest first: attachment, null, byte size,
   * then parsing and normalize.
   */
  @JavascriptInterface
  public void postMessage(String rawMessage) {
    if (!attached) {
      reject("BRIDGE_SESSION_DETACHED", "creative bridge is no longer attached");
      return;
    }
    if (rawMessage == null) {
      reject("BRIDGE_MESSAGE_NOT_OBJECT", "message is null");
      return;
    }
    // Measured in UTF-8 bytes, so 6000 three-byte characters (18000 bytes) are rejected though
    // only 6000 characters long.
    if (rawMessage.getBytes(StandardCharsets.UTF_8).length > MAX_MESSAGE_BYTES) {
      reject("BRIDGE_MESSAGE_TOO_LARGE", "message exceeds 16KB");
      return;
    }
    try {
      // Text that is not a JSON object, such as an array, throws JSONException and is reported as
      // BRIDGE_JSON_INVALID.
      JSONObject normalized = normalize(new JSONObject(rawMessage));
      final String type = normalized.optString("type", "");
      boolean accepted = false;
      // With no runtime, or when the runtime returns false, the listener is not told, and action
      // requests are answered with runtime_unavailable.
      DirichletRuntime currentRuntime = runtime;
      if (currentRuntime != null) {
        accepted = currentRuntime.dispatchCreativeWebEvent(
            instanceId, surfaceId, normalized.toString());
      }
      if (accepted) {
        Listener currentListener = listener;
        if (currentListener != null) currentListener.onAccepted(normalized);
      }
      // Only action requests get a host result, keyed by the normalized event_id, which is either
      // the page's or a generated one.
      if ("creative.action_request".equals(type)) {
        sendHostResult(normalized.optString("event_id", ""),
            normalized.optString("action", ""), accepted,
            accepted ? "sdk_dispatched" : "runtime_unavailable");
      }
    } catch (BridgeException error) {
      reject(error.code, error.getMessage());
    } catch (JSONException error) {
      reject("BRIDGE_JSON_INVALID", error.getMessage());
    } catch (Throwable error) {
      reject("BRIDGE_HOST_FAILURE", error.getClass().getSimpleName());
    }
  }

  private void reject(String code, String message) {
    Listener currentListener = listener;
    if (currentListener != null) {
      // JSONException messages can be null; listeners always receive a string.
      currentListener.onRejected(code, message == null ? "" : message);
    }
  }

  private JSONObject normalize(JSONObject message)
      throws BridgeException, JSONException {
    // Counted before any check, so refused messages also use up the window's quota.
    checkRateLimit();
    if (!BRIDGE_VERSION.equals(message.optString("bridge_version", ""))) {
      throw new BridgeException("BRIDGE_VERSION_UNSUPPORTED", "bridge_version");
    }
    if (!nonce.equals(message.optString("nonce", ""))) {
      throw new BridgeException("BRIDGE_NONCE_INVALID", "nonce does not match the session");
    }
    if (!sessionId.equals(message.optString("session_id", ""))) {
      throw new BridgeException("BRIDGE_SESSION_INVALID", "session_id does not match the session");
    }
    if (!creativeKey.equals(message.optString("creative_key", ""))) {
      throw new BridgeException(
          "BRIDGE_CREATIVE_KEY_MISMATCH", "creative_key does not match the package");
    }
    // With a session hash the message must carry the same value; without one any 1–128 character
    // value passes and is copied on.
    String messagePackageHash = nullableString(message, "package_hash", 128);
    if (!packageHash.isEmpty() && !packageHash.equals(messagePackageHash)) {
      throw new BridgeException(
          "BRIDGE_PACKAGE_HASH_MISMATCH", "package_hash does not match the verified package");
    }

    String type = message.optString("type", "");
    if (!Arrays.asList("creative.ready", "creative.event",
        "creative.action_request", "creative.media").contains(type)) {
      throw new BridgeException("BRIDGE_TYPE_UNSUPPORTED", "unsupported message type");
    }
    // The payload may be any JSON value and its size is measured on its JSON text, but only object
    // payloads are passed to the schema check.
    Object rawPayload = message.opt("payload");
    JSONObject payloadObject = null;
    if (rawPayload != null && rawPayload != JSONObject.NULL) {
      int bytes = rawPayload.toString().getBytes(StandardCharsets.UTF_8).length;
      if (bytes > MAX_PAYLOAD_BYTES) {
        throw new BridgeException("BRIDGE_PAYLOAD_TOO_LARGE", "payload exceeds 4KB");
      }
      if (rawPayload instanceof JSONObject) {
        payloadObject = (JSONObject) rawPayload;
      }
    }

    // Both are length-checked whatever the type, so a creative.ready carrying an empty event still
    // fails with BRIDGE_EVENT_INVALID.
    String event = nullableString(message, "event", 64);
    String action = nullableString(message, "action", 32);
    if ("creative.event".equals(type)) {
      if (event == null || !allowedEvents.contains(event)) {
        throw new BridgeException("BRIDGE_EVENT_NOT_ALLOWED", "event is not declared by telemetry intent");
      }
      validateTelemetryPayload(event, payloadObject);
    } else if ("creative.action_request".equals(type)) {
      if (action == null || !allowedActions.contains(action)) {
        throw new BridgeException("BRIDGE_ACTION_NOT_ALLOWED", "action is not allowed by host policy");
      }
    } else if ("creative.media".equals(type)) {
      if (event == null || !MEDIA_EVENTS.contains(event)) {
        throw new BridgeException("BRIDGE_MEDIA_EVENT_UNSUPPORTED", "unsupported media event");
      }
      if (message.has("quartile") && !message.isNull("quartile")
          && !Arrays.asList("25", "50", "75").contains(message.optString("quartile", ""))) {
        throw new BridgeException("BRIDGE_QUARTILE_INVALID", "quartile must be 25, 50 or 75");
      }
    }

    // Identity fields are written from the session, not the message, and only known keys are
    // copied, so extra page fields never reach the runtime.
    JSONObject normalized = new JSONObject();
    normalized.put("type", type);
    normalized.put("bridge_version", BRIDGE_VERSION);
    normalized.put("nonce", nonce);
    normalized.put("session_id", sessionId);
    normalized.put("creative_key", creativeKey);
    if (messagePackageHash != null) normalized.put("package_hash", messagePackageHash);
    // A page event_id of 1–96 characters is kept; an absent or null one becomes "evt-" plus a
    // random UUID, while an empty or over-long one has already thrown.
    normalized.put("event_id", nullableString(message, "event_id", 96) != null
        ? message.optString("event_id") : "evt-" + UUID.randomUUID());
    if (event != null) normalized.put("event", event);
    if (action != null) normalized.put("action", action);
    String nodeId = nullableString(message, "node_id", 96);
    if (nodeId != null) normalized.put("node_id", nodeId);
    if (rawPayload != null && rawPayload != JSONObject.NULL) normalized.put("payload", rawPayload);
    // Non-numeric values are dropped and negatives clamp to zero, so current_time -3.5 becomes
    // 0.0.
    copyFiniteNumber(message, normalized, "current_time");
    copyFiniteNumber(message, normalized, "duration");
    if (message.has("quartile") && !message.isNull("quartile")) {
      normalized.put("quartile", message.optString("quartile"));
    }
    return normalized;
  }

  /**
   * Returns null when the key is absent or JSON null; otherwise the value must be 1..maxLength
   * characters, or the code is built from the key, e.g. node_id gives BRIDGE_NODE_ID_INVALID.
   */
  private static String nullableString(JSONObject object, String key,
      int maxLength) throws BridgeException {
    if (!object.has(key) || object.isNull(key)) return null;
    String value = object.optString(key, null);
    if (value == null || value.isEmpty() || value.length() > maxLength) {
      throw new BridgeException("BRIDGE_" + key.toUpperCase(Locale.ROOT) + "_INVALID", key + " is invalid");
    }
    return value;
  }

  private static void copyFiniteNumber(JSONObject source, JSONObject target,
      String key) throws JSONException {
    if (!source.has(key) || source.isNull(key)) return;
    Object value = source.opt(key);
    if (!(value instanceof Number)) return;
    double number = ((Number) value).doubleValue();
    if (!Double.isNaN(number) && !Double.isInfinite(number)) {
      target.put(key, Math.max(0, number));
    }
  }

  private void checkRateLimit() throws BridgeException {
    long now = System.currentTimeMillis();
    // A fixed window, not a sliding one: with 240 messages in its first 10 s, further ones fail
    // until 60 s after the window start.
    if (now - eventWindowStartedAt >= EVENT_WINDOW_MS) {
      eventWindowStartedAt = now;
      eventCount = 0;
    }
    eventCount++;
    if (eventCount > MAX_EVENTS_PER_WINDOW) {
      throw new BridgeException("BRIDGE_RATE_LIMITED", "too many creative bridge messages");
    }
  }

  /**
   * Uses telemetry_schema[event] from the context, mapping property names to {type, required}. No
   * schema or an empty one accepts any payload; otherwise the payload must be an object, and
   * unlisted properties are allowed.
   */
  private void validateTelemetryPayload(String event, JSONObject payload)
      throws BridgeException {
    JSONObject schemas = context.optJSONObject("telemetry_schema");
    JSONObject eventSchema = schemas == null ? null : schemas.optJSONObject(event);
    if (eventSchema == null || eventSchema.length() == 0) return;
    if (payload == null) {
      throw new BridgeException("BRIDGE_PAYLOAD_OBJECT_REQUIRED", "event payload must be an object");
    }
    Iterator<String> keys = eventSchema.keys();
    while (keys.hasNext()) {
      String name = keys.next();
      JSONObject definition = eventSchema.optJSONObject(name);
      // Definitions that are not objects impose no rule on their property.
      if (definition == null) continue;
      if (definition.optBoolean("required", false) && (!payload.has(name) || payload.isNull(name))) {
        // The code carries the property name, e.g. BRIDGE_PROPERTY_REQUIRED:price.
        throw new BridgeException("BRIDGE_PROPERTY_REQUIRED:" + name, "required telemetry property missing");
      }
      if (!payload.has(name)) continue;
      Object value = payload.opt(name);
      String type = definition.optString("type", "");
      // A present null fails every type, and an unknown type name always fails; "integer" means a
      // number with no fraction, so 3.0 passes and 3.5 fails.
      boolean valid = value == null || value == JSONObject.NULL ? false
          : "string".equals(type) ? value instanceof String
          : "integer".equals(type) ? value instanceof Number
              && ((Number) value).doubleValue() == Math.rint(((Number) value).doubleValue())
          : "number".equals(type) ? value instanceof Number
          : "boolean".equals(type) ? value instanceof Boolean
          : "array".equals(type) ? value instanceof JSONArray
          : "object".equals(type) ? value instanceof JSONObject : false;
      if (!valid) {
        throw new BridgeException("BRIDGE_PROPERTY_TYPE_INVALID:" + name,
            "telemetry property type mismatch");
      }
    }
  }

  /** Posts a host result message into the active page. */
  public void sendHostResult(String eventId, String action,
      boolean accepted, String reason) {
    WebView target = webView;
    // Does nothing when no view is attached.
    if (target == null) return;
    try {
      JSONObject result = new JSONObject();
      result.put("type", "creative.host_result");
      result.put("bridge_version", BRIDGE_VERSION);
      result.put("nonce", nonce);
      result.put("session_id", sessionId);
      result.put("creative_key", creativeKey);
      result.put("event_id", eventId == null ? JSONObject.NULL : eventId);
      result.put("action", action == null ? JSONObject.NULL : action);
      result.put("accepted", accepted);
      result.put("reason", reason == null ? "unknown" : reason);
      // The script's message listener accepts only same-window messages of type
      // creative.host_result carrying this nonce and passes them to onHostResult callbacks.
      String script = "window.postMessage(" + bridgeJson(result.toString()) + ", '*');";
      // Posted to the view's thread because this is reached from postMessage on the WebView
      // background thread.
      target.post(() -> target.evaluateJavascript(script, null));
    } catch (JSONException ignored) {
      // JSONObject construction cannot realistically fail here.
    }
  }

  private static String bridgeJson(String json) {
    // Each replacement keeps the string value the same when read as JavaScript; U+2028 and U+2029
    // are allowed raw in JSON but were line terminators in older JavaScript source.
    return json.replace("<", "\\u003c").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }

  /**
   * code is the BRIDGE_ value passed to Listener.onRejected, with the exception message as its
   * text.
   */
  public static final class BridgeException extends Exception {
    final String code;
    public BridgeException(String code, String message) { super(message); this.code = code; }
  }
}
