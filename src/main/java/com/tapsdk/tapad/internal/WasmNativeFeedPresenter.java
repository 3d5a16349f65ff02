/*
 * Loads a batch of native feed ads through a WebAssembly core module and exposes each ad as an
 * Android TapFeedAd that the app lays out itself. load moves to the main thread, loads the core
 * module, checks that the six required exports exist, then on the runtime queue creates a core
 * instance, registers this presenter as its ad surface and calls the load export. Core callbacks
 * come back through onCallback, are posted to the main thread, and either finish the load or are
 * routed by item_id to an AdapterFeedAd. Each item draws into a FrameLayout hosted by
 * InlineAdSurfaceHost, reports visibility through a polling VisibilityProbe, and switches to a
 * packaged fallback image when the core cannot present it. The core instance is released when the
 * last item is released or when dispose is called, and then the disposed callback runs.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.ComplianceInfo;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAppDownloadListener;
import com.tapsdk.tapad.TapFeedAd;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.feed.FeedOption;
import com.tapsdk.tapad.feed.VideoOption;
import com.tapsdk.tapad.internal.ionia.IoniaIdentityManager;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmAdInstance;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.AdCallbackListener;
import com.tapsdk.tapad.internal.runtime.plugin.stub.InlineAdSurfaceHost;
import com.tapsdk.tapad.internal.runtime.plugin.stub.WasmAdSurfaceHost;
import com.tapsdk.tapad.model.entities.ImageInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Android-owned renderer and lifecycle for Core Native Feed batches. */
public final class WasmNativeFeedPresenter implements AdCallbackListener {
  private static final String TAG = "WasmNativeFeedPresenter";
  /**
   * Names of the core exports this presenter calls; prepare fails the load before any instance is
   * created if the module lacks any one of them.
   */
  private static final String FN_LOAD = "ad_load_instance";
  private static final String FN_EVENT = "ad_native_feed_event_instance";
  private static final String FN_BIDDING = "ad_native_feed_bidding_instance";
  private static final String FN_IS_VALID = "ad_native_feed_is_valid_instance";
  private static final String FN_PRESENT_MEDIA =
      "ad_present_native_feed_media_instance";
  private static final String FN_RENDER_MEDIA = "ad_render_native_feed_media";

  /**
   * Values sent as autoplay_policy in the video_option event: WIFI only when the VideoOption asks
   * for it, ALWAYS otherwise, including when no option was set.
   */
  private static final int AUTOPLAY_POLICY_WIFI = 1;
  private static final int AUTOPLAY_POLICY_ALWAYS = 2;

  /**
   * Application context, kept for work that may outlive an Activity; views are built from
   * viewContextRef instead and fall back to this when that reference has been cleared.
   */
  private final Context context;
  private final WeakReference<Context> viewContextRef;
  private final AdRequest request;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Records whether the load export was dispatched and whether a failure was already reported, so
   * failLoad reports a load failure at most once and knows its timing.
   */
  private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
  /**
   * Items keyed by item_id in arrival order, read and written on the main thread; when releaseItem
   * empties it, the whole presenter is disposed.
   */
  private final Map<Integer, AdapterFeedAd> items = new LinkedHashMap<>();
  /**
   * Set once by dispose; every asynchronous step checks it so late core callbacks and queued work
   * are dropped.
   */
  private final AtomicBoolean disposed = new AtomicBoolean(false);

  private TapAdNative.FeedAdListener loadListener;
  /**
   * Becomes true when the listener has received either ads or an error; completeLoad and
   * failLoadOnMain both check it so the listener hears only one outcome.
   */
  private boolean loadFinished;
  private Runnable disposedCallback;
  /**
   * Volatile because it is written on the runtime queue and read on the main thread; an empty
   * reference means no usable core instance.
   */
  private volatile WeakReference<WasmAdInstance> instanceRef =
      new WeakReference<>(null);

  public WasmNativeFeedPresenter(Context context, AdRequest request) {
    this.context = context.getApplicationContext();
    this.viewContextRef = new WeakReference<>(context);
    this.request = request;
  }

  /**
   * Can be called from any thread, because it re-posts itself to the main thread. The listener is
   * held until completeLoad or failLoadOnMain hands it a result, and module-loading errors go
   * through failLoad like every other failure.
   */
  public void load(TapAdNative.FeedAdListener listener) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(() -> load(listener));
      return;
    }
    loadListener = listener;
    DirichletRuntime runtime = DirichletRuntime.getInstance();
    WasmCoreModuleLoader.load(runtime, new WasmCoreModuleLoader.Callback() {
      @Override
      public void onLoaded(WasmModule module) {
        prepare(runtime, module);
      }

      @Override
      public void onError(Exception error) {
        failLoad(error);
      }
    });
  }

  /**
   * Only one callback is kept, so a later call replaces an earlier one; if the presenter is
   * already disposed, the callback runs at once on the main thread instead of being stored.
   */
  public void setOnDisposed(Runnable callback) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(() -> setOnDisposed(callback));
      return;
    }
    if (disposed.get()) {
      if (callback != null) {
        callback.run();
      }
      return;
    }
    disposedCallback = callback;
  }

  public void dispose() {
    // compareAndSet makes dispose idempotent across threads, and setting the flag before the
    // thread hop means callbacks that arrive in between are already ignored.
    if (!disposed.compareAndSet(false, true)) {
      return;
    }
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(this::disposeOnMain);
      return;
    }
    disposeOnMain();
  }

  /**
   * Forwards the lifecycle event to each item's core; fallback and released items drop it inside
   * sendEvent.
   */
  public void pause() {
    for (AdapterFeedAd item : snapshotItems()) {
      item.sendSimpleEvent("pause");
    }
  }

  public void resume() {
    for (AdapterFeedAd item : snapshotItems()) {
      item.sendSimpleEvent("resume");
    }
  }

  /**
   * Checks all exports before anything touches the runtime, so a missing export fails fast without
   * creating an instance; a false result from runOnRuntimeQueue means the preparation was never
   * queued.
   */
  private void prepare(DirichletRuntime runtime, WasmModule module) {
    if (disposed.get() || loadFinished) return;
    for (String name : new String[] {FN_LOAD, FN_EVENT, FN_BIDDING,
        FN_IS_VALID, FN_PRESENT_MEDIA, FN_RENDER_MEDIA}) {
      if (!module.hasFunction(name)) {
        failLoad(new IllegalStateException(
            MessageConcatenator.concat("Core Native Feed export missing: ", name)));
        return;
      }
    }
    if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
      failLoad(new IllegalStateException("Core runtime queue unavailable"));
    }
  }

  /**
   * Runs on the runtime queue and keeps a fixed order: publisher installed, instance created,
   * reference published, surface registered, load export called. Any throwable along the way
   * becomes a load failure.
   */
  private void prepareOnRuntime(DirichletRuntime runtime,
      WasmModule module) {
    try {
      if (!AdnRuntimeBootstrap.getInstance()
          .ensurePublisherInstalled(context, runtime, module)) {
        failLoad(new IllegalStateException("ADN publisher is not initialized"));
        return;
      }
      WeakReference<WasmAdInstance> created =
          WasmAdInstance.create(module, this::onCallback);
      WasmAdInstance instance = created.get();
      if (instance == null || disposed.get()) {
        if (instance != null) instance.dispose();
        failLoad(
            new IllegalStateException("Core Native Feed instance creation failed"));
        return;
      }
      // The reference is published before the surface is registered and the load is called, so
      // callbacks fired during the load can already resolve the instance.
      // Checked and published under disposeCore's lock: a dispose either finds the instance
      // or has already marked the presenter disposed, and then the instance is released here.
      synchronized (this) {
        if (disposed.get()) {
          instance.dispose();
          return;
        }
        instanceRef = created;
      }
      runtime.registerAdSurface(
          instance.instanceId(), module, this, this);
      JSONObject loadData = WasmAdnLoadRequest.create(request);
      // The dispatch mark is what failLoad's timing is measured against; if the attempt refuses
      // it, the load export is not called.
      if (!loadAttempt.tryMarkAdLoadDispatched()) return;
      module.callVoidSync(
          FN_LOAD, instance.instanceId(), "native_feed", loadData.toString());
    } catch (Throwable t) {
      failLoad(
          new RuntimeException("Core Native Feed preparation failed", t));
    }
  }

  @Override
  public void onCallback(String fnName, String param) {
    // The disposed check runs both before and after the hop to the main thread, because the posted
    // lambda enters this method again.
    if (disposed.get()) return;
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(() -> onCallback(fnName, param));
      return;
    }
    switch (fnName) {
      case "onNativeFeedAdLoaded":
        handleLoaded(param);
        return;
      // A core load error is reported through failLoad; if the load already finished,
      // failLoadOnMain ignores it.
      case "onNativeFeedAdError":
        failLoad(WasmRewardPresenter.parseLoadError(param));
        return;
      // Generic and fatal errors only fail a load that is still pending; after ads are delivered
      // they are ignored, so the items already handed out stay in place.
      case "onError":
      case "onCoreRuntimeFatal":
        if (!loadFinished) failLoad(WasmRewardPresenter.parseLoadError(param));
        return;
      // A positive surfaceId means the surface opens this webview itself; otherwise it is opened
      // here, with the Activity context if it is still alive.
      case "open_internal_webview":
        if (!isSurfaceOwnedInternalWebView(param)) {
          Context ctx = viewContextRef.get();
          WasmAdSurfaceHost.openInternalWebView(
              ctx == null ? context : ctx, param, AdType.NativeFeedAd);
        }
        return;
      default:
        // All remaining callbacks concern a single ad and carry its item_id.
        dispatchItemCallback(fnName, param);
    }
  }

  /**
   * Skips entries that are not objects, have item_id 0 or below, or repeat an id already held,
   * including ids from an earlier batch. For example, items [{item_id:3},{item_id:0},{item_id:3}]
   * yields one ad. A parse error or an empty result fails the load, and req_uuid is passed to the
   * identity manager before completion.
   */
  private void handleLoaded(String param) {
    List<AdapterFeedAd> created = new ArrayList<>();
    try {
      JSONObject data = new JSONObject(param == null ? "{}" : param);
      JSONArray array = data.optJSONArray("items");
      if (array != null) {
        for (int i = 0; i < array.length(); i++) {
          JSONObject wire = array.optJSONObject(i);
          if (wire == null) continue;
          int itemId = wire.optInt("item_id", 0);
          if (itemId <= 0 || items.containsKey(itemId)) continue;
          AdapterFeedAd item = new AdapterFeedAd(itemId, wire);
          items.put(itemId, item);
          created.add(item);
        }
      }
      IoniaIdentityManager.getInstance()
          .enrichAfterGetAds(data.optString("req_uuid", ""));
    } catch (Throwable t) {
      failLoad(new IllegalArgumentException("Invalid Native Feed callback", t));
      return;
    }
    if (created.isEmpty()) {
      failLoad(new IllegalStateException("Core Native Feed returned an empty batch"));
      return;
    }
    // The copy changes the list type from AdapterFeedAd to TapFeedAd without an unchecked cast.
    completeLoad(new ArrayList<>(created));
  }

  private void completeLoad(List<TapFeedAd> ads) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post(() -> completeLoad(ads));
      return;
    }
    // The listener is cleared before it is called, so a re-entrant failure or completion finds no
    // listener to call again.
    if (disposed.get() || loadFinished) return;
    loadFinished = true;
    TapAdNative.FeedAdListener listener = loadListener;
    loadListener = null;
    if (listener != null) listener.onFeedAdLoad(ads);
  }

  /**
   * May run on any thread. markFailed returns ALREADY_FAILED for repeated failures, so only the
   * first one posts; its timing is taken now rather than later on the main thread.
   */
  private void failLoad(Exception error) {
    WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
    if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) return;
    boolean beforeAdLoad =
        timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
    mainHandler.post(() -> failLoadOnMain(error, beforeAdLoad));
  }

  /**
   * The core instance is released before the listener hears the failure, and loadFinished blocks a
   * later completeLoad. A failure before the ad load is reported through onFeedAdLoad with a
   * one-item fallback list instead of onError.
   */
  private void failLoadOnMain(Exception error, boolean beforeAdLoad) {
    if (disposed.get() || loadFinished) return;
    disposeCore();
    loadFinished = true;
    TapAdNative.FeedAdListener listener = loadListener;
    loadListener = null;
    if (listener == null) return;
    if (beforeAdLoad) {
      Context ctx = viewContextRef.get();
      listener.onFeedAdLoad(fallbackOnly(ctx == null ? context : ctx));
    } else {
      // The public code comes from WasmRewardPresenter, with INTERNAL_ERROR as the default when
      // the error carries no usable code.
      listener.onError(
          WasmRewardPresenter.resolvePublicLoadErrorCode(
              error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
          WasmRewardPresenter.loadErrorMessage(error));
    }
  }

  /**
   * Builds a throwaway presenter with space id 0 only to own the fallback item as its enclosing
   * instance. That holder never loads, so its instance reference stays empty, and the fallback
   * flag makes isValid true, the price 0, and suppresses core events.
   */
  public static List<TapFeedAd> fallbackOnly(Context context) {
    AdRequest emptyRequest = new AdRequest.Builder().withSpaceId(0L).build();
    WasmNativeFeedPresenter holder =
        new WasmNativeFeedPresenter(context, emptyRequest);
    AdapterFeedAd item = holder.new AdapterFeedAd(1, fallbackSnapshot(context));
    item.fallback = true;
    holder.items.put(item.itemId, item);
    return Collections.singletonList(item);
  }

  /**
   * Builds a snapshot in the same wire shape the core sends, so the AdapterFeedAd constructor
   * reads it as usual; the image URL points at the packaged drawable through the android.resource
   * scheme.
   */
  private static JSONObject fallbackSnapshot(Context context) {
    JSONObject wire = new JSONObject();
    put(wire, "item_id", 1);
    put(wire, "title", "精彩内容");
    put(wire, "description", "更多内容即将呈现");
    put(wire, "image_mode", 1);
    put(wire, "interaction_type", 0);
    JSONObject image = new JSONObject();
    put(image, "image_url",
        "android.resource://" +
            context.getPackageName() + "/" +
            R.drawable.tapad_feed_extreme_fallback);
    put(image, "width", 360);
    put(image, "height", 240);
    JSONArray images = new JSONArray();
    images.put(image);
    put(wire, "images", images);
    JSONObject extra = new JSONObject();
    put(extra, "extreme_fallback", Boolean.TRUE);
    put(wire, "media_extra_info", extra);
    return wire;
  }

  /**
   * Malformed parameters and unknown ids are dropped silently; the default id 0 never matches,
   * because handleLoaded stores only positive ids.
   */
  private void dispatchItemCallback(String fnName, String param) {
    try {
      JSONObject data = new JSONObject(param == null ? "{}" : param);
      AdapterFeedAd item = items.get(data.optInt("item_id", 0));
      if (item != null) item.onCoreCallback(fnName, data);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns null when the reference is cleared or the instance is disposed, and callers treat null
   * as meaning no core is available.
   */
  private WasmAdInstance instance() {
    WasmAdInstance instance = instanceRef.get();
    return instance == null || instance.isDisposed() ? null : instance;
  }

  /**
   * Called from disposeLocal(true); removing the last item disposes the whole presenter.
   */
  private void releaseItem(AdapterFeedAd item) {
    if (item == null) return;
    items.remove(item.itemId);
    if (items.isEmpty()) dispose();
  }

  /**
   * A copy, so callees that change the map cannot disturb the loop that walks it.
   */
  private List<AdapterFeedAd> snapshotItems() {
    return new ArrayList<>(items.values());
  }

  /**
   * Items are torn down with notifyBatch false so they do not call back into releaseItem and
   * dispose while the map is cleared; the disposed callback is taken and run only once.
   */
  private void disposeOnMain() {
    for (AdapterFeedAd item : snapshotItems()) item.disposeLocal(false);
    items.clear();
    loadListener = null;
    disposeCore();
    Runnable callback = disposedCallback;
    disposedCallback = null;
    if (callback != null) callback.run();
  }

  /**
   * Synchronized with the block in prepareOnRuntime; the field is cleared before the instance is
   * disposed, so instance() returns null from then on.
   */
  private synchronized void disposeCore() {
    WasmAdInstance instance = instanceRef.get();
    instanceRef = new WeakReference<>(null);
    if (instance != null)
      instance.dispose();
  }

  /**
   * Width and height are pixel sizes or LayoutParams constants; the white flag picks a white
   * background instead of black.
   */
  private FrameLayout createRoot(boolean white, int width, int height) {
    Context ctx = viewContextRef.get();
    Context viewCtx = ctx == null ? context : ctx;
    FrameLayout root = new FrameLayout(viewCtx);
    root.setBackgroundColor(white ? 0xFFFFFFFF : 0xFF000000);
    root.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    return root;
  }

  /**
   * A density of zero or below is treated as 1; for example, 220 dp at density 2.75 gives 605 px.
   */
  private static int dp(Context context, int value) {
    float density = context.getResources().getDisplayMetrics().density;
    if (density <= 0f) density = 1f;
    return Math.round(value * density);
  }

  /**
   * Unparseable parameters count as not surface-owned, so the presenter opens the webview itself.
   */
  private static boolean isSurfaceOwnedInternalWebView(String param) {
    try {
      return new JSONObject(
                 param == null ? "{}" : param)
                 .optInt("surfaceId", -1) > 0;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Removes the root from its parent and clears its children, so hosted views are no longer held
   * through it.
   */
  private static void detachRoot(FrameLayout root) {
    if (root == null) return;
    if (root.getParent() instanceof ViewGroup) {
      ((ViewGroup) root.getParent()).removeView(root);
    }
    root.removeAllViews();
  }

  /**
   * Non-object entries are skipped, and the list is read-only; a null array gives an empty list.
   */
  private static List<ImageInfo> parseImages(JSONArray array) {
    if (array == null) return Collections.emptyList();
    List<ImageInfo> out = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject wire = array.optJSONObject(i);
      if (wire != null) out.add(new ImageInfo(wire));
    }
    return Collections.unmodifiableList(out);
  }

  /**
   * Reads fixed keys from the compliance object and returns an empty string for each key that is
   * missing; a null object is treated as empty.
   */
  public static final class PublicCompliance implements ComplianceInfo {
    private final JSONObject value;

    public PublicCompliance(JSONObject value) {
      this.value = value == null ? new JSONObject() : value;
    }

    @Override
    public String getAdLogIconUrl() {
      return value.optString("ad_logo_url", "");
    }

    @Override
    public String getAppName() {
      return value.optString("app_name", "");
    }

    @Override
    public String getAppVersion() {
      return value.optString("app_version", "");
    }

    @Override
    public String getDeveloperName() {
      return value.optString("developer_name", "");
    }

    @Override
    public String getFunctionDescUrl() {
      return value.optString("function_desc_url", "");
    }

    @Override
    public String getPermissionUrl() {
      return value.optString("permission_url", "");
    }

    @Override
    public String getPrivacyUrl() {
      return value.optString("privacy_url", "");
    }
  }

  /**
   * One ad of the batch, built from its wire JSON. As an inner class it reaches the presenter's
   * core instance, item map and main handler, and it holds the app's listeners, its render roots,
   * its surface tokens and its show state.
   */
  public final class AdapterFeedAd implements TapFeedAd {
    private final int itemId;
    private final String iconUrl;
    private final String title;
    private final String description;
    private final String apkSize;
    private final long apkSizeBytes;
    private final float score;
    private final int imageMode;
    private final int interactionType;
    private final long price;
    private final int templatePreferredHeightDp;
    private final List<ImageInfo> images;
    private final ComplianceInfo compliance;
    private final Map<String, Object> mediaExtra;
    /**
     * Flips to true once; public actions and the probe check it so a released item does nothing
     * further.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Once true for an item, core events and bidding are suppressed, getPrice returns 0, isValid
     * returns true, and attaching a root draws the fallback image.
     */
    private boolean fallback;
    private FrameLayout mediaRoot;
    private FrameLayout templateRoot;
    /**
     * Tokens come from InlineAdSurfaceHost; a positive value means a registered surface and -1
     * means none.
     */
    private int mediaToken = -1;
    private int templateToken = -1;
    private boolean selfVideoController;
    private VideoOption videoOption;
    private AdInteractionListener interactionListener;
    private VideoAdListener videoListener;
    private ExpressRenderListener renderListener;
    private TapAppDownloadListener downloadListener;
    private View lastClickView;
    private boolean shown;
    private boolean validShown;
    private VisibilityProbe visibilityProbe;
    private ViewGroup interactionContainer;

    /**
     * Passive clicks go through the same click event as bound views, with role creative and no
     * view.
     */
    private final AdClickPassiveListener passiveListener =
        new AdClickPassiveListener() {
          @Override
          public void adCreativePassiveClick() {
            sendClickEvent("creative", null);
          }

          @Override
          public void adPassiveShow() {
            sendSimpleEvent("passive_show");
          }
        };

    public AdapterFeedAd(int itemId, JSONObject wire) {
      this.itemId = itemId;
      iconUrl = wire.optString("icon_url", "");
      score = (float) wire.optDouble("score", 0);
      title = wire.optString("title", "");
      description = wire.optString("description", "");
      apkSize = wire.optString("apk_size", "");
      apkSizeBytes = wire.optLong("apk_size_bytes", 0);
      interactionType = wire.optInt("interaction_type", 0);
      imageMode = wire.optInt("image_mode", 0);
      price = wire.optLong("price", 0);
      // Clamped to 72..600, with 162 when missing; for example, 40 becomes 72 and 800 becomes 600.
      templatePreferredHeightDp =
          Math.max(72, Math.min(600, wire.optInt("template_preferred_height_dp", 162)));
      images = parseImages(wire.optJSONArray("images"));
      compliance = new PublicCompliance(wire.optJSONObject("compliance"));
      mediaExtra = WasmAdMediaExtraInfo.fromLoadPayload(wire);
    }

    /**
     * Maps the core's per-item callbacks onto the app's listeners; unknown names are ignored.
     */
    private void onCoreCallback(String fnName, JSONObject data) {
      switch (fnName) {
        case "onNativeFeedAdShow":
          localShown();
          break;
        case "onNativeFeedAdValidShow":
          localValidShown();
          break;
        case "onNativeFeedAdClicked":
          notifyClick(false);
          break;
        case "onNativeFeedAdCreativeClick":
          notifyClick(true);
          break;
        // Closing disposes the item, which sends release to the core and, if it was the last item,
        // disposes the presenter.
        case "onNativeFeedAdClose":
          if (renderListener != null && templateRoot != null)
            renderListener.onAdClosed(templateRoot);
          dispose();
          break;
        case "onNativeFeedDownloadConfirmRequired":
          if (interactionListener != null) interactionListener.onDownloadWindowConfirm(this);
          break;
        case "onNativeFeedDownloadState":
          notifyDownload(data);
          break;
        case "onNativeFeedRenderFail":
          FrameLayout failedRoot =
              templateRoot != null ? templateRoot : mediaRoot;
          // failedRoot is null only when neither root exists, so only then does the listener
          // branch run.
          if (failedRoot != null) {
            activateFallback(failedRoot, failedRoot == templateRoot,
                "Core render failed");
          } else if (renderListener != null) {
            renderListener.onRenderFail(
                failedRoot,
                this,
                data.optInt("code", -1),
                data.optString("message", ""));
          }
          break;
        case "onNativeFeedVideoPrepared":
          if (videoListener != null) videoListener.onVideoPrepared(this);
          break;
        case "onNativeFeedVideoStart":
          if (videoListener != null) videoListener.onVideoStart(this);
          break;
        case "onNativeFeedVideoPause":
          if (videoListener != null) videoListener.onVideoPause(this);
          break;
        case "onNativeFeedVideoError":
          if (videoListener != null) {
            videoListener.onVideoError(this,
                data.optInt("code", -1),
                data.optString("message", ""));
          }
          break;
        case "onNativeFeedVideoVolumeOpen":
          if (videoListener != null) videoListener.onVideoVolumeOpen(this);
          break;
        case "onNativeFeedVideoVolumeClose":
          if (videoListener != null) videoListener.onVideoVolumeClose(this);
          break;
        default:
          break;
      }
    }

    @Override
    public void render(FeedOption option) {
      render(null, option);
    }

    /**
     * Native feed items are not rendered by the SDK, so this only reports a render failure with
     * code -53 to the render listener, if one is set.
     */
    @Override
    public void render(Activity activity, FeedOption option) {
      if (renderListener != null) {
        renderListener.onRenderFail(null, this,
            -53, "Native Feed is app-composed; call getAdView(), or load Express Feed");
      }
    }

    /**
     * Creates the root lazily, full width and 220 dp tall, and returns the same root on later
     * calls; presentation waits until the root is attached to a window. Returns null after
     * release.
     */
    @Override
    public View getAdView() {
      if (released.get()) return null;
      if (mediaRoot == null) {
        int height = dp(context, 220);
        mediaRoot = createRoot(false, ViewGroup.LayoutParams.MATCH_PARENT, height);
        attachPresenter(mediaRoot, false);
      }
      return mediaRoot;
    }

    /**
     * Each list's views get a click listener tagged with its role, replacing any listener already
     * set on them; the container becomes the visibility root, so the probe is refreshed.
     */
    @Override
    public void registerViewForInteraction(Activity activity,
        ViewGroup interactionView, List<View> clickViews,
        List<View> creativeViews, List<View> descriptionViews,
        List<View> privacyViews, List<View> permissionViews,
        AdInteractionListener listener) {
      interactionListener = listener;
      bindClicks(clickViews, "view");
      bindClicks(creativeViews, "creative");
      bindClicks(descriptionViews, "description");
      bindClicks(privacyViews, "privacy");
      bindClicks(permissionViews, "permission");
      interactionContainer = interactionView;
      refreshVisibilityProbe();
    }

    @Override
    public void registerViewForInteraction(ViewGroup interactionView,
        List<View> clickViews, List<View> creativeViews,
        List<View> descriptionViews, List<View> privacyViews,
        List<View> permissionViews, AdInteractionListener listener) {
      registerViewForInteraction(null, interactionView, clickViews,
          creativeViews, descriptionViews, privacyViews, permissionViews,
          listener);
    }

    @Override
    public String getIconUrl() {
      return iconUrl;
    }

    @Override
    public float getScore() {
      return score;
    }

    @Override
    public String getTitle() {
      return title;
    }

    @Override
    public String getDescription() {
      return description;
    }

    @Override
    public String getApkSize() {
      return apkSize;
    }

    @Override
    public long getApkSizeBytes() {
      return apkSizeBytes;
    }

    @Override
    public long getPrice() {
      return fallback ? 0 : price;
    }

    @Override
    public int getImageMode() {
      return imageMode;
    }

    @Override
    public int getInteractionType() {
      return interactionType;
    }

    /**
     * Returns a copy, so callers cannot change the item's image list.
     */
    @Override
    public List<ImageInfo> getImageInfoList() {
      return new ArrayList<>(images);
    }

    @Override
    public Map<String, Object> getMediaExtraInfo() {
      return new HashMap<>(mediaExtra);
    }

    /**
     * A fallback item is valid without a core; otherwise the core is asked and only a result of 1
     * counts as valid, and any throwable means invalid.
     */
    @Override
    public boolean isValid() {
      if (released.get()) return false;
      if (fallback) return true;
      WasmAdInstance instance = instance();
      if (instance == null) return false;
      try {
        return instance.module().callIntSync(
                   FN_IS_VALID, instance.instanceId(), itemId) == 1;
      } catch (Throwable ignored) {
        return false;
      }
    }

    /**
     * The listener is told idle at once, so it starts in a known state before any download event
     * arrives.
     */
    @Override
    public void setDownloadListener(TapAppDownloadListener listener) {
      downloadListener = listener;
      if (listener != null) listener.onIdle();
    }

    /**
     * Both setters send the full video option, so each event carries the latest policy together
     * with the self-controller flag.
     */
    @Override
    public void setVideoOption(VideoOption option) {
      videoOption = option;
      sendVideoOption();
    }

    @Override
    public void setVideoPlaySelfController(boolean selfControl) {
      selfVideoController = selfControl;
      sendVideoOption();
    }

    @Override
    public void setIsSelfDoubleWindow(boolean selfDouble) {
      JSONObject event = event("self_double_window");
      put(event, "enabled", selfDouble);
      sendEvent(event);
    }

    @Override
    public void setVolumeVisible(boolean visible) {
      return;
    }

    @Override
    public void startVideoPlay() {
      videoControl("play");
    }

    @Override
    public void stopVideoPlay() {
      videoControl("pause");
    }

    @Override
    public void confirmDownload() {
      sendSimpleEvent("confirm_download");
    }

    @Override
    public void cancelDownload() {
      sendSimpleEvent("cancel_download");
    }

    @Override
    public void closeDownloadFloatingDialog() {
      return;
    }

    @Override
    public void openVideoVolume() {
      videoControl("unmute");
    }

    @Override
    public void closeVideoVolume() {
      videoControl("mute");
    }

    @Override
    public void setVideoAdListener(VideoAdListener listener) {
      videoListener = listener;
    }

    @Override
    public void setExpressRenderListener(ExpressRenderListener listener) {
      renderListener = listener;
    }

    @Override
    public void sendWinNotification(Map<String, Object> info) {
      bidding(true, info);
    }

    @Override
    public void sendLossNotification(Map<String, Object> info) {
      bidding(false, info);
    }

    @Override
    public ComplianceInfo getComplianceInfo() {
      return compliance;
    }

    @Override
    public AdClickPassiveListener getAdClickPassiveListener() {
      return passiveListener;
    }

    @Override
    public void dispose() {
      // Runs only once. The release event goes through sendCoreEvent because sendEvent would drop
      // it, since released is already true here.
      if (!released.compareAndSet(false, true)) return;
      Runnable dispose = () -> {
        sendCoreEvent(event("release"));
        disposeLocal(true);
      };
      if (Looper.myLooper() == Looper.getMainLooper()) {
        dispose.run();
      } else {
        mainHandler.post(dispose);
      }
    }

    /**
     * Also called by the presenter with notifyBatch false, so it does not call back into
     * releaseItem. It stops the probe, releases the surfaces, detaches the roots and drops all
     * listeners.
     */
    public void disposeLocal(boolean notifyBatch) {
      released.set(true);
      if (visibilityProbe != null) visibilityProbe.stop();
      visibilityProbe = null;
      interactionContainer = null;
      if (mediaToken > 0) InlineAdSurfaceHost.release(mediaToken);
      if (templateToken > 0) InlineAdSurfaceHost.release(templateToken);
      mediaToken = templateToken = -1;
      detachRoot(mediaRoot);
      detachRoot(templateRoot);
      mediaRoot = null;
      templateRoot = null;
      interactionListener = null;
      videoListener = null;
      renderListener = null;
      downloadListener = null;
      if (notifyBatch) releaseItem(this);
    }

    /**
     * If the inline host hands back the hosted root, the fallback is drawn there instead. The
     * token is cleared, and the item-wide fallback flag makes later attaches draw the image.
     */
    private void activateFallback(FrameLayout root, boolean template, String reason) {
      int token = template ? templateToken : mediaToken;
      if (token > 0) {
        FrameLayout hostedRoot = InlineAdSurfaceHost.takeOverForFallback(token);
        if (hostedRoot != null) root = hostedRoot;
      }
      if (template) templateToken = -1;
      else mediaToken = -1;
      fallback = true;
      renderFallback(root, template);
    }

    /**
     * The probe is refreshed because this root may now be the visibility root; each attach then
     * presents the surface or draws the fallback.
     */
    private void attachPresenter(FrameLayout root, boolean template) {
      refreshVisibilityProbe();
      root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
          if (fallback) renderFallback(root, template);
          else presentSurface(root, template);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
        }
      });
    }

    /**
     * Returns early when released or already registered, so re-attaching the root does not
     * register again. A template has no present export and goes straight to fallback; for media,
     * the present export runs asynchronously and a result of 0 or below falls back.
     */
    private void presentSurface(FrameLayout root, boolean template) {
      if (released.get() || (template ? templateToken : mediaToken) > 0) return;
      WasmAdInstance instance = instance();
      if (instance == null) {
        activateFallback(root, template, "instance unavailable");
        return;
      }
      int token = InlineAdSurfaceHost.register(root, AdType.NativeFeedAd);
      if (token <= 0) {
        activateFallback(root, template, "inline host unavailable");
        return;
      }
      if (template) templateToken = token;
      else mediaToken = token;
      if (template) {
        activateFallback(root, true, "Native Feed has no complete-card template");
        return;
      }
      instance.module().callInt(FN_PRESENT_MEDIA, result -> {
        if (result <= 0) activateFallback(root, template, "attach failed " + result);
      }, instance.instanceId(), itemId, token);
    }

    /**
     * Chooses the interaction container, else the media root, else the template root, and keeps
     * the current probe if it already tracks that view; with no view at all it reports detached
     * with zero size.
     */
    private void refreshVisibilityProbe() {
      FrameLayout renderRoot = mediaRoot != null ? mediaRoot : templateRoot;
      View probeRoot = resolveVisibilityRoot(interactionContainer, renderRoot);
      if (visibilityProbe != null && visibilityProbe.tracks(probeRoot)) return;
      if (visibilityProbe != null) visibilityProbe.stop();
      visibilityProbe = probeRoot == null ? null : new VisibilityProbe(this, probeRoot);
      if (visibilityProbe != null) {
        visibilityProbe.start();
      } else {
        sendVisibility(false, 0, 0, 0, isWifiConnected());
      }
    }

    /**
     * Counts as shown at once and as a valid show one second later; localValidShown checks
     * released, so an item disposed in that second does not report it.
     */
    private void renderFallback(FrameLayout root, boolean template) {
      root.removeAllViews();
      root.setBackgroundColor(0xFFFFFFFF);
      ImageView image = new ImageView(root.getContext());
      image.setImageResource(R.drawable.tapad_feed_extreme_fallback);
      image.setScaleType(ImageView.ScaleType.FIT_XY);
      root.addView(image, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      if (template) addFallbackClose(root);
      localShown();
      mainHandler.postDelayed(this::localValidShown, 1_000);
    }

    /**
     * A 28 dp square in the top-right corner with an 8 dp margin; tapping it notifies the render
     * listener and disposes the item.
     */
    private void addFallbackClose(FrameLayout overlay) {
      TextView close = new TextView(overlay.getContext());
      close.setText("×");
      close.setTextColor(0xFFFFFFFF);
      close.setTextSize(16);
      close.setGravity(Gravity.CENTER);
      close.setBackgroundColor(0x99000000);
      close.setOnClickListener(view -> {
        if (renderListener != null) renderListener.onAdClosed(overlay);
        dispose();
      });
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          dp(overlay.getContext(), 28), dp(overlay.getContext(), 28),
          Gravity.TOP | Gravity.RIGHT);
      lp.topMargin = lp.rightMargin = dp(overlay.getContext(), 8);
      overlay.addView(close, lp);
    }

    private void bindClicks(List<View> views, String role) {
      if (views == null) return;
      for (View view : views) {
        if (view == null) continue;
        view.setOnClickListener(v -> sendClickEvent(role, v));
      }
    }

    /**
     * The clicked view is remembered so notifyClick can pass it on when the core later confirms
     * the click.
     */
    private void sendClickEvent(String role, View view) {
      lastClickView = view;
      JSONObject event = event("click");
      put(event, "role", role);
      sendEvent(event);
    }

    /**
     * Reported once per item, with the distinct show before the show.
     */
    private void localShown() {
      if (shown) return;
      shown = true;
      if (interactionListener != null) {
        interactionListener.onDistinctAdShow(this);
        interactionListener.onAdShow(this);
      }
      if (renderListener != null && templateRoot != null)
        renderListener.onAdShow(templateRoot);
    }

    private void localValidShown() {
      if (validShown || released.get()) return;
      validShown = true;
      if (interactionListener != null) interactionListener.onAdValidView(this);
      if (renderListener != null && templateRoot != null)
        renderListener.onAdValidShow(templateRoot);
    }

    /**
     * The render listener gets the clicked view, or the template root when no view is known.
     */
    private void notifyClick(boolean creative) {
      if (interactionListener != null) {
        if (creative) interactionListener.onAdCreativeClick(lastClickView, this);
        else interactionListener.onAdClicked(lastClickView, this);
      }
      if (renderListener != null) {
        renderListener.onAdClicked(lastClickView != null ? lastClickView : templateRoot);
      }
    }

    /**
     * A downloading state reports start and progress every time it arrives; an unknown state
     * reports idle.
     */
    private void notifyDownload(JSONObject data) {
      if (downloadListener == null) return;
      String state = data.optString("state", "idle");
      switch (state) {
        case "downloading":
          downloadListener.onDownloadStart();
          downloadListener.onUpdateDownloadProgress(data.optInt("progress", 0));
          break;
        case "paused":
          downloadListener.onDownloadPause();
          break;
        case "completed":
          downloadListener.onDownloadComplete();
          break;
        case "installed":
          downloadListener.onInstalled();
          break;
        case "error":
          downloadListener.onDownloadError();
          break;
        default:
          downloadListener.onIdle();
          break;
      }
    }

    /**
     * Skipped for fallback or released items, or when there is no core instance; the info map is
     * sent as JSON and the call's result is not observed.
     */
    private void bidding(boolean win, Map<String, Object> rawInfo) {
      if (fallback || released.get()) return;
      WasmAdInstance instance = instance();
      if (instance == null) return;
      JSONObject info =
          rawInfo == null ? new JSONObject() : new JSONObject(rawInfo);
      instance.module().callInt(FN_BIDDING, null, instance.instanceId(),
          itemId, win ? 1 : 0, info.toString());
    }

    private void videoControl(String command) {
      JSONObject event = event("video_control");
      put(event, "command", command);
      sendEvent(event);
    }

    private void sendSimpleEvent(String type) {
      sendEvent(event(type));
    }

    /**
     * sendEvent drops events for fallback or released items; sendCoreEvent checks only fallback,
     * so dispose can still send release.
     */
    private void sendEvent(JSONObject event) {
      if (fallback || released.get()) return;
      sendCoreEvent(event);
    }

    private void sendCoreEvent(JSONObject event) {
      if (fallback) return;
      WasmAdInstance instance = instance();
      if (instance == null) return;
      instance.module().callInt(FN_EVENT, null, instance.instanceId(),
          itemId, event.toString());
    }

    /**
     * For example, an option with the WIFI policy sends 1, while a null option or any other policy
     * sends 2.
     */
    private void sendVideoOption() {
      int autoPlay = videoOption != null
          && videoOption.autoPlayPolicy == VideoOption.AutoPlayPolicy.WIFI
          ? AUTOPLAY_POLICY_WIFI : AUTOPLAY_POLICY_ALWAYS;
      JSONObject event = event("video_option");
      put(event, "autoplay_policy", autoPlay);
      put(event, "is_wifi", isWifi(context));
      put(event, "self_video_controller", selfVideoController);
      sendEvent(event);
    }

    /**
     * A fallback item has no core, so any visible part of an attached root counts as a show.
     */
    private void sendVisibility(boolean attached, int percent, int width,
        int height, boolean wifi) {
      if (fallback) {
        if (attached && percent > 0) localShown();
        return;
      }
      JSONObject event = event("visibility");
      put(event, "attached", attached);
      put(event, "visible_percent", percent);
      put(event, "width", width);
      put(event, "height", height);
      put(event, "is_wifi", wifi);
      sendEvent(event);
    }

    private boolean isWifiConnected() {
      return WasmNativeFeedPresenter.isWifi(context);
    }
  }

  /**
   * The app's interaction container takes precedence over the SDK's own render root.
   */
  public static View resolveVisibilityRoot(ViewGroup interactionRoot,
      View renderRoot) {
    return interactionRoot != null ? interactionRoot : renderRoot;
  }

  private static JSONObject event(String type) {
    JSONObject event = new JSONObject();
    put(event, "type", type);
    return event;
  }

  /**
   * Swallows JSON errors, such as a non-finite number, so building an event never throws.
   */
  private static void put(JSONObject json, String name, Object value) {
    try {
      json.put(name, value);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Uses the active network; no ConnectivityManager, no active network or any error gives false.
   */
  private static boolean isWifi(Context context) {
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
          Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
      return info != null
          && info.isConnected()
          && info.getType() == ConnectivityManager.TYPE_WIFI;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Polls its view every 250 ms on the view's message queue while running and sends visibility
   * only when something changed; the first run always sends, because hasWifiFact starts false.
   */
  public static final class VisibilityProbe implements Runnable {
    private final AdapterFeedAd item;
    private final View root;
    private boolean running;
    private boolean lastAttached;
    private boolean lastWifi;
    private boolean hasWifiFact;
    private int lastPercent = -1;
    private int lastWidth = -1;
    private int lastHeight = -1;

    public VisibilityProbe(AdapterFeedAd item, View root) {
      this.item = item;
      this.root = root;
    }

    public boolean tracks(View other) {
      return root == other;
    }

    public void start() {
      if (running) return;
      running = true;
      root.post(this);
    }

    public void stop() {
      running = false;
      root.removeCallbacks(this);
    }

    @Override
    public void run() {
      if (!running || item.released.get()) return;
      Rect visible = new Rect();
      int width = Math.max(0, root.getWidth());
      int height = Math.max(0, root.getHeight());
      // Attached only when the view is in a window, shown, window-visible, partly on screen and of
      // non-zero size; otherwise the visible area is 0.
      boolean attached = root.isAttachedToWindow()
          && root.isShown() && root.getWindowVisibility() == View.VISIBLE
          && root.getGlobalVisibleRect(visible)
          && width > 0 && height > 0;
      long area = (long) width * height;
      long visibleArea = attached
          ? (long) Math.max(0, visible.width()) * Math.max(0, visible.height()) : 0;
      // For example, a 400x200 view with a 400x100 visible rectangle gives 40000*100/80000 = 50;
      // the result is capped at 100.
      int percent = area <= 0 ? 0 : (int) Math.min(100, visibleArea * 100 / area);
      boolean wifi = item.isWifiConnected();
      if (attached != lastAttached || percent != lastPercent
          || width != lastWidth || height != lastHeight
          || !hasWifiFact || wifi != lastWifi) {
        lastAttached = attached;
        lastPercent = percent;
        lastWidth = width;
        lastHeight = height;
        lastWifi = wifi;
        hasWifiFact = true;
        item.sendVisibility(attached, percent, width, height, wifi);
      }
      // Reschedules even when nothing changed; stop ends the loop by removing the pending
      // callback.
      root.postDelayed(this, 250);
    }
  }
}
