/*
 * Shows Express Feed ads that a WebAssembly core module produces. The presenter loads the core
 * module and checks that it exports the six functions used here. It then creates an ad instance on
 * the runtime queue and asks it to load "express_feed" ads for the request. Core callbacks are
 * moved to the main thread: a loaded batch becomes ExpressFeedAd items keyed by item id, and later
 * callbacks reach their item through the payload's "item_id". Each item renders into its own
 * FrameLayout through an inline host token and sends clicks, bidding results and events back to
 * the core. Releasing the last item disposes the presenter and its core instance.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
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
import com.tapsdk.tapad.internal.utils.AdnDeviceManager;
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

/**
 * load, setOnDisposed, onCallback and dispose repost themselves to the main looper before they
 * touch items, listeners or loadFinished; only disposed and instanceRef are read across threads.
 */
public final class WasmExpressFeedPresenter implements AdCallbackListener {
	private static final String TAG = "WasmExpressFeedPresenter";
	/**
	 * Core exports called by this class; prepare fails the load before creating an instance if the
	 * module lacks any of them.
	 */
	private static final String FN_LOAD = "ad_load_instance";
	private static final String FN_EVENT = "ad_express_feed_event_instance";
	private static final String FN_BIDDING = "ad_express_feed_bidding_instance";
	private static final String FN_IS_VALID = "ad_express_feed_is_valid_instance";
	private static final String FN_PRESENT = "ad_present_express_feed_template_instance";
	private static final String FN_RENDER = "ad_render_express_feed_template";

	private final Context context;
	/**
	 * Held weakly, so the caller's Context may be collected; render and the fallback path then use
	 * the application context instead.
	 */
	private final WeakReference<Context> viewContextRef;
	private final AdRequest request;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Tracks whether FN_LOAD was dispatched and whether a failure was already reported, so
	 * failLoad delivers at most one failure.
	 */
	private final WasmAdnLoadAttempt loadAttempt = new WasmAdnLoadAttempt();
	/**
	 * Insertion order follows the loaded batch; when releaseItem empties this map, the whole
	 * presenter is disposed.
	 */
	private final Map<Integer, ExpressFeedAd> items = new LinkedHashMap<>();
	private final AtomicBoolean disposed = new AtomicBoolean(false);
	/**
	 * Replaced by an empty reference in disposeCore; always read through instance(), which also
	 * hides a disposed instance.
	 */
	private volatile WeakReference<WasmAdInstance> instanceRef =
			new WeakReference<>(null);
	private TapAdNative.FeedAdListener loadListener;
	private Runnable disposedCallback;
	/**
	 * Set by whichever of completeLoad or failLoadOnMain runs first, so the listener hears exactly
	 * one outcome.
	 */
	private boolean loadFinished;

	public WasmExpressFeedPresenter(Context context, AdRequest request) {
		this.context = context.getApplicationContext();
		this.viewContextRef = new WeakReference<>(context);
		this.request = request;
	}

	/**
	 * If disposal already happened, the callback runs at once instead of being stored; otherwise
	 * it replaces any earlier callback.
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

	/**
	 * A second call replaces the stored listener; prepare ignores module loads that arrive after
	 * the load finished.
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
			public void onError(Exception cause) {
				failLoad(cause);
			}
		});
	}

	/**
	 * Iterates over a copy, so items released during the loop cannot break iteration.
	 */
	public void pause() {
		for (ExpressFeedAd item : snapshotItems()) {
			item.pauseSurface();
		}
	}

	public void resume() {
		for (ExpressFeedAd item : snapshotItems()) {
			item.resumeSurface();
		}
	}

	/**
	 * The flag flips before the main-thread work is posted, so onCallback starts dropping core
	 * callbacks immediately.
	 */
	public void dispose() {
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
	 * Items are released with notifyPresenter false because the map is cleared right after; the
	 * callback is cleared before running so it fires only once.
	 */
	private void disposeOnMain() {
		for (ExpressFeedAd item : snapshotItems()) {
			item.disposeLocal(false);
		}
		items.clear();
		loadListener = null;
		disposeCore();
		Runnable callback = disposedCallback;
		disposedCallback = null;
		if (callback != null) {
			callback.run();
		}
	}

	/**
	 * Missing exports are detected synchronously here, before any runtime work is queued.
	 */
	private void prepare(DirichletRuntime runtime, WasmModule module) {
		if (disposed.get() || loadFinished) {
			return;
		}
		String[] requiredExports = {
				FN_LOAD, FN_EVENT, FN_BIDDING, FN_IS_VALID, FN_PRESENT, FN_RENDER
		};
		for (String function : requiredExports) {
			if (!module.hasFunction(function)) {
				failLoad(new IllegalStateException(MessageConcatenator.concat(
						"Core Express Feed export missing: ", function)));
				return;
			}
		}
		if (!runtime.runOnRuntimeQueue(() -> prepareOnRuntime(runtime, module))) {
			failLoad(new IllegalStateException("Core runtime queue unavailable"));
		}
	}

	/**
	 * Runs on the runtime queue; any Throwable along the way becomes a load failure rather than
	 * escaping into the queue.
	 */
	private void prepareOnRuntime(DirichletRuntime runtime, WasmModule module) {
		try {
			if (!AdnRuntimeBootstrap.getInstance().ensurePublisherInstalled(
					context, runtime, module)) {
				failLoad(new IllegalStateException("ADN publisher is not initialized"));
				return;
			}
			// The instance is taken into a strong local once, so the weak reference cannot clear
			// while the checks below run.
			WeakReference<WasmAdInstance> created = WasmAdInstance.create(module, this::onCallback);
			WasmAdInstance instance = created.get();
			if (instance == null || disposed.get()) {
				if (instance != null) {
					instance.dispose();
				}
				failLoad(new IllegalStateException("Core Express Feed instance creation failed"));
				return;
			}
			// Checked and published under disposeCore's lock: a dispose either finds the instance
			// or has already marked the presenter disposed, and then the instance is released here.
			synchronized (this) {
				if (disposed.get()) {
					instance.dispose();
					return;
				}
				instanceRef = created;
			}
			runtime.registerAdSurface(instance.instanceId(), module, this, this);
			JSONObject payload = WasmAdnLoadRequest.create(request);
			// When loadAttempt refuses to mark the dispatch, FN_LOAD is not called and the
			// instance stays registered until disposal.
			if (!loadAttempt.tryMarkAdLoadDispatched()) {
				return;
			}
			// Results of this call arrive later through onCallback rather than as a return value.
			module.callVoidSync(FN_LOAD, instance.instanceId(),
					"express_feed", payload.toString());
		} catch (Throwable failure) {
			failLoad(new RuntimeException("Core Express Feed preparation failed", failure));
		}
	}

	@Override
	public void onCallback(String functionName, String payloadJson) {
		// Checked again when the reposted call runs on the main thread, so callbacks queued before
		// dispose are dropped too.
		if (disposed.get()) {
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(() -> onCallback(functionName, payloadJson));
			return;
		}
		// Load-level names are handled here; every other name is treated as a per-item callback.
		// Generic errors only fail a load that has not finished yet.
		switch (functionName) {
			case "onAdnDidUpdated":
				handleAdnDidUpdated(payloadJson);
				return;
			case "onExpressFeedAdLoaded":
				handleLoaded(payloadJson);
				return;
			case "onExpressFeedAdError":
				failLoad(WasmRewardPresenter.parseLoadError(payloadJson));
				return;
			case "onError":
			case "onCoreRuntimeFatal":
				if (!loadFinished) {
					failLoad(WasmRewardPresenter.parseLoadError(payloadJson));
				}
				return;
			default:
				dispatchItemCallback(functionName, payloadJson);
		}
	}

	/**
	 * Skips entries that are not objects, ids of zero or less, and ids already present. Example:
	 * items [{item_id:3},{item_id:3},{item_id:0}] yields one item. A parse error or an empty
	 * result fails the whole load.
	 */
	private void handleLoaded(String payloadJson) {
		ArrayList<TapFeedAd> loaded = new ArrayList<>();
		try {
			JSONObject payload = new JSONObject(payloadJson == null
					? "{}" : payloadJson);
			JSONArray arrayItems = payload.optJSONArray("items");
			if (arrayItems != null) {
				for (int index = 0; index < arrayItems.length(); index++) {
					JSONObject snapshot = arrayItems.optJSONObject(index);
					if (snapshot == null) {
						continue;
					}
					int itemId = snapshot.optInt("item_id", 0);
					if (itemId <= 0 || items.containsKey(itemId)) {
						continue;
					}
					ExpressFeedAd item = new ExpressFeedAd(itemId, snapshot);
					items.put(itemId, item);
					loaded.add(item);
				}
			}
			// An absent "req_uuid" is passed on as the empty string.
			IoniaIdentityManager.getInstance().enrichAfterGetAds(
					payload.optString("req_uuid", ""));
		} catch (Throwable failure) {
			failLoad(new IllegalArgumentException(
					"Invalid Express Feed callback", failure));
			return;
		}
		if (loaded.isEmpty()) {
			failLoad(new IllegalStateException("Core Express Feed returned an empty batch"));
			return;
		}
		completeLoad(loaded);
	}

	/**
	 * Only a non-empty "adn_did" is saved; malformed JSON changes nothing.
	 */
	private void handleAdnDidUpdated(String payloadJson) {
		try {
			JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
			String adnDid = payload.optString("adn_did", "");
			if (!TextUtils.isEmpty(adnDid)) {
				AdnDeviceManager.getInstance(context).saveAdnDid(adnDid);
			}
		} catch (Throwable ignored) {
			// Malformed payloads are ignored.
		}
	}

	/**
	 * A payload without "item_id" looks up id 0, which handleLoaded never stores, so the callback
	 * is dropped; a missing "data" becomes an empty object.
	 */
	private void dispatchItemCallback(String functionName, String payloadJson) {
		try {
			JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
			ExpressFeedAd item = items.get(payload.optInt("item_id", 0));
			JSONObject data = payload.optJSONObject("data");
			if (item != null) {
				item.onCoreCallback(functionName, data == null ? new JSONObject() : data);
			}
		} catch (Throwable ignored) {
			// Malformed callbacks are ignored.
		}
	}

	/**
	 * The listener is cleared before it is called, so a re-entrant completion or failure finds
	 * nothing to notify.
	 */
	private void completeLoad(List<TapFeedAd> loaded) {
		if (disposed.get() || loadFinished) {
			return;
		}
		loadFinished = true;
		TapAdNative.FeedAdListener listener = loadListener;
		loadListener = null;
		if (listener != null) {
			listener.onFeedAdLoad(loaded);
		}
	}

	/**
	 * Callable from any thread; the failure timing is captured now, while delivery is posted to
	 * the main thread.
	 */
	private void failLoad(Exception failure) {
		WasmAdnLoadAttempt.FailureTiming timing = loadAttempt.markFailed();
		if (timing == WasmAdnLoadAttempt.FailureTiming.ALREADY_FAILED) {
			return;
		}
		boolean beforeAdLoad = timing == WasmAdnLoadAttempt.FailureTiming.BEFORE_AD_LOAD;
		mainHandler.post(() -> failLoadOnMain(failure, beforeAdLoad));
	}

	/**
	 * The core instance is disposed before the listener hears anything. A failure before the ad
	 * load is reported through onFeedAdLoad with the fallback item, not through onError.
	 */
	private void failLoadOnMain(Exception failure, boolean beforeAdLoadBoundary) {
		if (disposed.get() || loadFinished) {
			return;
		}
		disposeCore();
		loadFinished = true;
		TapAdNative.FeedAdListener listener = loadListener;
		loadListener = null;
		if (listener != null) {
			if (beforeAdLoadBoundary) {
				Context viewContext = viewContextRef.get();
				listener.onFeedAdLoad(fallbackOnly(
						viewContext == null ? context : viewContext));
				return;
			}
			// The public code defaults to INTERNAL_ERROR when the failure carries no resolvable
			// code.
			listener.onError(WasmRewardPresenter.resolvePublicLoadErrorCode(
					failure, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
					WasmRewardPresenter.loadErrorMessage(failure));
		}
	}

	/**
	 * Builds a separate presenter with space id 0 that never loads. Its single item (id 1) is
	 * marked fallback: the price is 0, isValid is true until release, and no events reach a core.
	 * Releasing the item disposes that presenter, whose disposeCore then has nothing to dispose.
	 */
	public static List<TapFeedAd> fallbackOnly(Context context) {
		AdRequest fallbackRequest = new AdRequest.Builder().withSpaceId(0L).build();
		WasmExpressFeedPresenter presenter = new WasmExpressFeedPresenter(
				context, fallbackRequest);
		ExpressFeedAd item = presenter.new ExpressFeedAd(
				1, fallbackSnapshot(context));
		item.fallback = true;
		presenter.items.put(item.itemId, item);
		return Collections.singletonList(item);
	}

	/**
	 * Preferred sizes of 375 by 162 dp match the defaults the ExpressFeedAd constructor uses. The
	 * image URL is an android.resource URI built from the package name and the drawable's resource
	 * id.
	 */
	private static JSONObject fallbackSnapshot(Context context) {
		JSONObject item = new JSONObject();
		put(item, "item_id", 1);
		put(item, "title", "精彩内容");
		put(item, "description", "更多内容即将呈现");
		put(item, "image_mode", 1);
		put(item, "interaction_type", 0);
		put(item, "preferred_width_dp", 375);
		put(item, "preferred_height_dp", 162);
		JSONObject image = new JSONObject();
		put(image, "image_url", ContentResolver.SCHEME_ANDROID_RESOURCE
				+ "://" + context.getPackageName() + "/"
				+ R.drawable.tapad_feed_extreme_fallback);
		put(image, "width", 360);
		put(image, "height", 162);
		JSONArray images = new JSONArray();
		images.put(image);
		put(item, "images", images);
		JSONObject media = new JSONObject();
		put(media, "extreme_fallback", Boolean.TRUE);
		put(media, "render_owner", "sdk");
		put(item, "media_extra_info", media);
		return item;
	}

	/**
	 * Returns null when the reference was cleared or collected, or when the instance is already
	 * disposed.
	 */
	private WasmAdInstance instance() {
		WasmAdInstance instance = instanceRef.get();
		return instance == null || instance.isDisposed() ? null : instance;
	}

	/**
	 * Synchronized with the publishing block in prepareOnRuntime, so an instance created during
	 * disposal is released by one side or the other.
	 */
	private synchronized void disposeCore() {
		WasmAdInstance instance = instanceRef.get();
		instanceRef = new WeakReference<>(null);
		if (instance != null) {
			instance.dispose();
		}
	}

	/**
	 * Releasing the last remaining item disposes the presenter.
	 */
	private void releaseItem(ExpressFeedAd item) {
		items.remove(item.itemId);
		if (items.isEmpty()) {
			dispose();
		}
	}

	private List<ExpressFeedAd> snapshotItems() {
		return new ArrayList<>(items.values());
	}

	private static JSONObject event(String type) {
		JSONObject payload = new JSONObject();
		put(payload, "type", type);
		return payload;
	}

	/**
	 * JSONObject.put throws for values such as NaN or infinite doubles; those keys are simply left
	 * out.
	 */
	private static void put(JSONObject payload, String key, Object value) {
		try {
			payload.put(key, value);
		} catch (Throwable ignored) {
			// Values that JSON cannot hold are skipped.
		}
	}

	/**
	 * A null source behaves as an empty object; every getter returns the empty string when its key
	 * is absent.
	 */
	public static final class PublicCompliance implements ComplianceInfo {
		private final JSONObject value;

		public PublicCompliance(JSONObject source) {
			value = source == null ? new JSONObject() : source;
		}

		@Override
		public String getAppName() {
			return value.optString("app_name", "");
		}

		@Override
		public String getPermissionUrl() {
			return value.optString("permission_url", "");
		}

		@Override
		public String getAdLogIconUrl() {
			return value.optString("ad_logo_url", "");
		}

		@Override
		public String getAppVersion() {
			return value.optString("app_version", "");
		}

		@Override
		public String getFunctionDescUrl() {
			return value.optString("function_desc_url", "");
		}

		@Override
		public String getDeveloperName() {
			return value.optString("developer_name", "");
		}

		@Override
		public String getPrivacyUrl() {
			return value.optString("privacy_url", "");
		}
	}

	/**
	 * Inner class so that items share the presenter's core instance, main handler and item map.
	 * All ad fields are read once from the load snapshot.
	 */
	public final class ExpressFeedAd implements TapFeedAd {
		private final int itemId;
		private final String iconUrl;
		private final float score;
		private final List<ImageInfo> images;
		private final String title;
		private final String description;
		private final String apkSize;
		private final long apkSizeBytes;
		private final int interactionType;
		private final int imageMode;
		private final ComplianceInfo compliance;
		private final Map<String, Object> mediaExtra;
		private final long price;
		private final int preferredWidthDp;
		private final int preferredHeightDp;
		/**
		 * Set by dispose or disposeLocal; once true, rendering, events and validity checks stop.
		 */
		private final AtomicBoolean released = new AtomicBoolean(false);
		/**
		 * Passive clicks are sent as a "creative" click with no view, so lastClickView becomes
		 * null.
		 */
		private final AdClickPassiveListener passiveListener = new AdClickPassiveListener() {
			@Override
			public void adCreativePassiveClick() {
				sendClick("creative", null);
			}

			@Override
			public void adPassiveShow() {
				sendSimpleEvent("passive_show");
			}
		};
		private FrameLayout root;
		private AdInteractionListener interactionListener;
		private VideoAdListener videoListener;
		private ExpressRenderListener renderListener;
		private TapAppDownloadListener downloadListener;
		private View lastClickView;
		private VideoOption videoOption;
		private boolean shown;
		private boolean validShown;
		private boolean renderSuccessDelivered;
		/**
		 * -1 means no inline host is registered; presentSurface does nothing while a positive
		 * token is held.
		 */
		private int hostToken = -1;
		/**
		 * Not final because fallbackOnly sets it after construction.
		 */
		private boolean fallback;

		public ExpressFeedAd(int itemId, JSONObject snapshot) {
			this.itemId = itemId;
			iconUrl = snapshot.optString("icon_url", "");
			score = (float) snapshot.optDouble("score", 0D);
			images = parseImages(snapshot.optJSONArray("images"));
			title = snapshot.optString("title", "");
			description = snapshot.optString("description", "");
			apkSize = snapshot.optString("apk_size", "");
			apkSizeBytes = snapshot.optLong("apk_size_bytes", 0L);
			interactionType = snapshot.optInt("interaction_type", 0);
			imageMode = snapshot.optInt("image_mode", 0);
			compliance = new PublicCompliance(snapshot.optJSONObject("compliance"));
			mediaExtra = WasmAdMediaExtraInfo.fromLoadPayload(snapshot);
			price = snapshot.optLong("price", 0L);
			// Widths from 1 to 2000 dp are kept, and any other width becomes 375 (for example 0 or
			// 2500). Heights are clamped to 72..600 (40 becomes 72, 900 becomes 600), and a
			// missing height becomes 162.
			int width = snapshot.optInt("preferred_width_dp", 375);
			preferredWidthDp = width > 0 && width <= 2000 ? width : 375;
			preferredHeightDp = Math.max(72, Math.min(
					600, snapshot.optInt("preferred_height_dp", 162)));
		}

		@Override public ComplianceInfo getComplianceInfo() { return compliance; }
		@Override public AdClickPassiveListener getAdClickPassiveListener() { return passiveListener; }
		@Override public long getPrice() { return fallback ? 0L : price; }
		@Override public float getScore() { return score; }
		@Override public String getApkSize() { return apkSize; }
		@Override public long getApkSizeBytes() { return apkSizeBytes; }
		@Override public int getInteractionType() { return interactionType; }
		@Override public int getImageMode() { return imageMode; }
		/**
		 * Returns a new HashMap on each call, so changes to it do not reach the item.
		 */
		@Override public Map<String, Object> getMediaExtraInfo() { return new HashMap<>(mediaExtra); }

		/**
		 * Fallback items count as valid until released. Otherwise the core is asked synchronously:
		 * only a result of 1 means valid, and any exception counts as invalid.
		 */
		@Override
		public boolean isValid() {
			if (released.get()) {
				return false;
			}
			if (fallback) {
				return true;
			}
			WasmAdInstance instance = instance();
			if (instance == null) {
				return false;
			}
			try {
				return instance.module().callIntSync(
						FN_IS_VALID, instance.instanceId(), itemId) == 1;
			} catch (Throwable failure) {
				return false;
			}
		}

		@Override public void setExpressRenderListener(ExpressRenderListener listener) { renderListener = listener; }
		@Override public void setVideoAdListener(VideoAdListener listener) { videoListener = listener; }
		/**
		 * A non-null listener is told onIdle immediately, before any download state arrives from
		 * the core.
		 */
		@Override public void setDownloadListener(TapAppDownloadListener listener) {
			downloadListener = listener;
			if (listener != null) {
				listener.onIdle();
			}
		}
		@Override public void sendWinNotification(Map<String, Object> extras) { bidding(true, extras); }
		@Override public void sendLossNotification(Map<String, Object> extras) { bidding(false, extras); }

		@Override
		public void render(FeedOption option) {
			render(null, option);
		}

		/**
		 * The context comes from the activity first, then the caller's context, then the
		 * application context. Any old host and root are torn down before the new root is built.
		 * renderSuccessDelivered is reset so the new root can report success once.
		 */
		@Override
		public void render(Activity activity, FeedOption option) {
			if (released.get()) {
				return;
			}
			if (option == null) {
				option = new FeedOption.Builder().build();
			}
			if (option.videoOption != null) {
				videoOption = option.videoOption;
			}
			Context renderContext = activity;
			if (renderContext == null) {
				renderContext = viewContextRef.get();
			}
			if (renderContext == null) {
				renderContext = context;
			}
			if (hostToken > 0) {
				InlineAdSurfaceHost.release(hostToken);
			}
			// The released host must not block presenting on the new root.
			hostToken = -1;
			detachRoot(root);
			root = createRoot(renderContext, option.expressWidth,
					option.expressHeight, preferredWidthDp, preferredHeightDp);
			renderSuccessDelivered = false;
			attachPresenter(root);
			if (fallback) {
				renderFallback(root);
				return;
			}
			presentSurface(root);
		}

		/**
		 * Renders lazily with default options on the first call; after release this returns null.
		 */
		@Override
		public View getAdView() {
			if (root == null && !released.get()) {
				render(new FeedOption.Builder().build());
			}
			return root;
		}

		/**
		 * Roles sent to the core: clickable views map to "cta", alert views to "function", and the
		 * other lists to their own names. Each binding replaces the view's existing click
		 * listener.
		 */
		@Override
		public void registerViewForInteraction(Activity activity, ViewGroup container,
				List<View> clickableViews, List<View> creativeViews, List<View> alertViews,
				List<View> privacyViews, List<View> permissionViews,
				AdInteractionListener listener) {
			interactionListener = listener;
			bindClicks(clickableViews, "cta");
			bindClicks(creativeViews, "creative");
			bindClicks(privacyViews, "privacy");
			bindClicks(permissionViews, "permission");
			bindClicks(alertViews, "function");
		}

		@Override
		public void registerViewForInteraction(ViewGroup container,
				List<View> clickableViews, List<View> creativeViews, List<View> alertViews,
				List<View> privacyViews, List<View> permissionViews,
				AdInteractionListener listener) {
			registerViewForInteraction(null, container, clickableViews, creativeViews,
					alertViews, privacyViews, permissionViews, listener);
		}

		@Override public List<ImageInfo> getImageInfoList() { return new ArrayList<>(images); }
		@Override public String getTitle() { return title; }
		@Override public String getDescription() { return description; }
		@Override public String getIconUrl() { return iconUrl; }

		/**
		 * The release event goes through sendCoreEvent directly, because sendEvent would drop it
		 * now that released is true. disposeLocal(true) then removes the item from the presenter.
		 */
		@Override
		public void dispose() {
			if (!released.compareAndSet(false, true)) {
				return;
			}
			Runnable work = () -> {
				sendCoreEvent(event("release"));
				disposeLocal(true);
			};
			if (Looper.myLooper() == Looper.getMainLooper()) {
				work.run();
			} else {
				mainHandler.post(work);
			}
		}

		/**
		 * Also used by the presenter's own disposal with notifyPresenter false, so released is set
		 * here too.
		 */
		public void disposeLocal(boolean notifyPresenter) {
			released.set(true);
			if (hostToken > 0) {
				InlineAdSurfaceHost.release(hostToken);
			}
			hostToken = -1;
			detachRoot(root);
			root = null;
			interactionListener = null;
			videoListener = null;
			renderListener = null;
			downloadListener = null;
			if (notifyPresenter) {
				releaseItem(this);
			}
		}

		/**
		 * Video play control maps to resuming or pausing the inline surface.
		 */
		@Override
		public void startVideoPlay() { resumeSurface(); }
		@Override
		public void stopVideoPlay() { pauseSurface(); }
		@Override
		public void setVolumeVisible(boolean visible) { }
		@Override
		public void openVideoVolume() { }
		@Override
		public void closeVideoVolume() { }
		@Override
		public void cancelDownload() { sendSimpleEvent("cancel_download"); }
		@Override
		public void setIsSelfDoubleWindow(boolean selfDoubleWindow) { }
		@Override
		public void closeDownloadFloatingDialog() { }
		@Override
		public void setVideoOption(VideoOption option) { videoOption = option; }
		@Override
		public void confirmDownload() { sendSimpleEvent("confirm_download"); }
		@Override
		public void setVideoPlaySelfController(boolean selfController) { }

		/**
		 * Only acts while an inline host token is held.
		 */
		public void pauseSurface() {
			if (hostToken > 0) {
				InlineAdSurfaceHost.pause(hostToken);
			}
		}

		public void resumeSurface() {
			if (hostToken > 0) {
				InlineAdSurfaceHost.resume(hostToken);
			}
		}

		/**
		 * The host is registered first and the token is kept before the asynchronous present call.
		 * A result that arrives after release or after a re-render (container is no longer root)
		 * is ignored; a result of zero or less is reported as a render failure with that code.
		 */
		private void presentSurface(FrameLayout container) {
			if (released.get() || hostToken > 0) {
				return;
			}
			WasmAdInstance instance = instance();
			if (instance == null) {
				failRender(container, -1, "Express Feed instance unavailable");
				return;
			}
			int token = InlineAdSurfaceHost.register(
					container, AdType.ExpressFeedAd);
			if (token <= 0) {
				failRender(container, -1, "Express Feed inline host unavailable");
				return;
			}
			hostToken = token;
			instance.module().callInt(FN_PRESENT, result -> mainHandler.post(() -> {
				if (released.get() || container != root) {
					return;
				}
				if (result <= 0) {
					failRender(container, result, "Express Feed attach failed");
					return;
				}
				deliverRenderSuccess(container);
			}), instance.instanceId(), itemId, token);
		}

		/**
		 * Presents now if the root is already attached, and again on every later attach.
		 * presentSurface skips while a token is held, and renderFallback skips once children
		 * exist, so repeated attaches do not duplicate the content.
		 */
		private void attachPresenter(FrameLayout container) {
			container.addOnAttachStateChangeListener(
					new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View view) {
					if (fallback) {
						renderFallback(container);
					} else {
						presentSurface(container);
					}
				}

				@Override
				public void onViewDetachedFromWindow(View view) {
				}
			});
			if (container.isAttachedToWindow()) {
				if (fallback) {
					renderFallback(container);
				} else {
					presentSurface(container);
				}
			}
		}

		/**
		 * Runs only on an empty container. It adds a full-size image and a 28 dp close button in
		 * the top-right corner with 8 dp margins. Render success and show are reported
		 * immediately; valid show follows one second later unless the item was released by then.
		 */
		private void renderFallback(FrameLayout container) {
			if (container.getChildCount() > 0) {
				return;
			}
			container.setBackgroundColor(Color.WHITE);
			ImageView image = new ImageView(container.getContext());
			image.setImageResource(R.drawable.tapad_feed_extreme_fallback);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			container.addView(image, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			TextView close = new TextView(container.getContext());
			close.setText("×");
			close.setTextColor(Color.WHITE);
			close.setTextSize(16F);
			close.setGravity(Gravity.CENTER);
			close.setBackgroundColor(0x99000000);
			// Closing notifies the render listener before disposing, while the listener is still
			// set.
			close.setOnClickListener(view -> {
				if (renderListener != null) {
					renderListener.onAdClosed(container);
				}
				dispose();
			});
			FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
					dp(container.getContext(), 28),
					dp(container.getContext(), 28),
					Gravity.TOP | Gravity.RIGHT);
			closeParams.topMargin = closeParams.rightMargin = dp(container.getContext(), 8);
			container.addView(close, closeParams);
			if (renderListener != null) {
				renderListener.onRenderSuccess(container);
			}
			localShown();
			mainHandler.postDelayed(this::localValidShown, 1000L);
		}

		/**
		 * Null lists and null entries are skipped.
		 */
		private void bindClicks(List<View> views, String role) {
			if (views == null) {
				return;
			}
			for (View view : views) {
				if (view == null) {
					continue;
				}
				view.setOnClickListener(clicked -> sendClick(role, clicked));
			}
		}

		/**
		 * The clicked view is kept so notifyClick can pass it on when the core confirms the click.
		 */
		private void sendClick(String role, View view) {
			lastClickView = view;
			JSONObject payload = event("click");
			put(payload, "role", role);
			sendEvent(payload);
		}

		private void sendSimpleEvent(String type) {
			sendEvent(event(type));
		}

		/**
		 * Fallback and released items send nothing; the release event in dispose bypasses this
		 * check on purpose.
		 */
		private void sendEvent(JSONObject payload) {
			if (fallback || released.get()) {
				return;
			}
			sendCoreEvent(payload);
		}

		private void sendCoreEvent(JSONObject payload) {
			WasmAdInstance instance = instance();
			if (fallback || instance == null) {
				return;
			}
			// A null callback means the core's result is ignored.
			instance.module().callInt(FN_EVENT, null, instance.instanceId(),
					itemId, payload.toString());
		}

		private void bidding(boolean won, Map<String, Object> bidInfo) {
			WasmAdInstance instance = instance();
			if (fallback || released.get() || instance == null) {
				return;
			}
			// The extras map is converted with JSONObject's Map constructor; won is sent as 1 and
			// lost as 0.
			JSONObject payload = bidInfo == null ? new JSONObject() : new JSONObject(bidInfo);
			instance.module().callInt(FN_BIDDING, null, instance.instanceId(),
					itemId, won ? 1 : 0, payload.toString());
		}

		/**
		 * A close reported by the core notifies the listener and then disposes the item. A render
		 * failure without a "code" reports -1.
		 */
		private void onCoreCallback(String functionName, JSONObject value) {
			switch (functionName) {
				case "onExpressFeedAdShow": localShown(); break;
				case "onExpressFeedAdValidShow": localValidShown(); break;
				case "onExpressFeedAdClicked": notifyClick(); break;
				case "onExpressFeedAdClose":
					if (renderListener != null && root != null) {
						renderListener.onAdClosed(root);
					}
					dispose();
					break;
				case "onExpressFeedDownloadState": notifyDownload(value); break;
				case "onExpressFeedRenderFail": failRender(root, value.optInt("code", -1),
						value.optString("message", "")); break;
				case "onExpressFeedRenderSuccess": deliverRenderSuccess(root); break;
				default:
			}
		}

		/**
		 * Reported once per item; onDistinctAdShow comes before onAdShow.
		 */
		private void localShown() {
			if (shown) {
				return;
			}
			shown = true;
			if (interactionListener != null) {
				interactionListener.onDistinctAdShow(this);
				interactionListener.onAdShow(this);
			}
			if (renderListener != null && root != null) {
				renderListener.onAdShow(root);
			}
		}

		/**
		 * Reported once, and never after release; this also covers the delayed call from
		 * renderFallback.
		 */
		private void localValidShown() {
			if (validShown || released.get()) {
				return;
			}
			validShown = true;
			if (interactionListener != null) {
				interactionListener.onAdValidView(this);
			}
			if (renderListener != null && root != null) {
				renderListener.onAdValidShow(root);
			}
		}

		/**
		 * When no bound view was clicked (passive clicks set null), the render listener receives
		 * the root.
		 */
		private void notifyClick() {
			if (interactionListener != null) {
				interactionListener.onAdClicked(lastClickView, this);
			}
			if (renderListener != null) {
				renderListener.onAdClicked(lastClickView == null ? root : lastClickView);
			}
		}

		/**
		 * Each "downloading" update calls onDownloadStart again before reporting progress (0 when
		 * absent). Unknown or missing states report onIdle.
		 */
		private void notifyDownload(JSONObject value) {
			if (downloadListener == null) {
				return;
			}
			switch (value.optString("state", "idle")) {
				case "downloading":
					downloadListener.onDownloadStart();
					downloadListener.onUpdateDownloadProgress(value.optInt("progress", 0));
					break;
				case "paused": downloadListener.onDownloadPause(); break;
				case "completed": downloadListener.onDownloadComplete(); break;
				case "installed": downloadListener.onInstalled(); break;
				case "error": downloadListener.onDownloadError(); break;
				default: downloadListener.onIdle(); break;
			}
		}

		/**
		 * At most one success per root, whether it comes from the present result or a core
		 * callback.
		 */
		private void deliverRenderSuccess(FrameLayout container) {
			if (renderSuccessDelivered || released.get() || container == null) {
				return;
			}
			renderSuccessDelivered = true;
			if (renderListener != null) {
				renderListener.onRenderSuccess(container);
			}
		}

		/**
		 * Releasing the token lets a later attach try presentSurface again, since that method
		 * skips while a token is held.
		 */
		private void failRender(View source, int code, String message) {
			if (hostToken > 0) {
				InlineAdSurfaceHost.release(hostToken);
			}
			hostToken = -1;
			if (renderListener != null) {
				renderListener.onRenderFail(source, this, code, message);
			}
		}
	}

	/**
	 * A WRAP_CONTENT height selects the adaptive root, which derives its height from its width;
	 * otherwise a plain FrameLayout takes the requested size.
	 */
	private static FrameLayout createRoot(Context context,
			int requestedWidth, int requestedHeight,
			int preferredWidthDp, int preferredHeightDp) {
		FrameLayout root;
		if (requestedHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
			root = new AdaptiveExpressFeedRoot(
					context,
					dp(context, preferredWidthDp),
					dp(context, preferredHeightDp));
		} else {
			root = new FrameLayout(context);
		}
		root.setBackgroundColor(Color.WHITE);
		root.setLayoutParams(new FrameLayout.LayoutParams(
				requestedWidth, requestedHeight));
		return root;
	}

	/**
	 * Keeps the preferred aspect ratio. Both preferred sizes are at least 1 px, so the division in
	 * onMeasure cannot be by zero.
	 */
	public static final class AdaptiveExpressFeedRoot extends FrameLayout {
		private final int preferredWidthPx;
		private final int preferredHeightPx;

		public AdaptiveExpressFeedRoot(Context context, int preferredWidthPx, int preferredHeightPx) {
			super(context);
			this.preferredWidthPx = Math.max(1, preferredWidthPx);
			this.preferredHeightPx = Math.max(1, preferredHeightPx);
		}

		/**
		 * Example: 375x162 dp at density 2 gives 750x324 px. With a measured width of 1080, the
		 * natural height is round(1080*324/750) = 467. The children are measured exactly at the
		 * final size, and MEASURED_SIZE_MASK strips the state bits first.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int suggestedWidth = Math.max(getSuggestedMinimumWidth(), preferredWidthPx);
			int width = resolveSizeAndState(suggestedWidth, widthMeasureSpec, 0);
			int measuredWidth = width & MEASURED_SIZE_MASK;
			int naturalHeight = Math.max(1, (int) Math.round(
					(double) measuredWidth * preferredHeightPx / preferredWidthPx));
			int suggestedHeight = Math.max(getSuggestedMinimumHeight(), naturalHeight);
			int height = resolveSizeAndState(suggestedHeight, heightMeasureSpec, 0);

			int contentWidth = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
			int contentHeight = MeasureSpec.makeMeasureSpec(
					height & MEASURED_SIZE_MASK, MeasureSpec.EXACTLY);
			super.onMeasure(contentWidth, contentHeight);
			setMeasuredDimension(width, height);
		}
	}

	/**
	 * A density of zero or less counts as 1. Example: 28 dp at density 2.75 rounds to 77 px.
	 */
	private static int dp(Context context, int value) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(value * (density <= 0F ? 1F : density));
	}

	/**
	 * Removes the root from its parent and clears its children so the old surface or fallback
	 * views are dropped.
	 */
	private static void detachRoot(FrameLayout root) {
		if (root == null) {
			return;
		}
		if (root.getParent() instanceof ViewGroup) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		root.removeAllViews();
	}

	/**
	 * Entries that are not objects are skipped; the result is unmodifiable, and a null array gives
	 * an empty list.
	 */
	private static List<ImageInfo> parseImages(JSONArray array) {
		if (array == null) {
			return Collections.emptyList();
		}
		ArrayList<ImageInfo> result = new ArrayList<>();
		for (int index = 0; index < array.length(); index++) {
			JSONObject image = array.optJSONObject(index);
			if (image != null) {
				result.add(new ImageInfo(image));
			}
		}
		return Collections.unmodifiableList(result);
	}
}
