/*
 * Renders a tree of Android views that a runtime drives through integer handles. createView and
 * createViewForHandle build a view from a type code, and setStyle, setLayout, setText and setImage
 * then change it. Each view is stored under its handle in parallel sparse arrays (view, ViewInfo
 * style state, type code) and in a string-id map. setStyle handles shared keys itself, such as
 * backgrounds, provider slots, animations and touch behaviour, and passes the rest to Lottie
 * handling or the type's manager. Images load lazily through ImageBinding, which waits for
 * visibility or preload. Popups and overlays move content views into Dialog windows, and
 * destroyView and destroy release dialogs, native mounts, animations, image loads and table
 * entries in that order.
 */
package com.tapsdk.tapad.internal.runtime.plugin;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.MessageConcatenator;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.RustResolvedAsset;
import com.tapsdk.tapad.internal.runtime.ViewRenderer;
import com.tapsdk.tapad.internal.runtime.generated.DirichletProtocol;
import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;
import com.tapsdk.tapad.internal.runtime.plugin.utils.SystemBarUtils;
import com.tapsdk.tapad.internal.runtime.view.CanvasView;
import com.tapsdk.tapad.internal.runtime.view.CanvasViewManager;
import com.tapsdk.tapad.internal.runtime.view.ContainerViewManager;
import com.tapsdk.tapad.internal.runtime.view.DirichletLottieView;
import com.tapsdk.tapad.internal.runtime.view.ImageViewManager;
import com.tapsdk.tapad.internal.runtime.view.LinearContainerViewManager;
import com.tapsdk.tapad.internal.runtime.view.RewardExitGuardNativeSurface;
import com.tapsdk.tapad.internal.runtime.view.TextViewManager;
import com.tapsdk.tapad.internal.runtime.view.VideoContainerViewManager;
import com.tapsdk.tapad.internal.runtime.view.ViewManager;
import com.tapsdk.tapad.internal.runtime.view.ViewManagerRegistry;
import com.tapsdk.tapad.internal.runtime.web.DirichletCreativeView;
import com.tapsdk.tapad.internal.ui.views.playable.GameLifeCircleInterface;
import com.tapsdk.tapad.internal.ui.views.playable.MRAIDWebView;
import com.tapsdk.tapad.internal.utils.AsyncExecutor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * A ViewRenderer that creates real Android Views and manages them
 * by integer handles.
 *
 * <p>Each handle maps to a SparseArray entry: handle -> android.view.View.
 * Parent-child relationships are managed via Android ViewGroup.addView/removeView.
 *
 * <h3>Style Properties</h3>
 * <ul>
 *   <li>{@code backgroundColor} - Background color (hex: "#FF0000")</li>
 *   <li>{@code borderRadius} - Corner radius in dp (float)</li>
 *   <li>{@code enabled} - Enabled state ("1"/"true" or "0"/"false")</li>
 *   <li>{@code providerMediaSlot} - Provider-owned media slot ("1"/"true" or "0"/"false")</li>
 *   <li>{@code providerActionSlot} - Provider-owned action slot: "role[:callback]", or "0"/"false"/empty to clear</li>
 *   <li>{@code providerAttributionSlot} - Provider-owned attribution slot ("1"/"true" or "0"/"false")</li>
 *   <li>{@code gradient} - Gradient config: "startColor,endColor" or "startColor,endColor,direction" (direction: tb/lr/bl_tr, default: tb)</li>
 *   <li>{@code resize} - Resize view: "widthDp,heightDp" (e.g., "100,50")</li>
 *   <li>{@code padding} - Padding: "left,top,right,bottom" in dp</li>
 *   <li>{@code borderWidth} - Border width in dp (float)</li>
 *   <li>{@code borderColor} - Border color (hex: "#FF0000")</li>
 *   <li>{@code clipToOutline} - Enable outline clip ("1"/"true" or "0"/"false")</li>
 *   <li>{@code lottieAutoplay} - Lottie autoplay ("1"/"true" or "0"/"false")</li>
 *   <li>{@code relayout} - Relayout view: "leftDp,topDp,widthDp,heightDp" (e.g., "20,30,200,100")</li>
 *   <li>{@code animate:property} - Property animation: "from,to,durationMs[,interpolator]" (properties: translationX/Y, alpha, scaleX/Y)</li>
 *   <li>{@code transition} - Transition duration: "durationMs" (uses ChangeBounds on this view group)</li>
 *   <li>{@code preloadImage} - Preload image ("1"/"true" or "0"/"false")</li>
 * </ul>
 */
public class DefaultViewRenderer implements com.tapsdk.tapad.internal.runtime.ViewRenderer {

  /**
   * Named animation and transition values recognised by applyNamedAnimation and
   * applyTransitionStyle. Each is compared as an exact string against the incoming style value, so
   * any change here must match the values the runtime sends.
   */
  private static final String EXPRESS_AUGUST_TITLE_ENTER =
      "express_august_benefit_title_enter_320";
  private static final String EXPRESS_AUGUST_TITLE_TRANSITION =
      "crossfade_translate_y_2dp_scale_0.98_to_1";
  private static final String INTERSTITIAL_AUGUST_CTA_BREATHE =
      "interstitial_august_cta_breathe_2400";
  private static final String INTERSTITIAL_AUGUST_REWARD_HEADING_ENTER =
      "interstitial_august_reward_heading_enter_380";
  private static final String INTERSTITIAL_AUGUST_REWARD_CLOSE_ENTER =
      "interstitial_august_reward_close_enter_380";
  private static final String SPLASH_AUGUST_LAUNCH_ENTER =
      "splash_august_launch_enter_1320";
  private static final String SPLASH_AUGUST_SOURCE_EXIT =
      "splash_august_source_exit_1320";
  private static final String SPLASH_AUGUST_RING_BREATHE =
      "splash_august_ring_breathe_2200";
  private static final String SPLASH_AUGUST_RING_EXPAND =
      "splash_august_ring_expand_850";
  private static final String SPLASH_AUGUST_HAND_LIFT =
      "splash_august_hand_lift_2800";
  private static final String SPLASH_AUGUST_HAND_FADE =
      "splash_august_hand_fade_on_action";
  /**
   * Class loaded by reflection for a container whose id equals REWARD_EXIT_GUARD_NATIVE_ID. If it
   * cannot be loaded or constructed, or does not implement RewardExitGuardNativeSurface, a normal
   * container is created instead.
   */
  private static final String REWARD_EXIT_GUARD_NATIVE_CLASS =
      "com.tapsdk.tapad.internal.selfrender.RewardCapsuleHost$ExitGuardView";
  /**
   * Container id that switches creation over to the reflective guard class above; any other id
   * takes the normal type switch.
   */
  private static final String REWARD_EXIT_GUARD_NATIVE_ID =
      "reward_provider_exit_guard_native";

  private static final String TAG = "ViewRenderer";
  /**
   * Primary handle table. Every other per-handle table below uses the same keys; entries are added
   * in createView and createViewForHandle and dropped together in destroyView and destroy.
   */
  private final SparseArray<View> mViewHandles = new SparseArray<View>();
  /**
   * Style state that must outlive a single setStyle call, because updateBackground rebuilds one
   * drawable from colors, gradient, radii and border together, and setImage reads blur, radius,
   * preload and ready callback.
   */
  private final SparseArray<ViewInfo> mViewInfos = new SparseArray<ViewInfo>();
  /**
   * Type code per handle, used to route leftover styles in delegateSetStyle and teardown in
   * notifyViewDestroy; lookups use -1 as the missing value.
   */
  private final SparseIntArray mViewTypes = new SparseIntArray();
  /**
   * Native views mounted by attachVideoView, keyed by container handle. A container holds at most
   * one, and a native handle is mounted in at most one container.
   */
  private final SparseArray<MountedNativeView> mMountedNativeViews =
      new SparseArray<MountedNativeView>();
  /**
   * Lazy image loads keyed by image view handle. setImage replaces the entry each time, and the
   * entry is removed when the view is destroyed.
   */
  private final SparseArray<ImageBinding> mImageBindings = new SparseArray<ImageBinding>();
  /**
   * String id to view. A later view with the same id replaces the mapping; destroyView removes an
   * id only if it still points at the view being destroyed.
   */
  private final Map<String, View> mViewIds = new HashMap<String, View>();
  /**
   * Handles start at 1, leaving 0 for addChild's meaning of the host root and -1 for failure in
   * createView and getViewByID.
   */
  private final AtomicInteger mHandleGenerator = new AtomicInteger(1);
  /**
   * Registries of views marked through the provider* style keys. destroyView unregisters each
   * destroyed view, and destroy clears all three.
   */
  private final ProviderMediaSlots mProviderMediaSlots = new ProviderMediaSlots();
  private final ProviderActionSlots mProviderActionSlots = new ProviderActionSlots();
  private final ProviderAttributionSlots mProviderAttributionSlots = new ProviderAttributionSlots();

  private final Context mContext;
  private final ViewGroup mRootView;
  /**
   * Display density captured once at construction; dp2px, the translation conversion in
   * applyPropertyAnimation, positioned overlays and the px-to-dp conversion in measureText all use
   * it.
   */
  private final float mDensity;
  private final DirichletRuntime mRuntime;
  /**
   * Passed to web creative views and to web view telemetry so the runtime can route their events;
   * the two-argument constructor uses -1 for both.
   */
  private final int mInstanceId;
  private final int mSurfaceId;

  /**
   * Property animators keyed by identity hash of the view plus property name, so a new animate:
   * style for the same view and property cancels the previous one. cancelPropertyAnimations and
   * destroy remove entries.
   */
  private final Map<String, ObjectAnimator> mRunningAnimators = new HashMap<String, ObjectAnimator>();
  // Reused TextPaint for measureText() to avoid allocating a paint on each call
  private final TextPaint mMeasurePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

  // Dialog management: contentHandle -> DialogInfo
  private final SparseArray<DialogInfo> mPopups = new SparseArray<DialogInfo>();

  // Overlay window management
  private final SparseArray<OverlayInfo> mOverlays = new SparseArray<OverlayInfo>();

  // View manager delegation
  private final ContainerViewManager mContainerManager;
  /**
   * Per-type managers create views of their type and handle leftover style keys. The constructor
   * also registers each one with the shared ViewManagerRegistry, which notifyViewDestroy queries
   * by type code.
   */
  private final TextViewManager mTextManager;
  private final ImageViewManager mImageManager;
  private final VideoContainerViewManager mVideoManager;
  private final LinearContainerViewManager mLinearManager;
  private final CanvasViewManager mCanvasManager;

  /**
   * One popup Dialog, keyed in mPopups by its content handle. programmaticDismiss is set before
   * renderer-driven dismissals so the dismiss listener skips the runtime callback; dismissCb below
   * 0 means no callback.
   */
  public static class DialogInfo {

    final Dialog dialog;
    final int content;
    final int dismissCb;
    boolean programmaticDismiss;

    public DialogInfo(Dialog dialog, int content, int dismissCb) {
      this.dialog = dialog;
      this.content = content;
      this.dismissCb = dismissCb;
    }
  }

  /**
   * State for one overlay id. config and dismissCb are set by overlayCreate; dialog and content
   * are filled by overlayShow and reset to null and -1 whenever the window is released or
   * dismissed.
   */
  public static class OverlayInfo {

    final int overlayId;
    final int dismissCb;
    OverlayConfig config;
    Dialog dialog;
    int content = -1;
    // 1: dismissed by the host, 2: cancelled by an outside touch
    int dismissReason = 1;
    boolean programmaticDismiss;

    public OverlayInfo(int overlayId, OverlayConfig config, int dismissCb) {
      this.overlayId = overlayId;
      this.config = config;
      this.dismissCb = dismissCb;
    }
  }

  /**
   * A native view placed in a container by attachVideoView, with the container's clickable state
   * saved before mounting and the hook to run when the renderer unmounts it.
   */
  public static class MountedNativeView {
    boolean containerWasClickable;
    int nativeHandle;
    Runnable onUnmount;
    boolean restoreClickable;
    View view;

    private MountedNativeView() {
    }
  }

  /**
   * Overlay window options parsed from JSON. Any field whose key is absent, or that parsing never
   * reached because of an exception, keeps these defaults.
   */
  public static class OverlayConfig {
    String presentation = "fullscreen"; // centered, anchored, fullscreen, positioned
    boolean modal = true;
    boolean touchThrough = false;
    boolean outsideCancelable = false;
    boolean backCancelable = false;
    float dimAmount = 0.0f;
    int backgroundBlurRadius = 0;
    int windowBackgroundColor = Color.TRANSPARENT;
    String systemBars = "hide"; // hide, show
    /**
     * Offsets in tenths of a dp, so 15 means 1.5 dp; -1 marks an unset value.
     */
    int xDp10 = -1; // 0.1dp
    int yDp10 = -1; // 0.1dp
    String coordinateSpace = "anchor_local"; // "anchor_local" or "screen"
    String placement = "above_touch_center"; // "above_touch_center" or "below_touch_center"

    private OverlayConfig() {
    }

    /**
     * Each option is read by its snake_case key first, then by its camelCase key, then the
     * default; when both keys are present the snake_case value wins. Any exception, such as
     * malformed JSON or a bad color string, ends parsing and returns the fields filled so far.
     */
    public static OverlayConfig parse(String json) {
      OverlayConfig config = new OverlayConfig();
      // Null or empty JSON yields all defaults.
      if (TextUtils.isEmpty(json)) {
        return config;
      }
      try {
        JSONObject object = new JSONObject(json);
        config.presentation = object.optString("presentation", config.presentation);
        config.modal = object.optBoolean("modal", config.modal);
        config.touchThrough = object.optBoolean(
            "touch_through",
            object.optBoolean("touchThrough", config.touchThrough));
        config.outsideCancelable = object.optBoolean(
            "outside_cancelable",
            object.optBoolean("outsideCancelable", config.outsideCancelable));
        config.backCancelable = object.optBoolean(
            "back_cancelable",
            object.optBoolean("backCancelable", config.backCancelable));
        config.dimAmount = (float) object.optDouble(
            "dim_amount",
            object.optDouble("dimAmount", config.dimAmount));
        // The radius is rounded to an int and floored at 0: 3.6 becomes 4 and -2 becomes 0.
        config.backgroundBlurRadius = Math.max(
            0,
            (int) Math.round(object.optDouble(
                "background_blur_radius",
                object.optDouble("backgroundBlurRadius", config.backgroundBlurRadius))));
        config.systemBars = object.optString(
            "system_bars",
            object.optString("systemBars", config.systemBars));
        // An empty color keeps the transparent default. An unparsable one throws, and because the
        // catch is outside, every key after it keeps its default.
        String bg = object.optString(
            "window_background_color",
            object.optString("windowBackgroundColor", ""));
        if (!TextUtils.isEmpty(bg)) {
          config.windowBackgroundColor = Color.parseColor(bg);
        }
        // When a nested position object exists, the coordinate, space and placement keys are read
        // only from it, and top-level copies of those keys are ignored.
        JSONObject pos = object.optJSONObject("position");
        if (pos != null) {
          object = pos;
        }
        config.xDp10 = object.optInt("x_dp10", object.optInt("xDp10", config.xDp10));
        config.yDp10 = object.optInt("y_dp10", object.optInt("yDp10", config.yDp10));
        config.coordinateSpace = object.optString(
            "coordinate_space",
            object.optString("coordinateSpace", config.coordinateSpace));
        config.placement = object.optString("placement", config.placement);
      } catch (Throwable ignored) {
      }
      return config;
    }
  }

  /**
   * Internal class holding View properties and state.
   */
  public static class ViewInfo {

    // Border radius (uniform)
    float cornerRadius = 0;
    // Border radius per-corner (dp, <0 = unset)
    float cornerRadiusTopLeft = -1;
    float cornerRadiusTopRight = -1;
    float cornerRadiusBottomRight = -1;
    float cornerRadiusBottomLeft = -1;

    // Background
    int backgroundColor = 0;

    // Border
    int borderColor = 0;
    float borderWidth = 0;

    // Gradient
    int[] gradientColors = null;
    int gradientOrientation = 0; // 0=TB, 1=LR, 2=BL_TR

    // Blur radius applied to loaded images
    float blurRadius = 0;

    // Image
    int imageOnReady = -1;
    /**
     * Copied into the ImageBinding when setImage runs; a later preloadImage style also updates the
     * live binding directly.
     */
    boolean preloadImage = false;

    // Image scale type
    String scaleType = null;

    // Container
    boolean clipChildren = true;
    /**
     * inputBarrier makes a view without a click listener clickable so it swallows taps. modalLayer
     * makes showView raise the view's branch to the front at each level below the renderer root.
     */
    boolean inputBarrier = false;
    boolean modalLayer = false;

    private ViewInfo() {
    }

    /**
     * True once any single corner is set. updateBackground then ignores the uniform cornerRadius
     * and treats unset corners as 0.
     */
    public boolean hasIndividualCorners() {
      return cornerRadiusTopLeft >= 0 || cornerRadiusTopRight >= 0
          || cornerRadiusBottomRight >= 0 || cornerRadiusBottomLeft >= 0;
    }
  }

  /**
   * Ties one source to one ImageView handle and starts the load only while this binding is
   * current, the handle still maps to the target, and the view is effectively visible or marked
   * preload. Attach starts it, detach suspends it, and the ready callback fires at most once per
   * binding, on the first successful bitmap.
   */
  public final class ImageBinding implements View.OnAttachStateChangeListener {

    final int handle;
    final ImageView target;
    final String source;
    final MechanicalImageLoader.Options options;
    /**
     * Mutable so a later imageOnReady style can change the callback on the live binding; -1 means
     * none.
     */
    int onReadyCallback;
    boolean preload;
    boolean cleared;
    boolean readyDispatched;
    /**
     * Non-null while a load is running or has finished. Null means deferred or suspended, which is
     * what the testing helpers check and what lets startIfEligible begin again.
     */
    MechanicalImageLoader.Request request;

    public ImageBinding(
        int handle,
        ImageView target,
        String source,
        MechanicalImageLoader.Options options,
        int onReadyCallback,
        boolean preload) {
      this.handle = handle;
      this.target = target;
      this.source = source;
      this.options = options;
      this.onReadyCallback = onReadyCallback;
      this.preload = preload;
    }

    /**
     * Registers for attach events before trying to start, so a view that is not attached yet still
     * loads once it attaches.
     */
    public void bind() {
      target.addOnAttachStateChangeListener(this);
      startIfEligible();
    }

    /**
     * Idempotent. After clearing, startIfEligible always returns early, so this binding can never
     * load again; setImage creates a new one instead.
     */
    public void clear() {
      if (cleared) {
        return;
      }
      cleared = true;
      target.removeOnAttachStateChangeListener(this);
      MechanicalImageLoader.clear(target);
      request = null;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
      startIfEligible();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      suspend();
    }

    public void startIfEligible() {
      // A binding replaced by a newer setImage, or already cleared, must not load into the view.
      if (cleared || mImageBindings.get(handle) != this) {
        return;
      }
      View current = mViewHandles.get(handle);
      // The handle may now map to another view, and a non-null request means a load is already
      // running or done, so a second attach event does not start a duplicate.
      if (current != target || request != null) {
        return;
      }
      // Non-preload images wait until every ancestor up to the renderer root is VISIBLE; see
      // isEffectivelyVisible.
      if (!preload && !isEffectivelyVisible(target)) {
        return;
      }
      // The callback ignores results for a binding no longer registered, for a request other than
      // the current one, and after the first ready dispatch. A null bitmap or any error never
      // fires the ready callback, and -1 means none.
      MechanicalImageLoader.BitmapCallback callback = (resultRequest, bitmap, error) -> {
        if (mImageBindings.get(handle) != this || request != resultRequest || readyDispatched) {
          return;
        }
        if (bitmap != null && error == null && onReadyCallback >= 0) {
          readyDispatched = true;
          mRuntime.triggerCallback(onReadyCallback, "{}");
        }
      };
      if (source.startsWith("asset://")) {
        String path = source.substring(8);
        byte[] data = DirichletRuntime.getInstance().readBundleAsset("core", path);
        if (data == null) {
          return;
        }
        request = MechanicalImageLoader.load(
            target,
            MessageConcatenator.concat("bundle:core:", path),
            data,
            options,
            callback);
      } else {
        request = MechanicalImageLoader.load(target, source, options, callback);
      }
    }

    /**
     * Preloaded images keep their request. Others clear the loaded image and reset request, so the
     * next startIfEligible loads again.
     */
    public void suspend() {
      if (preload || request == null) {
        return;
      }
      MechanicalImageLoader.clear(target);
      request = null;
    }
  }

  /**
   * Uses the global runtime and -1 for the instance and surface ids.
   */
  public DefaultViewRenderer(Context context, ViewGroup rootView) {
    this(context, rootView, DirichletRuntime.getInstance(), -1, -1);
  }

  /**
   * Creates one manager per view type and registers it with the shared ViewManagerRegistry, which
   * notifyViewDestroy later queries by type code.
   */
  public DefaultViewRenderer(
      Context context,
      ViewGroup rootView,
      DirichletRuntime runtime,
      int instanceId,
      int surfaceId) {
    mContext = context;
    mRootView = rootView;
    mDensity = context.getResources().getDisplayMetrics().density;
    mRuntime = runtime;
    mInstanceId = instanceId;
    mSurfaceId = surfaceId;

    // 创建 ViewManagers
    mContainerManager = new ContainerViewManager(context);
    mTextManager = new TextViewManager(context);
    mImageManager = new ImageViewManager(context);
    mVideoManager = new VideoContainerViewManager(context);
    mLinearManager = new LinearContainerViewManager(context);
    mCanvasManager = new CanvasViewManager();

    // 注册到全局 Registry
    ViewManagerRegistry registry = ViewManagerRegistry.getInstance();
    registry.register(mContainerManager);
    registry.register(mTextManager);
    registry.register(mImageManager);
    registry.register(mVideoManager);
    registry.register(mLinearManager);
    registry.register(mCanvasManager);
  }

  /**
   * Uses the same counter as createView, so a handle reserved here never collides with one
   * createView returns; fill it later with createViewForHandle.
   */
  @Override
  public int allocateHandle() {
    return mHandleGenerator.getAndIncrement();
  }

  /**
   * Same as createView but stores the view under a caller-supplied handle. Any entry already under
   * that handle is replaced in the tables, and a view with id root is added full size to the host
   * root view.
   */
  @Override
  public void createViewForHandle(int handle, int type, String id) {
    View view = createViewByType(type, id);
    if (view == null) {
      return;
    }
    // New views start INVISIBLE. showView makes them visible, which also lets deferred image loads
    // in the subtree start.
    view.setVisibility(View.INVISIBLE);
    mViewHandles.put(handle, view);
    mViewInfos.put(handle, new ViewInfo());
    mViewTypes.put(handle, type);
    // A duplicate id replaces the previous mapping, so getViewByID finds only the newest view with
    // that id.
    mViewIds.put(id, view);
    view.setTag(R.id.tapad_dirichlet_view_id_tag, id);

    if ("root".equals(id)) {
      mRootView.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * Returns the new handle, or -1 when no view could be created.
   */
  @Override
  public int createView(int type, String id) {
    View view = createViewByType(type, id);
    if (view == null) return -1;

    view.setVisibility(View.INVISIBLE);

    int handle = mHandleGenerator.getAndIncrement();
    mViewHandles.put(handle, view);
    mViewInfos.put(handle, new ViewInfo());
    mViewTypes.put(handle, type);

    mViewIds.put(id, view);
    view.setTag(R.id.tapad_dirichlet_view_id_tag, id);

    // Add root view to the root ViewGroup to ensure visibility
    // Without this, setVisibility/showView calls will have no effect
    // because the root view was never added to the view hierarchy
    if ("root".equals(id)) {
      mRootView.addView(view, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }

    return handle;
  }

  /**
   * The guard id is checked before the switch. A CONTAINER with that id becomes the reflective
   * guard view when available and otherwise falls through to a normal container. LOTTIE types
   * bypass the managers.
   */
  private View createViewByType(int type, String id) {
    if (type == DirichletProtocol.ViewType.CONTAINER && REWARD_EXIT_GUARD_NATIVE_ID.equals(id)) {
      View guard = createRewardExitGuardNativeView();
      if (guard != null) {
        return guard;
      }
    } else if (type == DirichletProtocol.ViewType.LOTTIE) {
      return createLottieView();
    }
    switch (type) {
      case DirichletProtocol.ViewType.CONTAINER: // container
        return mContainerManager.createView(mContext, id);
      case DirichletProtocol.ViewType.TEXT: { // text
        TextView tv = mTextManager.createView(mContext, id);
        // Text views default to white text until a later style changes the color.
        tv.setTextColor(Color.WHITE);
        return tv;
      }
      case DirichletProtocol.ViewType.IMAGE: // image
        return createImageView(id);
      case DirichletProtocol.ViewType.VIDEO: // video container
        return mVideoManager.createView(mContext, id);
      case DirichletProtocol.ViewType.LINEAR: // linear container
        return mLinearManager.createView(mContext, id);
      case DirichletProtocol.ViewType.CANVAS: // canvas
        return mCanvasManager.createView(mContext, id);
      case DirichletProtocol.ViewType.WEB_CREATIVE: // web creative
        return new DirichletCreativeView(mContext, mRuntime, mInstanceId, mSurfaceId);
      case DirichletProtocol.ViewType.WEB_VIEW: // playable web view
        return createPlayableWebView(id);
      default:
        // Unknown type codes yield a bare View, which still takes generic styles, layout and
        // visibility but has no manager to delegate to.
        return new View(mContext);
    }
  }

  /**
   * Looks up the class by name and calls its Context constructor. Returns null on any failure, or
   * when the instance is not both a View and a RewardExitGuardNativeSurface.
   */
  private View createRewardExitGuardNativeView() {
    try {
      Object view = Class.forName(REWARD_EXIT_GUARD_NATIVE_CLASS)
          .getConstructor(Context.class)
          .newInstance(mContext);
      if (view instanceof View && view instanceof RewardExitGuardNativeSurface) {
        return (View) view;
      }
    } catch (Throwable ignored) {
      // The guard host class is optional; fall back to the plain view type.
    }
    return null;
  }

  private ImageView createImageView(String id) {
    return mImageManager.createView(mContext, id);
  }

  private View createLottieView() {
    return new DirichletLottieView(mContext);
  }

  /**
   * Builds the web view used for playable content. A telemetry listener forwards each page and
   * MRAID event to the runtime as a fact, and the PlayableWebViewBinding is attached at once so
   * lifecycle callbacks are wired before any style arrives.
   */
  private MRAIDWebView createPlayableWebView(String id) {
    MRAIDWebView webView = new MRAIDWebView(mContext);
    webView.setBackgroundColor(Color.BLACK);
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setTelemetryListener(new MRAIDWebView.TelemetryListener() {
      @Override
      public void onPageStarted(String url) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.WEBVIEW_PAGE_STARTED,
            "page_url", url);
      }

      @Override
      public void onPageFinished(String url, long durationMs) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.WEBVIEW_PAGE_FINISHED,
            "page_url", url,
            "load_duration", durationMs);
      }

      @Override
      public void onPageError(int errorCode, String description, String failingUrl) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.WEBVIEW_ERROR,
            "error_code", errorCode,
            "error_description", description,
            "failing_url", failingUrl);
      }

      @Override
      public void onMraidReady(String version) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.MRAID_READY,
            "mraid_version", version);
      }

      @Override
      public void onMraidExposureChange(double exposedPercentage, double previousExposedPercentage) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.MRAID_EXPOSURE_CHANGE,
            "exposed_percentage", exposedPercentage,
            "previous_percentage", previousExposedPercentage);
      }

      @Override
      public void onMraidAudioVolumeChange(double volumePercentage, double previousVolumePercentage) {
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.MRAID_AUDIO_VOLUME_CHANGE,
            "volume_percentage", volumePercentage,
            "previous_volume", previousVolumePercentage);
      }

      @Override
      public void onMraidApiCall(String apiName, String urlOrVideo) {
        // The URL's key depends on the API: open, expand and playVideo each get their own key. Any
        // other API yields a null key, so reportPlayableWebViewFact drops that URL pair.
        reportPlayableWebViewFact(DirichletProtocol.AndroidTelemetryFact.MRAID_API_CALL,
            "api_method", apiName,
            "open".equals(apiName) ? "open_url"
                : "expand".equals(apiName) ? "expand_url"
                : "playVideo".equals(apiName) ? "video_url"
                : null,
            urlOrVideo);
      }
    });
    bindingFor(webView);
    return webView;
  }

  /** Sends a web view fact as a JSON object built from key/value pairs. */
  private void reportPlayableWebViewFact(int eventCode, Object... keyValues) {
    // Arguments are read two at a time, and a trailing odd element is ignored; a pair with a
    // non-String key or a null value is skipped. For example, ("page_url", url, "load_duration",
    // 120L) becomes {"page_url":url,"load_duration":120}.
    JSONObject payload = new JSONObject();
    if (keyValues != null) {
      for (int i = 0; i + 1 < keyValues.length; i += 2) {
        Object key = keyValues[i];
        Object value = keyValues[i + 1];
        if (key instanceof String && value != null) {
          try {
            payload.put((String) key, value);
          } catch (Throwable ignored) {
          }
        }
      }
    }
    mRuntime.dispatchAndroidWebViewFact(mInstanceId, mSurfaceId, eventCode, payload.toString());
  }

  /**
   * Handles the playable* keys forwarded by delegateSetStyle for web views; other keys are
   * ignored.
   */
  private void applyPlayableWebViewStyle(MRAIDWebView webView, String key, String value) {
    PlayableWebViewBinding binding = bindingFor(webView);
    switch (key) {
      case "playableHtmlUrl":
        // Clearing the URL blanks the page only if one was set, and resets readyDispatched so the
        // next page can report ready again.
        if (TextUtils.isEmpty(value)) {
          if (!TextUtils.isEmpty(binding.htmlUrl)) {
            binding.htmlUrl = null;
            binding.readyDispatched = false;
            webView.loadUrl("about:blank");
          }
          return;
        }
        // Setting the current URL again does not reload the page.
        if (TextUtils.equals(binding.htmlUrl, value)) {
          return;
        }
        binding.htmlUrl = value;
        binding.readyDispatched = false;
        binding.loadHtml(value);
        return;
      case "playableOnGameReady":
        // Callback tokens are parsed as integers. Empty or non-numeric values store -1, which
        // dispatch treats as no callback.
        binding.onGameReady = parseCallbackToken(value);
        return;
      case "playableOnGameInstalled":
        binding.onGameInstalled = parseCallbackToken(value);
        return;
      case "playableOnGameEnd":
        binding.onGameEnd = parseCallbackToken(value);
        return;
      case "playableOnRenderFailed":
        binding.onRenderFailed = parseCallbackToken(value);
        return;
      case "playableMuted":
        binding.muted = parsePlayableBoolean(value);
        // Mute is applied on the view's message queue. bindingFor also reapplies it after every
        // page finishes, so a mute set before the page loads still takes effect.
        webView.post(() -> binding.applyMute(webView));
        return;
      default:
        return;
    }
  }

  /**
   * One binding per web view, kept in a view tag. The first call creates it and installs it as
   * lifecycle interface and page-finished hook; later calls return the same instance and refresh
   * its webView field.
   */
  private PlayableWebViewBinding bindingFor(MRAIDWebView webView) {
    Object tag = webView.getTag(R.id.tapad_dirichlet_playable_webview_binding_tag);
    if (tag instanceof PlayableWebViewBinding) {
      PlayableWebViewBinding binding = (PlayableWebViewBinding) tag;
      binding.webView = webView;
      return binding;
    }
    PlayableWebViewBinding binding = new PlayableWebViewBinding();
    binding.webView = webView;
    webView.setTag(R.id.tapad_dirichlet_playable_webview_binding_tag, binding);
    webView.setGameLifeCircleInterface(binding);
    webView.setOnPageFinishedListener(() -> binding.applyMute(webView));
    return binding;
  }

  /**
   * "1" or any case of "true" is true; anything else, including null, is false.
   */
  private static boolean parsePlayableBoolean(String value) {
    return "1".equals(value) || Boolean.parseBoolean(value);
  }

  /**
   * Surrounding spaces are trimmed, so " 12 " gives 12. Null, empty or non-numeric values give -1.
   */
  private static int parseCallbackToken(String value) {
    if (TextUtils.isEmpty(value)) {
      return -1;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException ignored) {
      return -1;
    }
  }

  /**
   * Per web view state: callback tokens, the desired mute state, the current HTML URL and whether
   * ready has been reported for it. Lifecycle events from the page are posted to the web view
   * before anything is dispatched to the runtime.
   */
  public static final class PlayableWebViewBinding implements GameLifeCircleInterface {
    int onGameReady = -1;
    int onGameEnd = -1;
    int onGameInstalled = -1;
    int onRenderFailed = -1;
    boolean muted = true;
    String htmlUrl = null;
    MRAIDWebView webView = null;
    boolean readyDispatched = false;

    private PlayableWebViewBinding() {
    }

    /**
     * Remote URLs load directly. Local file URIs are read off the main thread, capped in size, and
     * loaded with the URI as base URL, but only if htmlUrl still equals this value, so a newer URL
     * set meanwhile wins. A read error, a refused IO task or a runtime exception while scheduling
     * reports render failure for the current URL.
     */
    public void loadHtml(String value) {
      if (webView == null) {
        return;
      }
      if (!RustResolvedAsset.isLocalFileUri(value)) {
        webView.loadUrl(value);
        return;
      }
      try {
        if (!AsyncExecutor.tryExecuteIO(() -> {
          String content;
          try {
            // 32 * 1024 * 1024 = 33,554,432 is the limit passed to readUtf8Bounded.
            content = RustResolvedAsset.readUtf8Bounded(value, 32 * 1024 * 1024);
          } catch (IOException error) {
            AsyncExecutor.runOnMain(() -> failLocalLoad(value));
            return;
          }
          AsyncExecutor.runOnMain(() -> {
            MRAIDWebView currentWebView = webView;
            if (currentWebView != null && TextUtils.equals(htmlUrl, value)) {
              currentWebView.loadDataWithBaseURL(
                  value,
                  content,
                  "text/html",
                  "UTF-8",
                  null);
            }
          });
        })) {
          failLocalLoad(value);
        }
      } catch (RuntimeException ignored) {
        failLocalLoad(value);
      }
    }

    /**
     * Reports failure only when the failed value is still the current URL, so a load overtaken by
     * a newer URL stays silent.
     */
    private void failLocalLoad(String value) {
      if (TextUtils.equals(htmlUrl, value)) {
        dispatch(onRenderFailed);
      }
    }

    public void applyMute(MRAIDWebView target) {
      if (target == null) {
        return;
      }
      if (muted) {
        target.muteGameSound();
      } else {
        target.unMuteGameSound();
      }
    }

    @Override
    public void onGameReady() {
      runOnWebViewThread(this::dispatchReady);
    }

    @Override
    public void onGameInstalled() {
      runOnWebViewThread(() -> dispatch(onGameInstalled));
    }

    @Override
    public void onGameEnd() {
      runOnWebViewThread(() -> dispatch(onGameEnd));
    }

    @Override
    public void onRenderFailed() {
      runOnWebViewThread(() -> dispatch(onRenderFailed));
    }

    /**
     * Posts to the bound web view; with no view bound, the task runs at once on the caller's
     * thread.
     */
    private void runOnWebViewThread(Runnable runnable) {
      View target = webView;
      if (target == null) {
        runnable.run();
      } else {
        target.post(runnable);
      }
    }

    /**
     * The ready token fires once until a new URL resets readyDispatched. Every ready event still
     * queries the page's sound state, adopts it as the muted flag and reapplies it, and, when a
     * ready token exists, reports it through triggerCallbackWithCoords with 1 for muted or 0 for
     * unmuted and the constant 2.
     */
    private void dispatchReady() {
      MRAIDWebView target = webView;
      if (!readyDispatched) {
        readyDispatched = true;
        dispatch(onGameReady);
      }
      if (target == null) {
        return;
      }
      target.getGameSoundState(gameMuted -> {
        muted = gameMuted;
        applyMute(target);
        if (onGameReady >= 0) {
          DirichletRuntime.getInstance()
              .triggerCallbackWithCoords(onGameReady, gameMuted ? 1 : 0, 2);
        }
      });
    }

    private void dispatch(int callbackToken) {
      if (callbackToken >= 0) {
        DirichletRuntime.getInstance().triggerCallback(callbackToken, "{}");
      }
    }
  }

  /**
   * Destroys the view and every registered handle whose view lies in its subtree. Popup and
   * overlay windows for this handle and native views mounted under it are released first, with
   * unmount hooks run. Each collected handle is then torn down and dropped from all tables, and
   * finally the subtree root is removed from its parent.
   */
  @Override
  public void destroyView(int handle) {
    View view = mViewHandles.get(handle);
    if (view == null) {
      return;
    }
    // Runs while the handle is still registered, so the lookups by content handle still match
    // popups and overlays showing this view.
    releaseDialogWindowsForDestroyedContent(handle);
    releaseMountedNativeViewsUnder(handle, view, true);

    // Collect the subtree first, then release it deepest-first.
    int[] handlesToRemove = new int[mViewHandles.size()];
    int count = 0;
    for (int i = 0; i < mViewHandles.size(); i++) {
      View v = mViewHandles.valueAt(i);
      // Membership is decided by the live parent chain, so a handle whose view was already moved
      // out of this subtree is not destroyed with it.
      if (v != null && isDescendantOrSame(v, view)) {
        handlesToRemove[count] = mViewHandles.keyAt(i);
        count++;
      }
    }

    // Walks the collected handles from highest to lowest, which is reverse creation order for
    // handles taken from the counter.
    for (int i = count - 1; i >= 0; i--) {
      int handleToRemove = handlesToRemove[i];
      View targetView = mViewHandles.get(handleToRemove);
      if (targetView == null) {
        continue;
      }
      mProviderMediaSlots.unregister(targetView);
      mProviderActionSlots.unregister(targetView);
      mProviderAttributionSlots.unregister(targetView);
      String viewId = (String) targetView.getTag(R.id.tapad_dirichlet_view_id_tag);
      // Removes the id mapping only if it still points at this view; a newer view registered under
      // the same id keeps its mapping.
      if (viewId != null && mViewIds.get(viewId) == targetView) {
        mViewIds.remove(viewId);
      }
      cancelPropertyAnimations(targetView);
      stopNamedAnimation(targetView);
      clearImageBinding(handleToRemove, targetView, true);
      notifyViewDestroy(handleToRemove, targetView);
      mViewHandles.remove(handleToRemove);
      mViewInfos.remove(handleToRemove);
      mViewTypes.delete(handleToRemove);
    }

    // Only the subtree root is detached; its descendants stay inside it.
    if (view.getParent() instanceof ViewGroup) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }

  /**
   * Cancels a binding's load. With no binding, an ImageView is still cleared of any loader request
   * when the entry is being removed.
   */
  private void clearImageBinding(int handle, View target, boolean removeEntry) {
    ImageBinding binding = mImageBindings.get(handle);
    if (binding != null) {
      binding.clear();
    } else if (target instanceof ImageView && removeEntry) {
      MechanicalImageLoader.clear((ImageView) target);
    }
    if (removeEntry) {
      mImageBindings.remove(handle);
    }
  }

  /**
   * Runs the teardown each heavyweight view needs (web view, web creative, Lottie) and otherwise
   * calls the manager registered for the view's type. A handle with no recorded type is skipped,
   * so this must run before mViewTypes drops the handle.
   */
  private void notifyViewDestroy(int handle, View view) {
    int type = mViewTypes.get(handle, -1);
    if (type < 0 || view == null) {
      return;
    }

    // Listeners are detached before onDestroy so late page events do not reach the binding; any
    // error during teardown is swallowed.
    if (view instanceof MRAIDWebView) {
      MRAIDWebView webView = (MRAIDWebView) view;
      try {
        webView.stopLoading();
        webView.clearHistory();
        webView.removeAllViews();
        webView.setOnPageFinishedListener(null);
        webView.setGameLifeCircleInterface(null);
        webView.onDestroy();
      } catch (Throwable ignored) {
      }
      return;
    }
    if (view instanceof DirichletCreativeView) {
      ((DirichletCreativeView) view).destroy();
      return;
    }
    if (view instanceof DirichletLottieView) {
      ((DirichletLottieView) view).release();
      return;
    }

    ViewManager manager = ViewManagerRegistry.getInstance().getByType(type);
    if (manager == null) {
      return;
    }
    try {
      manager.onViewDestroy(view);
    } catch (Throwable ignored) {
    }
  }

  public ProviderMediaSlots getProviderMediaSlots() {
    return mProviderMediaSlots;
  }

  public ProviderActionSlots getProviderActionSlots() {
    return mProviderActionSlots;
  }

  public ProviderAttributionSlots getProviderAttributionSlots() {
    return mProviderAttributionSlots;
  }

  /**
   * A view can have only one parent, so the child is detached from any current parent first. A
   * guard-surface parent takes the child through its own fallback method, a ViewGroup parent also
   * refreshes attribution slots, and handle 0 means the host root view. Unknown handles do
   * nothing.
   */
  @Override
  public void addChild(int parent, int child) {
    View parentView = mViewHandles.get(parent);
    View childView = mViewHandles.get(child);

    if (parentView instanceof RewardExitGuardNativeSurface && childView != null) {
      ((RewardExitGuardNativeSurface) parentView).addExitGuardFallbackChild(childView);
    } else if (parentView instanceof ViewGroup && childView != null) {
      // Remove from current parent if any
      if (childView.getParent() instanceof ViewGroup) {
        ((ViewGroup) childView.getParent()).removeView(childView);
      }
      ((ViewGroup) parentView).addView(childView);
      mProviderAttributionSlots.refresh((ViewGroup) parentView);
    } else if (parent == 0 && childView != null) {
      // parent=0 means add to root
      if (childView.getParent() instanceof ViewGroup) {
        ((ViewGroup) childView.getParent()).removeView(childView);
      }
      mRootView.addView(childView);
    }

    if (childView != null) {
      // Runs even when no branch attached the child; startIfEligible still checks visibility
      // itself.
      activateVisibleImages(childView);
    }
  }

  /**
   * Detaches the child and suspends non-preloaded image loads under it. The view stays registered
   * and can be added again with addChild.
   */
  @Override
  public void removeChild(int parent, int child) {
    View parentView = mViewHandles.get(parent);
    View childView = mViewHandles.get(child);

    if (parentView instanceof ViewGroup && childView != null) {
      ((ViewGroup) parentView).removeView(childView);
      suspendImages(childView);
    }
  }

  /**
   * Always replaces the layout params with new FrameLayout params. A width or height of 0 or less
   * becomes MATCH_PARENT, and x and y become left and top margins. At density 2.0, (10, 20, 100,
   * 0) gives margins 20 and 40 px, width 200 px and height MATCH_PARENT.
   */
  @Override
  public void setLayout(int handle, float xDp, float yDp, float widthDp, float heightDp) {
    View view = mViewHandles.get(handle);
    if (view == null) return;

    int widthPx = widthDp <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp2px(widthDp);
    int heightPx = heightDp <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp2px(heightDp);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthPx, heightPx);
    lp.leftMargin = dp2px(xDp);
    lp.topMargin = dp2px(yDp);
    view.setLayoutParams(lp);
  }

  /**
   * Guard surfaces handle their two guard keys first, and animate:-prefixed keys start property
   * animations. The switch applies shared keys, and anything left goes to Lottie handling and then
   * to the type's manager. A missing ViewInfo is created on demand so styled state is always
   * recorded.
   */
  @Override
  public void setStyle(int handle, String key, String value) {
    View view = mViewHandles.get(handle);
    ViewInfo info = mViewInfos.get(handle);
    int type = mViewTypes.get(handle, -1);

    // Unknown handles are ignored.
    if (view == null) return;
    if (view instanceof RewardExitGuardNativeSurface) {
      RewardExitGuardNativeSurface guard = (RewardExitGuardNativeSurface) view;
      if ("exitGuardSnapshot".equals(key)) {
        guard.renderExitGuardPayload(value);
        return;
      }
      if ("exitGuardCallbackToken".equals(key)) {
        int callbackToken = parseCallbackToken(value);
        // A token of -1 clears the click action by passing null.
        Runnable callback = callbackToken >= 0
            ? () -> mRuntime.triggerCallback(callbackToken, "{}")
            : null;
        guard.setExitGuardClickAction(callback);
        return;
      }
    }

    if (info == null) {
      info = new ViewInfo();
      mViewInfos.put(handle, info);
    }

    // Animation key prefix
    if (key.startsWith("animate:")) {
      String animProp = key.substring(8); // "animate:translationX" -> "translationX"
      applyPropertyAnimation(view, animProp, value);
      return;
    }

    switch (key) {
      case "backgroundColor":
        // Colors take Color.parseColor formats; empty or invalid values become transparent.
        info.backgroundColor = parseColor(value);
        updateBackground(view, info);
        break;
      case "borderRadius":
        // Bad or empty values fall back to 0 for the uniform radius and to -1, meaning unset, for
        // a single corner, so clearing a corner value returns it to unset.
        info.cornerRadius = parseFiniteFloatOrDefault(value, 0);
        updateBackground(view, info);
        break;
      case "borderRadiusTopLeft":
        info.cornerRadiusTopLeft = parseFiniteFloatOrDefault(value, -1);
        updateBackground(view, info);
        break;
      case "borderRadiusTopRight":
        info.cornerRadiusTopRight = parseFiniteFloatOrDefault(value, -1);
        updateBackground(view, info);
        break;
      case "borderRadiusBottomRight":
        info.cornerRadiusBottomRight = parseFiniteFloatOrDefault(value, -1);
        updateBackground(view, info);
        break;
      case "borderRadiusBottomLeft":
        info.cornerRadiusBottomLeft = parseFiniteFloatOrDefault(value, -1);
        updateBackground(view, info);
        break;
      case "clipToOutline":
        // Only the exact strings true and 1 enable clipping, unlike enabled, which also accepts
        // any case of true.
        view.setClipToOutline("true".equals(value) || "1".equals(value));
        break;
      case "enabled":
        view.setEnabled("1".equals(value) || Boolean.parseBoolean(value));
        break;
      case "providerMediaSlot":
        if ("1".equals(value) || Boolean.parseBoolean(value)) {
          view.setTag(R.id.tapad_dirichlet_provider_media_slot_tag, Boolean.TRUE);
          mProviderMediaSlots.register(view);
        } else {
          view.setTag(R.id.tapad_dirichlet_provider_media_slot_tag, null);
          mProviderMediaSlots.unregister(view);
        }
        break;
      case "providerActionSlot":
        // Any value except null, empty, "0" or a case-insensitive "false" enables the slot.
        // "cta:7" gives role cta and callback 7; "cta" and "cta:x" give callback -1; ":7" gives an
        // empty role.
        if (value != null && !value.isEmpty()
            && !"0".equals(value)
            && !"false".equalsIgnoreCase(value)) {
          String[] actionParts = value.split(":", 2);
          String role = actionParts.length > 0 ? actionParts[0] : "creative";
          int callback;
          if (actionParts.length > 1) {
            try {
              callback = Integer.parseInt(actionParts[1]);
            } catch (NumberFormatException ignored) {
              callback = -1;
            }
          } else {
            callback = -1;
          }
          view.setTag(R.id.tapad_dirichlet_provider_action_slot_tag, Boolean.TRUE);
          view.setTag(R.id.tapad_dirichlet_provider_action_role_tag, role);
          view.setTag(R.id.tapad_dirichlet_provider_action_callback_tag, callback);
          mProviderActionSlots.register(view);
        } else {
          view.setTag(R.id.tapad_dirichlet_provider_action_slot_tag, null);
          view.setTag(R.id.tapad_dirichlet_provider_action_role_tag, null);
          view.setTag(R.id.tapad_dirichlet_provider_action_callback_tag, null);
          mProviderActionSlots.unregister(view);
        }
        break;
      case "providerAttributionSlot":
        // Attribution slots must be ViewGroups; a true value on a plain view takes the else branch
        // and clears the tag.
        if (view instanceof ViewGroup && ("1".equals(value) || Boolean.parseBoolean(value))) {
          view.setTag(R.id.tapad_dirichlet_provider_attribution_slot_tag, Boolean.TRUE);
          mProviderAttributionSlots.register((ViewGroup) view);
        } else {
          view.setTag(R.id.tapad_dirichlet_provider_attribution_slot_tag, null);
          mProviderAttributionSlots.unregister(view);
        }
        break;
      case "interactionOwner":
        // Only the value core sets the tag; any other value removes it.
        view.setTag(
            R.id.tapad_dirichlet_core_action_tag,
            "core".equals(value) ? Boolean.TRUE : null);
        break;
      // Accepted and ignored here, so this key never reaches the type's manager; the exit guard
      // and debugDump keys below are swallowed the same way.
      case "appIconLayer":
        break;
      case "scaleType":
        info.scaleType = value;
        // Stored in ViewInfo and applied at once; only ImageViews react.
        applyScaleType(view, value);
        break;
      case "gradient":
        // Fewer than two comma parts leave any earlier gradient in place. Once a gradient is set,
        // updateBackground ignores backgroundColor.
        parseGradient(value, info);
        updateBackground(view, info);
        break;
      case "borderWidth":
        info.borderWidth = parseFiniteFloatOrDefault(value, 0);
        updateBackground(view, info);
        break;
      case "borderColor":
        info.borderColor = parseColor(value);
        updateBackground(view, info);
        break;
      case "rotation":
        view.setRotation(parseFiniteFloatOrDefault(value, 0));
        break;
      case "pivotX":
        // Pivots are given in dp and converted to px; rotation, alpha and scale are unitless.
        view.setPivotX(dp2px(parseFiniteFloatOrDefault(value, 0)));
        break;
      case "pivotY":
        view.setPivotY(dp2px(parseFiniteFloatOrDefault(value, 0)));
        break;
      case "alpha":
        // Bad input falls back to 1 for alpha and scale and to 0 for rotation and pivots.
        view.setAlpha(parseFiniteFloatOrDefault(value, 1));
        break;
      case "scale":
        float scale = parseFiniteFloatOrDefault(value, 1);
        view.setScaleX(scale);
        view.setScaleY(scale);
        break;
      case "scaleX":
        view.setScaleX(parseFiniteFloatOrDefault(value, 1));
        break;
      case "scaleY":
        view.setScaleY(parseFiniteFloatOrDefault(value, 1));
        break;
      // Sets one dimension in dp, creating WRAP_CONTENT FrameLayout params when the view has none;
      // a non-numeric value changes nothing.
      case "width":
      case "height":
        applySizeComponent(view, key, value);
        break;
      case "resize":
        applyResize(view, value);
        break;
      case "padding":
        applyPadding(view, value);
        break;
      case "relayout":
        applyRelayout(view, value);
        break;
      case "transition":
        applyTransitionStyle(view, value);
        break;
      case "transitionMotion":
        // Read by transitionInterpolator, so it affects only transition styles applied after it.
        view.setTag(R.id.tapad_dirichlet_transition_motion_tag, value);
        break;
      case "clipChildren":
        // One flag controls both child clipping and padding clipping.
        info.clipChildren = "true".equals(value) || "1".equals(value);
        if (view instanceof ViewGroup) {
          ((ViewGroup) view).setClipChildren(info.clipChildren);
          ((ViewGroup) view).setClipToPadding(info.clipChildren);
        }
        break;
      case "inputBarrier":
        info.inputBarrier = "1".equals(value) || Boolean.parseBoolean(value);
        // Views that already have a click listener are left alone; setOnClick with null reapplies
        // the barrier state later.
        if (!view.hasOnClickListeners()) {
          view.setClickable(info.inputBarrier);
          view.setFocusable(false);
          view.setImportantForAccessibility(info.inputBarrier
              ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
              : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        break;
      case "modalLayer":
        info.modalLayer = "1".equals(value) || Boolean.parseBoolean(value);
        break;
      case "debugKey":
        view.setTag(R.id.tapad_dirichlet_debug_key_tag, value);
        break;
      case "blurRadius":
        info.blurRadius = parseFiniteFloatOrDefault(value, 0);
        break;
      case "preloadImage":
        // Turning preload on starts a deferred load at once. Turning it off suspends the load only
        // if the view is not effectively visible now.
        info.preloadImage = "1".equals(value) || Boolean.parseBoolean(value);
        ImageBinding imageBinding = mImageBindings.get(handle);
        if (imageBinding != null) {
          imageBinding.preload = info.preloadImage;
          if (imageBinding.preload) {
            startImageIfEligible(handle);
          } else if (!isEffectivelyVisible(view)) {
            suspendImages(view);
          }
        }
        break;
      case "imageOnReady":
        // Also updates the live binding, so a token set after setImage still fires; a binding that
        // already dispatched ready does not fire again.
        info.imageOnReady = parseCallbackToken(value);
        ImageBinding readyBinding = mImageBindings.get(handle);
        if (readyBinding != null) {
          readyBinding.onReadyCallback = info.imageOnReady;
        }
        break;
      case "exitGuardSnapshot":
      case "exitGuardCallbackToken":
        break;
      case "animation":
        applyNamedAnimation(view, value);
        break;
      case "debugDump":
        break;
      // Handled here for every view type; views that are not web creatives ignore it.
      case "webCreativeMediaMuted":
        if (view instanceof DirichletCreativeView) {
          ((DirichletCreativeView) view).setWebMediaMuted(Boolean.parseBoolean(value));
        }
        break;
      case "webCreativePackageConfig":
        if (view instanceof DirichletCreativeView) {
          ((DirichletCreativeView) view).setPackageConfig(value);
        }
        break;
      default:
        // Lottie keys are tried before delegation. applyLottieStyle returns false for other keys,
        // which then go to the manager when the type is known.
        if (view instanceof DirichletLottieView
            && applyLottieStyle((DirichletLottieView) view, key, value)) {
          break;
        }
        if (type >= 0) {
          delegateSetStyle(view, type, key, value);
        }
        break;
    }
  }

  /** Forwards a style the renderer does not handle itself to the view type's manager. */
  private void delegateSetStyle(View view, int type, String key, String value) {
    // Each case checks the view's class as well as the type code, so a view whose class does not
    // match its type drops the style without error.
    switch (type) {
      case DirichletProtocol.ViewType.CONTAINER:
        if (view instanceof FrameLayout) {
          mContainerManager.setStyle((FrameLayout) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.TEXT:
        if (view instanceof TextView) {
          mTextManager.setStyle((TextView) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.IMAGE:
        if (view instanceof ImageView) {
          mImageManager.setStyle((ImageView) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.VIDEO:
        if (view instanceof FrameLayout) {
          mVideoManager.setStyle((FrameLayout) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.CANVAS:
        if (view instanceof CanvasView) {
          mCanvasManager.setStyle((CanvasView) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.LINEAR:
        if (view instanceof LinearLayout) {
          mLinearManager.setStyle((LinearLayout) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.WEB_VIEW:
        if (view instanceof MRAIDWebView) {
          applyPlayableWebViewStyle((MRAIDWebView) view, key, value);
        }
        break;
      case DirichletProtocol.ViewType.WEB_CREATIVE:
        if (view instanceof DirichletCreativeView) {
          if ("webCreativePackageConfig".equals(key)) {
            ((DirichletCreativeView) view).setPackageConfig(value);
          } else if ("webCreativeMediaMuted".equals(key)) {
            ((DirichletCreativeView) view).setWebMediaMuted(Boolean.parseBoolean(value));
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * A null runnable removes the listener and leaves the view clickable only when it is an input
   * barrier. A non-null one makes the view clickable, focusable and visible to accessibility.
   */
  @Override
  public void setOnClick(int handle, Runnable runnable) {
    View view = mViewHandles.get(handle);
    if (view == null) return;

    if (runnable == null) {
      // A null callback clears the click listener; only an input barrier keeps the view clickable.
      view.setOnClickListener(null);
      ViewInfo info = mViewInfos.get(handle);
      boolean inputBarrier = info != null && info.inputBarrier;
      view.setClickable(inputBarrier);
      view.setFocusable(false);
      view.setImportantForAccessibility(
          inputBarrier
              ? View.IMPORTANT_FOR_ACCESSIBILITY_NO
              : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    } else {
      view.setClickable(true);
      view.setFocusable(true);
      view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
      // Each call installs a new listener, so the previous runnable is dropped.
      view.setOnClickListener(v -> {
        if (runnable != null) {
          runnable.run();
        }
      });
    }
  }

  /**
   * The three-argument overload with passive mode, where the listener never consumes events.
   */
  @Override
  public void setOnTouch(int handle, com.tapsdk.tapad.internal.runtime.ViewRenderer.TouchCallback callback) {
    // Observe mode (0): events always pass through
    setOnTouch(handle, callback, DirichletProtocol.TouchMode.PASSIVE);
  }

  /**
   * Installs one touch listener per view, replacing any earlier one; null removes it. Each down,
   * move, up and cancel is reported with local and raw coordinates, pointer id and index, pointer
   * count and event time; other actions are not reported. In consuming mode every event is
   * consumed, and an up without movement beyond touch slop calls performClick itself.
   */
  @Override
  public void setOnTouch(int handle, com.tapsdk.tapad.internal.runtime.ViewRenderer.TouchCallback callback, int mode) {
    View view = mViewHandles.get(handle);
    if (view == null) return;

    if (callback == null) {
      view.setOnTouchListener(null);
      return;
    }

    // Mode 1 consumes touches
    final boolean consumeMode = (mode == DirichletProtocol.TouchMode.CONSUMING);
    // Touch slop in px from the view's configuration. Moving further than this on either axis
    // since the down marks the gesture as moved.
    final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    // One-element arrays hold state the lambda changes across events; each setOnTouch call gets
    // fresh arrays.
    final float[] downPosition = new float[]{0f, 0f};
    final boolean[] moved = new boolean[]{false};

    view.setOnTouchListener((v, event) -> {
      // Reported actions: 0 = down, 1 = move, 2 = up, 3 = cancel
      int action;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          action = DirichletProtocol.TouchAction.DOWN;
          downPosition[0] = event.getX();
          downPosition[1] = event.getY();
          moved[0] = false;
          break;
        case MotionEvent.ACTION_MOVE:
          action = DirichletProtocol.TouchAction.MOVE;
          if (Math.abs(event.getX() - downPosition[0]) > touchSlop
              || Math.abs(event.getY() - downPosition[1]) > touchSlop) {
            moved[0] = true;
          }
          break;
        case MotionEvent.ACTION_UP:
          action = DirichletProtocol.TouchAction.UP;
          break;
        case MotionEvent.ACTION_CANCEL:
          action = DirichletProtocol.TouchAction.CANCEL;
          break;
        default:
          action = -1; // skip other actions
      }

      if (callback != null && action >= 0) {
        // For a single pointer the action index is 0, so the reported pointer is the first one.
        int pointerIndex = event.getActionIndex();
        int pointerId = pointerIndex >= 0 && pointerIndex < event.getPointerCount()
            ? event.getPointerId(pointerIndex) : -1;
        callback.onTouch(action, event.getX(), event.getY(),
            event.getRawX(), event.getRawY(),
            pointerId, pointerIndex, event.getPointerCount(), event.getEventTime());
      }

      // Force-consume mode: return true to block parent/sibling responses
      if (consumeMode) {
        if (action == DirichletProtocol.TouchAction.UP) {
          // A tap without movement performs the click on UP.
          boolean isClick = !moved[0];
          moved[0] = false;
          if (isClick) {
            v.performClick();
          }
        }
        return true;
      }

      // Observe mode: let the event pass through
      return false;
    });
  }

  /**
   * Text views with a drawable-left tag go through the text manager so the drawable is laid out
   * with the new text; views that are not TextViews ignore setText.
   */
  @Override
  public void setText(int handle, String text) {
    View view = mViewHandles.get(handle);
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      // Check if this TextView has a drawableLeft set
      if (tv.getTag(R.id.tapad_dirichlet_drawable_left_tag) != null) {
        mTextManager.applyTextWithDrawable(tv, text);
      } else {
        tv.setText(text);
      }
    }
  }

  /**
   * Always clears the previous binding first, so a new or empty source cancels the old load. Blur
   * wins over rounding: the radius is rounded and clamped to 1..25, and at 25 the second blur
   * argument is 4 instead of 1. Corner rounding uses only the uniform radius. The ready callback
   * and preload flag are copied from ViewInfo now.
   */
  @Override
  public void setImage(int handle, String source) {
    View view = mViewHandles.get(handle);
    ViewInfo info = mViewInfos.get(handle);
    if (!(view instanceof ImageView)) return;

    ImageView imageView = (ImageView) view;
    clearImageBinding(handle, imageView, true);
    // An empty source leaves the view with no binding and just redraws it.
    if (source == null || source.isEmpty()) {
      imageView.invalidate();
      return;
    }
    try {
      MechanicalImageLoader.Options.Builder options = MechanicalImageLoader.Options.builder();
      if (info != null && info.blurRadius > 0) {
        // Examples: blurRadius 30.2 rounds to 30 and clamps to 25, giving blur(25, 4); blurRadius
        // 0.3 rounds to 0 and is raised to 1, giving blur(1, 1).
        int radius = Math.max(1, Math.min(25, Math.round(info.blurRadius)));
        options.blur(radius, radius >= 25 ? 4 : 1);
      } else if (info != null && info.cornerRadius > 0) {
        options.cornerRadiusPx(dp2px(info.cornerRadius));
      }
      ImageBinding binding = new ImageBinding(
          handle,
          imageView,
          source,
          options.build(),
          info == null ? -1 : info.imageOnReady,
          info != null && info.preloadImage);
      mImageBindings.put(handle, binding);
      // bind may start the load at once if the view is already effectively visible or marked
      // preload.
      binding.bind();
    } catch (Exception e) {
      // Image setup failed; the ImageView stays empty
    }
  }

  /**
   * GONE rather than INVISIBLE, so the view stops taking layout space. Action slots are notified,
   * and non-preloaded image loads under it are suspended.
   */
  @Override
  public void hideView(int handle) {
    View view = mViewHandles.get(handle);
    if (view != null) {
      view.setVisibility(View.GONE);
      mProviderActionSlots.onVisibilityChanged(view);
      suspendImages(view);
    }
  }

  /**
   * After the view is made visible, a modal-layer view is raised within its ancestors, and
   * deferred image loads in its subtree get a chance to start.
   */
  @Override
  public void showView(int handle) {
    View view = mViewHandles.get(handle);
    if (view != null) {
      view.setVisibility(View.VISIBLE);
      mProviderActionSlots.onVisibilityChanged(view);
      ViewInfo info = mViewInfos.get(handle);
      if (info != null && info.modalLayer) {
        raiseRendererModalBranch(view);
      }
      activateVisibleImages(view);
    }
  }

  /**
   * The layout width is the text's natural single-line width, capped at maxWidthDp (no cap when 0
   * or less). The text wraps within that width, and the result is the widest line and the bottom
   * of the last line, converted to dp. A natural 300 px width with a 100 dp cap at density 2 gives
   * a 200 px layout, so the text wraps.
   */
  @Override
  public float[] measureText(String text, float fontSizeSp, float maxWidthDp, boolean bold) {
    if (text == null || text.isEmpty()) return new float[]{0f, 0f};
    float textSizePx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, fontSizeSp, mContext.getResources().getDisplayMetrics());
    // The shared paint's density, size and typeface are set on every call, so no state from an
    // earlier call carries over.
    mMeasurePaint.density = mContext.getResources().getDisplayMetrics().density;
    mMeasurePaint.setTextSize(textSizePx);
    mMeasurePaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    int maxPx = maxWidthDp > 0 ? dp2px(maxWidthDp) : Integer.MAX_VALUE;
    int layoutWidth = Math.min((int) Math.ceil(Layout.getDesiredWidth(text, mMeasurePaint)), maxPx);
    // StaticLayout needs a positive width; this matters only when the desired width is 0.
    layoutWidth = Math.max(1, layoutWidth);
    // On API 28 and above, line spacing from fallback fonts is also used, so lines containing
    // fallback glyphs can measure taller.
    StaticLayout layout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? StaticLayout.Builder.obtain(text, 0, text.length(), mMeasurePaint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .setUseLineSpacingFromFallbacks(true)
            .build()
        : StaticLayout.Builder.obtain(text, 0, text.length(), mMeasurePaint, layoutWidth)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(0f, 1f)
            .setIncludePad(false)
            .build();
    float widthPx = 0f;
    for (int i = 0; i < layout.getLineCount(); i++) {
      widthPx = Math.max(widthPx, layout.getLineWidth(i));
    }
    // Height is the bottom of the last line; include-pad is off, so no extra font padding is
    // added.
    int heightPx = layout.getLineBottom(layout.getLineCount() - 1);
    return new float[]{widthPx / mDensity, heightPx / mDensity};
  }

  /**
   * Writes indices 0 to 6: width and height in px, visible width and height in px, visible share
   * of the view in percent, visible share of the screen in percent, and 1 or 0 for visible. Slots
   * are zeroed first, so an unknown handle reports zeros; a short or null array is left untouched.
   */
  @Override
  public void queryViewAll(int handle, float[] output) {
    if (output == null || output.length < DirichletProtocol.ViewQueryProp.COUNT) {
      return;
    }
    for (int i = 0; i < DirichletProtocol.ViewQueryProp.COUNT; i++) {
      output[i] = 0f;
    }
    View view = mViewHandles.get(handle);
    if (view == null) {
      return;
    }

    int width = view.getWidth();
    int height = view.getHeight();

    Rect visibleRect = new Rect();
    // Counts as visible only if the view and all its ancestors are shown, its size is nonzero, and
    // part of it is on screen.
    boolean rectVisible = view.isShown()
        && view.getVisibility() == View.VISIBLE
        && width > 0
        && height > 0
        && view.getGlobalVisibleRect(visibleRect);

    Rect viewportRect = new Rect();
    int viewportWidth = 0;
    int viewportHeight = 0;
    // Screen size comes from the default display. If the service or display is missing, or reading
    // it fails, resource metrics are used below.
    try {
      WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
      if (windowManager != null && windowManager.getDefaultDisplay() != null) {
        Display display = windowManager.getDefaultDisplay();
        display.getRectSize(viewportRect);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        viewportWidth = metrics.widthPixels;
        viewportHeight = metrics.heightPixels;
      }
    } catch (Exception ignored) {
    }

    // The visible rect is clipped to the display rect; no overlap turns visibility off.
    if (rectVisible && !viewportRect.isEmpty()) {
      rectVisible = visibleRect.intersect(viewportRect);
    }

    int visibleWidth = rectVisible ? Math.max(0, visibleRect.width()) : 0;
    int visibleHeight = rectVisible ? Math.max(0, visibleRect.height()) : 0;
    float visibleArea = (float) visibleWidth * visibleHeight;
    float viewArea = width > 0 && height > 0 ? (float) width * height : 0f;
    if (viewportWidth <= 0 || viewportHeight <= 0) {
      DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
      viewportWidth = metrics.widthPixels;
      viewportHeight = metrics.heightPixels;
    }
    float screenArea = viewportWidth > 0 && viewportHeight > 0
        ? (float) viewportWidth * viewportHeight
        : 0f;

    output[0] = width;
    output[1] = height;
    output[2] = visibleWidth;
    output[3] = visibleHeight;
    // A 200x100 view with a 200x50 visible part reports 50 percent. On a 1000x2000 screen that is
    // 10,000 * 100 / 2,000,000 = 0.5 percent of the screen.
    output[4] = viewArea > 0 ? visibleArea * 100.0f / viewArea : 0f;
    output[5] = screenArea > 0 ? visibleArea * 100.0f / screenArea : 0f;
    output[6] = rectVisible ? 1f : 0f;
  }

  /**
   * Runs the full query and returns one entry; an out-of-range id returns 0.
   */
  @Override
  public float queryView(int handle, int paramId) {
    if (paramId < 0 || paramId >= DirichletProtocol.ViewQueryProp.COUNT) {
      return 0f;
    }
    float[] output = new float[DirichletProtocol.ViewQueryProp.COUNT];
    queryViewAll(handle, output);
    return output[paramId];
  }

  /**
   * Finds the view by id, then scans the handle table for it, so the cost grows with the number of
   * handles; -1 when not found.
   */
  @Override
  public int getViewByID(String viewID) {
    View view = mViewIds.get(viewID);
    if (view != null) {
      // Reverse lookup: view → handle
      for (int i = 0; i < mViewHandles.size(); i++) {
        if (mViewHandles.valueAt(i) == view) {
          return mViewHandles.keyAt(i);
        }
      }
    }
    return -1;
  }

  /**
   * Moves content into a new Dialog keyed by the content handle, replacing any earlier popup for
   * that content without a callback. With xDp10 below 0 the window fills the screen. Otherwise
   * touches outside pass to windows behind, and a task posted to the anchor sizes the window to
   * the measured content. The window is centered horizontally on the offset, clamped within the
   * anchor's width, with its bottom at the vertical offset below the anchor's top.
   */
  @Override
  public void popupShow(int anchor, int content, int dismissCb, int xDp10, int yDp10) {
    View anchorView = mViewHandles.get(anchor);
    View contentView = mViewHandles.get(content);
    if (anchorView == null || contentView == null) return;

    releasePopupDialogForContent(content);

    // Remove contentView from any previous parent to prevent IllegalStateException
    if (contentView.getParent() instanceof ViewGroup) {
      ((ViewGroup) contentView.getParent()).removeView(contentView);
    }

    // Read intended dimensions from the LayoutParams set by the declarative layout
    ViewGroup.LayoutParams rustLp = contentView.getLayoutParams();
    // Only positive pixel sizes from the existing layout params are kept; MATCH_PARENT,
    // WRAP_CONTENT or missing params become WRAP_CONTENT.
    int desiredWidth = (rustLp != null && rustLp.width > 0) ? rustLp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
    int desiredHeight = (rustLp != null && rustLp.height > 0) ? rustLp.height : ViewGroup.LayoutParams.WRAP_CONTENT;

    // Create full-screen Dialog
    Dialog dialog = new Dialog(mContext, R.style.tapad_dirichlet_full_screen_dialog);
    // Attach contentView with pre-computed dimensions (don't modify LayoutParams)
    dialog.setContentView(contentView, new ViewGroup.LayoutParams(desiredWidth, desiredHeight));
    dialog.setCanceledOnTouchOutside(false);
    // Back press can cancel only when a dismiss callback exists; outside touches never dismiss.
    dialog.setCancelable(dismissCb >= 0);

    DialogInfo info = new DialogInfo(dialog, content, dismissCb);
    mPopups.put(content, info);

    // Skips dialogs that no longer own the content slot. A user dismissal reports to the runtime,
    // and a programmatic one does not; the entry is removed either way.
    dialog.setOnDismissListener(d -> {
      if (mPopups.get(info.content) != info) {
        return;
      }
      if (!info.programmaticDismiss && info.dismissCb >= 0) {
        DirichletRuntime.getInstance().triggerCallback(info.dismissCb, "{}");
      }
      mPopups.remove(info.content);
    });

    Window window = dialog.getWindow();
    // With no window, the popup stays registered but is never shown.
    if (window == null) return;

    configureDialogWindow(window);

    if (xDp10 < 0) {
      // xDp10 < 0: full-screen window, ignoring yDp10 and the anchorView position
      window.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT);
      // Insets and full-screen layout are applied again after show as well as before it. A failed
      // show drops the registration so later calls do not find a popup that never appeared.
      try {
        dialog.show();
        consumeDialogInsets(window);
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      } catch (Exception e) {
        // Dialog.show() failed
        mPopups.remove(content);
      }
      return;
    }

    // xDp10 >= 0: position relative to anchor
    // Enable touch pass-through for area outside contentView
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

    // Measure contentView to find its actual size
    anchorView.post(() -> {
      // The popup may have been replaced, dismissed or released before this task runs.
      if (mPopups.get(content) != info) {
        // Each measure spec is exact when a positive size is known, otherwise unspecified, so the
        // content takes its natural size.
        return;
      }
      // Inherit intended dimensions to MeasureSpec
      int widthSpec = desiredWidth > 0
          ? View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY)
          : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightSpec = desiredHeight > 0
          ? View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY)
          : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      contentView.measure(widthSpec, heightSpec);
      int contentWidth = contentView.getMeasuredWidth();
      int contentHeight = contentView.getMeasuredHeight();

      int anchorWidth = anchorView.getWidth();
      int[] anchorLocation = new int[2];
      anchorView.getLocationOnScreen(anchorLocation);

      float scale = anchorView.getResources().getDisplayMetrics().density;
      // Horizontal offset is measured from the anchor's left edge.
      int fromLeft = (int) (xDp10 / 10f * scale);
      // At density 2, xDp10 = 500 is 50 dp, or 100 px from the anchor's left. With content 80 px
      // wide, x = 100 - 40 = 60, clamped to 0..(anchorWidth - 80), then shifted by the anchor's
      // screen x.
      int calculatedX = fromLeft - contentWidth / 2;

      // Clamp within anchorView horizontal bounds
      calculatedX = Math.max(0, Math.min(calculatedX, anchorWidth - contentWidth));

      // At density 2, yDp10 = 100 adds 20 px to the anchor's screen top, and subtracting the
      // content height puts the popup's bottom edge there.
      int calculatedY = anchorLocation[1] + (int) (yDp10 / 10f * scale) - contentHeight;

      // Place at calculated position using TOP/LEFT gravity
      window.setGravity(Gravity.TOP | Gravity.LEFT);
      WindowManager.LayoutParams lp = window.getAttributes();
      lp.x = anchorLocation[0] + calculatedX;
      lp.y = calculatedY;
      lp.width = contentWidth;
      lp.height = contentHeight;
      window.setAttributes(lp);

      try {
        dialog.show();
      } catch (Exception e) {
        mPopups.remove(content);
      }
    });
  }

  /**
   * Sets the programmatic flag so the dismiss listener skips the runtime callback and only removes
   * the entry. A popup that is not showing stays registered.
   */
  @Override
  public void popupDismiss(int content) {
    DialogInfo info = mPopups.get(content);
    if (info != null && info.dialog.isShowing()) {
      info.programmaticDismiss = true;
      info.dialog.dismiss();
    }
  }

  /**
   * Ids of 0 or less are ignored. A reused id first destroys the earlier overlay and its window
   * without a callback. Nothing is shown until overlayShow.
   */
  @Override
  public void overlayCreate(int overlayId, String configJson, int dismissCb) {
    if (overlayId <= 0) {
      return;
    }
    OverlayInfo existing = mOverlays.get(overlayId);
    if (existing != null) {
      overlayDestroy(overlayId);
    }
    OverlayConfig config = OverlayConfig.parse(configJson);
    mOverlays.put(overlayId, new OverlayInfo(overlayId, config, dismissCb));
  }

  /**
   * Shows content in a fresh Dialog for a created overlay, first releasing any window it already
   * had without a callback. Outside touch and back cancel follow the config. Positioned overlays
   * are placed by showPositionedOverlay; the rest are laid out by presentation and shown now.
   */
  @Override
  public void overlayShow(int overlayId, int anchor, int content) {
    OverlayInfo info = mOverlays.get(overlayId);
    if (info == null) {
      return;
    }
    View contentView = mViewHandles.get(content);
    if (contentView == null) {
      return;
    }

    releaseOverlayDialogWindow(info);

    if (contentView.getParent() instanceof ViewGroup) {
      ((ViewGroup) contentView.getParent()).removeView(contentView);
    }

    ViewGroup.LayoutParams rustLp = contentView.getLayoutParams();
    int desiredWidth = (rustLp != null && rustLp.width > 0) ? rustLp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
    int desiredHeight = (rustLp != null && rustLp.height > 0) ? rustLp.height : ViewGroup.LayoutParams.WRAP_CONTENT;

    Dialog dialog = new Dialog(mContext, R.style.tapad_dirichlet_full_screen_dialog);
    info.dialog = dialog;
    info.content = content;
    // Reset on each show so an earlier programmatic dismissal does not silence this window.
    info.programmaticDismiss = false;
    info.dismissReason = 1;
    dialog.setContentView(contentView, new ViewGroup.LayoutParams(desiredWidth, desiredHeight));
    dialog.setCanceledOnTouchOutside(info.config.outsideCancelable);
    dialog.setCancelable(info.config.backCancelable);
    dialog.setOnCancelListener(d -> {
      // The reason depends only on the config: when outside touches may cancel, every cancel, back
      // press included, reports 2.
      info.dismissReason = info.config.outsideCancelable ? 2 : 1;
    });
    dialog.setOnDismissListener(d -> {
      // Ignores dismissals of a window the overlay has already replaced. A user dismissal reports
      // its reason, and the overlay is unregistered only if the id still maps to this info.
      if (info.dialog != dialog) {
        return;
      }
      if (!info.programmaticDismiss && info.dismissCb >= 0) {
        DirichletRuntime.getInstance().triggerOverlayDismiss(
            info.dismissCb,
            info.overlayId,
            info.dismissReason);
      }
      info.dialog = null;
      info.content = -1;
      OverlayInfo current = mOverlays.get(info.overlayId);
      if (current == info) {
        mOverlays.remove(info.overlayId);
      }
    });

    Window window = dialog.getWindow();
    if (window == null) {
      return;
    }
    if ("positioned".equals(info.config.presentation)) {
      showPositionedOverlay(info, anchor, contentView, desiredWidth, desiredHeight, window);
      return;
    }
    applyOverlayWindow(window, info.config, anchor, desiredWidth, desiredHeight);
    try {
      dialog.show();
      consumeDialogInsets(window);
      // Fullscreen layout is applied again after show.
      if ("fullscreen".equals(info.config.presentation)) {
        window.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
      }
    } catch (Throwable e) {
      // A failed show unregisters the overlay.
      mOverlays.remove(overlayId);
    }
  }

  /**
   * Reports the given reason to the runtime directly, even if no window is showing. The window is
   * then dismissed with the programmatic flag set, so the listener does not report again, and the
   * overlay is unregistered.
   */
  @Override
  public void overlayDismiss(int overlayId, int reason) {
    OverlayInfo info = mOverlays.get(overlayId);
    if (info == null) {
      return;
    }
    info.programmaticDismiss = true;
    info.dismissReason = reason;
    if (info.dismissCb >= 0) {
      DirichletRuntime.getInstance().triggerOverlayDismiss(info.dismissCb, overlayId, reason);
    }
    if (info.dialog != null && info.dialog.isShowing()) {
      info.dialog.dismiss();
    }
    mOverlays.remove(overlayId);
  }

  /**
   * Reparses the config and reapplies window attributes to a live window. No anchor and
   * WRAP_CONTENT sizes are passed, so an anchored overlay moves to the screen origin and a
   * centered one wraps its content.
   */
  @Override
  public void overlayUpdate(int overlayId, String configJson) {
    OverlayInfo info = mOverlays.get(overlayId);
    if (info == null) {
      return;
    }
    info.config = OverlayConfig.parse(configJson);
    if (info.dialog != null && info.dialog.getWindow() != null) {
      applyOverlayWindow(
          info.dialog.getWindow(),
          info.config,
          -1,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
  }

  /**
   * Silent removal: no runtime callback; the window is dismissed if showing, and the id is
   * unregistered.
   */
  @Override
  public void overlayDestroy(int overlayId) {
    OverlayInfo info = mOverlays.get(overlayId);
    if (info == null) {
      return;
    }
    info.programmaticDismiss = true;
    if (info.dialog != null && info.dialog.isShowing()) {
      info.dialog.dismiss();
    }
    mOverlays.remove(overlayId);
  }

  /**
   * Walks backwards because each call removes an entry from mOverlays.
   */
  @Override
  public void overlayDestroyAll() {
    for (int i = mOverlays.size() - 1; i >= 0; i--) {
      overlayDestroy(mOverlays.keyAt(i));
    }
  }

  public boolean hasOverlayForTesting(int overlayId) {
    return mOverlays.get(overlayId) != null;
  }

  public Dialog overlayDialogForTesting(int overlayId) {
    OverlayInfo info = mOverlays.get(overlayId);
    if (info != null) {
      return info.dialog;
    }
    return null;
  }

  /**
   * Brings the view to the front of its parent, then each ancestor to the front of its own parent,
   * stopping below the renderer root, so a modal layer draws above its siblings at every level.
   * Views outside the root are left alone.
   */
  private void raiseRendererModalBranch(View view) {
    if (!isDescendantOrSame(view, mRootView)) {
      return;
    }
    View child = view;
    ViewParent parentValue = child.getParent();
    while (parentValue instanceof ViewGroup && parentValue != mRootView) {
      ViewGroup parent = (ViewGroup) parentValue;
      parent.bringChildToFront(child);
      parent.requestLayout();
      parent.invalidate();
      child = parent;
      parentValue = parent.getParent();
    }
  }

  /**
   * centered gives a centered window of content size. anchored puts the top-left at the anchor's
   * screen location, or the origin when the anchor is missing. Any other presentation, fullscreen
   * included, fills the screen from the top-left.
   */
  private void applyOverlayWindow(
      Window window,
      OverlayConfig config,
      int anchor,
      int contentWidth,
      int contentHeight) {
    applyOverlayWindowBase(window, config);
    if ("centered".equals(config.presentation)) {
      window.setGravity(Gravity.CENTER);
      window.setLayout(contentWidth, contentHeight);
      return;
    }
    if ("anchored".equals(config.presentation)) {
      View anchorView = mViewHandles.get(anchor);
      int[] loc = new int[]{0, 0};
      if (anchorView != null) {
        anchorView.getLocationOnScreen(loc);
      }
      WindowManager.LayoutParams lp = window.getAttributes();
      lp.gravity = Gravity.TOP | Gravity.LEFT;
      lp.x = loc[0];
      lp.y = loc[1];
      lp.width = contentWidth;
      lp.height = contentHeight;
      window.setAttributes(lp);
      return;
    }
    window.setGravity(Gravity.TOP | Gravity.LEFT);
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  // Places a `positioned` overlay at the coordinates given in its config, relative to the
  // anchor view or to the screen.
  private void showPositionedOverlay(
      final OverlayInfo info,
      int anchor,
      final View contentView,
      final int desiredWidth,
      final int desiredHeight,
      final Window window) {
    final View anchorView = mViewHandles.get(anchor);
    if (anchorView == null) {
      return;
    }
    // Base attributes apply at once; size and position wait for a task posted to the anchor, which
    // reads its screen location when it runs. A missing anchor means the window is never shown.
    applyOverlayWindowBase(window, info.config);
    anchorView.post(() -> {
      // The overlay may have been destroyed or recreated before the task runs.
      if (mOverlays.get(info.overlayId) != info) {
        return;
      }
      int widthSpec = desiredWidth > 0
          ? View.MeasureSpec.makeMeasureSpec(desiredWidth, View.MeasureSpec.EXACTLY)
          : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightSpec = desiredHeight > 0
          ? View.MeasureSpec.makeMeasureSpec(desiredHeight, View.MeasureSpec.EXACTLY)
          : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      contentView.measure(widthSpec, heightSpec);
      int width = contentView.getMeasuredWidth();
      int height = contentView.getMeasuredHeight();
      int[] loc = new int[]{0, 0};
      anchorView.getLocationOnScreen(loc);
      // At density 3 in anchor_local space, xDp10 = 200 gives 60 px. With content 90 px wide on a
      // 300 px anchor at screen x 40, x = 40 + clamp(60 - 45, 0, 210) = 55. In screen space no
      // clamp applies and the anchor's location is ignored.
      int offsetX = (int) (info.config.xDp10 / 10f * mDensity);
      int offsetY = (int) (info.config.yDp10 / 10f * mDensity);

      int x;
      int y;
      if ("screen".equals(info.config.coordinateSpace)) {
        x = offsetX - width / 2;
        y = offsetY - height;
      } else {
        int anchorWidth = anchorView.getWidth();
        x = loc[0] + Math.max(0, Math.min(offsetX - width / 2, anchorWidth - width));
        y = loc[1] + offsetY - height;
      }
      // Below placement moves the window down by its own height, so its top edge, not its bottom,
      // sits at the offset point.
      if ("below_touch_center".equals(info.config.placement)) {
        y += height;
      }

      window.setGravity(Gravity.TOP | Gravity.LEFT);
      WindowManager.LayoutParams lp = window.getAttributes();
      lp.gravity = Gravity.TOP | Gravity.LEFT;
      lp.x = x;
      lp.y = y;
      lp.width = width;
      lp.height = height;
      window.setAttributes(lp);
      try {
        info.dialog.show();
      } catch (Throwable e) {
        mOverlays.remove(info.overlayId);
      }
    });
  }

  /**
   * Dim is clamped to 0..1, and dimming is enabled only for a positive value. Background blur
   * applies only on API 31 and above. A non-modal or touch-through config lets outside touches
   * reach windows behind, and touch-through also makes the window itself untouchable. systemBars
   * show clears the system UI flags.
   */
  private void applyOverlayWindowBase(Window window, OverlayConfig config) {
    configureDialogWindow(window);
    window.setBackgroundDrawable(new ColorDrawable(config.windowBackgroundColor));
    WindowManager.LayoutParams attrs = window.getAttributes();
    attrs.dimAmount = Math.max(0.0f, Math.min(1.0f, config.dimAmount));
    window.setAttributes(attrs);
    if (config.dimAmount > 0.0f) {
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      window.setBackgroundBlurRadius(config.backgroundBlurRadius);
    }
    if (!config.modal || config.touchThrough) {
      window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      if (config.touchThrough) {
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
      }
    } else {
      window.clearFlags(
          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
              | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }
    if ("show".equals(config.systemBars)) {
      window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
  }

  /**
   * Return whether any active popup, overlay or the renderer root currently owns window focus.
   */
  public boolean hasActiveWindowFocus() {
    for (int i = 0; i < mPopups.size(); i++) {
      DialogInfo info = mPopups.valueAt(i);
      if (info != null && hasDialogWindowFocus(info.dialog)) {
        return true;
      }
    }
    for (int i = 0; i < mOverlays.size(); i++) {
      OverlayInfo info = mOverlays.valueAt(i);
      if (info != null && hasDialogWindowFocus(info.dialog)) {
        return true;
      }
    }
    return hasViewWindowFocus(mRootView);
  }

  /**
   * A dialog counts only while it is showing and its decor view holds window focus.
   */
  private static boolean hasDialogWindowFocus(Dialog dialog) {
    if (dialog == null || !dialog.isShowing()) {
      return false;
    }
    Window window = dialog.getWindow();
    return window != null && hasViewWindowFocus(window.getDecorView());
  }

  private static boolean hasViewWindowFocus(View rootView) {
    if (rootView == null) {
      return false;
    }
    if (rootView.hasWindowFocus()) {
      return true;
    }
    // Also accept focus held by the view's root view.
    View hierarchyRoot = rootView.getRootView();
    return hierarchyRoot != null && hierarchyRoot != rootView && hierarchyRoot.hasWindowFocus();
  }

  /**
   * Releases the native view from whichever container holds this native handle, without running
   * its unmount hook.
   */
  @Override
  public void detachVideoView(int nativeHandle) {
    int containerHandle = findMountedNativeContainer(nativeHandle);
    if (containerHandle >= 0) {
      releaseMountedNativeView(containerHandle, false);
    }
  }

  /**
   * Puts a native view at index 0 of a container, behind its other children, and records it.
   * Re-attaching the same native handle to the same container only refreshes listeners, params,
   * clickability and the hook. Otherwise the native handle is released from its old container
   * without a hook, and this container's previous mount is released with its hook.
   * restoreClickable makes the container non-clickable until release.
   */
  @Override
  public boolean attachVideoView(
      int containerHandle,
      int nativeHandle,
      View nativeView,
      ViewGroup.LayoutParams params,
      View.OnTouchListener touchListener,
      View.OnClickListener clickListener,
      boolean restoreClickable,
      Runnable onUnmount) {
    View container = mViewHandles.get(containerHandle);
    if (!(container instanceof ViewGroup) || nativeView == null) {
      return false;
    }
    // Default params fill the container and center the view.
    ViewGroup.LayoutParams finalParams = params != null
        ? params
        : new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);

    int owner = findMountedNativeContainer(nativeHandle);
    if (owner == containerHandle) {
      MountedNativeView mounted = mMountedNativeViews.get(containerHandle);
      nativeView.setOnTouchListener(touchListener);
      nativeView.setOnClickListener(clickListener);
      nativeView.setClickable(restoreClickable);
      if (nativeView.getParent() != container) {
        if (nativeView.getParent() instanceof ViewGroup) {
          ((ViewGroup) nativeView.getParent()).removeView(nativeView);
        }
        ((ViewGroup) container).addView(nativeView, 0, finalParams);
      } else {
        nativeView.setLayoutParams(finalParams);
      }
      if (mounted != null) {
        mounted.view = nativeView;
        mounted.onUnmount = onUnmount;
        mounted.restoreClickable = restoreClickable;
        if (restoreClickable) {
          container.setClickable(false);
        } else {
          // containerWasClickable was saved at the first mount, so switching restoreClickable off
          // restores that original state.
          container.setClickable(mounted.containerWasClickable);
        }
      }
      return true;
    }
    if (owner >= 0) {
      releaseMountedNativeView(owner, false);
    }
    releaseMountedNativeView(containerHandle, true);

    if (nativeView.getParent() instanceof ViewGroup) {
      ((ViewGroup) nativeView.getParent()).removeView(nativeView);
    }
    nativeView.setOnTouchListener(touchListener);
    nativeView.setOnClickListener(clickListener);
    nativeView.setClickable(restoreClickable);
    ((ViewGroup) container).addView(nativeView, 0, finalParams);

    MountedNativeView mounted = new MountedNativeView();
    mounted.nativeHandle = nativeHandle;
    mounted.view = nativeView;
    mounted.onUnmount = onUnmount;
    mounted.restoreClickable = restoreClickable;
    mounted.containerWasClickable = container.isClickable();
    mMountedNativeViews.put(containerHandle, mounted);
    if (restoreClickable) {
      container.setClickable(false);
    }
    return true;
  }

  /**
   * Linear scan; attachVideoView releases a native handle's old container before mounting it
   * elsewhere, so the first match is the only one.
   */
  private int findMountedNativeContainer(int nativeHandle) {
    for (int i = 0; i < mMountedNativeViews.size(); i++) {
      MountedNativeView mounted = mMountedNativeViews.valueAt(i);
      if (mounted != null && mounted.nativeHandle == nativeHandle) {
        return mMountedNativeViews.keyAt(i);
      }
    }
    return -1;
  }

  /**
   * The record is removed before the hook runs, so a hook that calls back into the renderer does
   * not find the old mount. Listeners are cleared and the view detached, and the container's
   * clickable state is restored only if this mount changed it.
   */
  private void releaseMountedNativeView(int containerHandle, boolean notifyUnmount) {
    MountedNativeView mounted = mMountedNativeViews.get(containerHandle);
    if (mounted == null) {
      return;
    }
    mMountedNativeViews.remove(containerHandle);

    if (notifyUnmount && mounted.onUnmount != null) {
      mounted.onUnmount.run();
    }
    if (mounted.view != null) {
      mounted.view.setOnClickListener(null);
      mounted.view.setOnTouchListener(null);
      if (mounted.view.getParent() instanceof ViewGroup) {
        ((ViewGroup) mounted.view.getParent()).removeView(mounted.view);
      }
    }
    View container = mViewHandles.get(containerHandle);
    if (container != null && mounted.restoreClickable) {
      container.setClickable(mounted.containerWasClickable);
    }
  }

  /**
   * Keys are copied first because each release removes an entry from the table.
   */
  private void releaseAllMountedNativeViews(boolean invokeUnmount) {
    int size = mMountedNativeViews.size();
    int[] handles = new int[size];
    for (int i = 0; i < mMountedNativeViews.size(); i++) {
      handles[i] = mMountedNativeViews.keyAt(i);
    }
    for (int i = 0; i < size; i++) {
      releaseMountedNativeView(handles[i], invokeUnmount);
    }
  }

  /**
   * Releases the root's own mount, then every mount whose container lies under rootView;
   * candidates are collected before releasing because releasing removes table entries.
   */
  private void releaseMountedNativeViewsUnder(
      int rootHandle,
      View rootView,
      boolean invokeUnmount) {
    releaseMountedNativeView(rootHandle, invokeUnmount);
    if (rootView == null) {
      return;
    }
    int[] handles = new int[mMountedNativeViews.size()];
    int count = 0;
    for (int i = 0; i < mMountedNativeViews.size(); i++) {
      int candidateHandle = mMountedNativeViews.keyAt(i);
      View candidate = mViewHandles.get(candidateHandle);
      if (candidate != null && isDescendantOrSame(candidate, rootView)) {
        handles[count++] = candidateHandle;
      }
    }
    for (int i = 0; i < count; i++) {
      releaseMountedNativeView(handles[i], invokeUnmount);
    }
  }

  /**
   * Dismisses, without callback, any popup or overlay window whose content is this handle.
   * Overlays stay registered with no window, so overlayShow can show them again.
   */
  private void releaseDialogWindowsForDestroyedContent(int contentHandle) {
    releasePopupDialogForContent(contentHandle);
    for (int i = 0; i < mOverlays.size(); i++) {
      OverlayInfo overlay = mOverlays.valueAt(i);
      if (overlay != null && overlay.content == contentHandle) {
        releaseOverlayDialogWindow(overlay);
      }
    }
  }

  /**
   * The listeners are removed before dismissing, so no runtime callback fires, and the entry is
   * removed here instead.
   */
  private void releasePopupDialogForContent(int contentHandle) {
    DialogInfo popup = mPopups.get(contentHandle);
    if (popup == null) {
      return;
    }
    popup.programmaticDismiss = true;
    dismissDialogWithoutCallback(popup.dialog);
    mPopups.remove(contentHandle);
  }

  /**
   * Drops the overlay's window silently while keeping its registration and config.
   */
  private static void releaseOverlayDialogWindow(OverlayInfo overlay) {
    if (overlay == null) {
      return;
    }
    overlay.programmaticDismiss = true;
    dismissDialogWithoutCallback(overlay.dialog);
    overlay.dialog = null;
    overlay.content = -1;
  }

  /**
   * Clearing both listeners first means dismiss triggers none of the renderer's callbacks.
   */
  private static void dismissDialogWithoutCallback(Dialog dialog) {
    if (dialog == null) {
      return;
    }
    dialog.setOnCancelListener(null);
    dialog.setOnDismissListener(null);
    if (dialog.isShowing()) {
      dialog.dismiss();
    }
  }

  /**
   * Makes the dialog window full screen and lets it extend into display cutouts: always on API 30
   * and above, short edges on API 28 and 29. It then runs the shared system bar setup; insets are
   * consumed both before and after that setup.
   */
  private static void configureDialogWindow(Window window) {
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    consumeDialogInsets(window);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attrs = window.getAttributes();
      attrs.layoutInDisplayCutoutMode = android.os.Build.VERSION.SDK_INT
          >= Build.VERSION_CODES.R
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      window.setAttributes(attrs);
    }
    SystemBarUtils.setupFullscreenDialog(window);
    consumeDialogInsets(window);
  }

  /**
   * Besides clearing padding now, installs an insets listener that clears it on every later pass
   * and reports the insets as consumed: fully on API 30 and above, with system window insets
   * zeroed below that. requestApplyInsets then makes the listener run.
   */
  private static void consumeDialogInsets(Window window) {
    View decor = window.getDecorView();
    if (decor == null) {
      return;
    }
    // Drop decor and content padding and consume all insets so content draws edge to edge.
    decor.setFitsSystemWindows(false);
    decor.setPadding(0, 0, 0, 0);
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      window.setDecorFitsSystemWindows(false);
    }
    decor.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(0, 0, 0, 0);
      View content = view.findViewById(android.R.id.content);
      if (content != null) {
        content.setFitsSystemWindows(false);
        content.setPadding(0, 0, 0, 0);
      }
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return WindowInsets.CONSUMED;
      }
      return insets.replaceSystemWindowInsets(0, 0, 0, 0);
    });
    decor.requestApplyInsets();
    View content = decor.findViewById(android.R.id.content);
    if (content != null) {
      content.setFitsSystemWindows(false);
      content.setPadding(0, 0, 0, 0);
    }
  }

  // ── Drawable / Gradient ──────────────────────────────────────────

  private void parseGradient(String value, ViewInfo info) {
    // Reads "start,end[,direction]"; "#FF0000,#0000FF,lr" gives a left-to-right red-to-blue
    // gradient. An unknown direction becomes top-to-bottom, and with only two parts the earlier
    // orientation is kept. Invalid colors become transparent.
    String[] parts = value.split(",");
    if (parts.length >= 2) {
      info.gradientColors = new int[]{
          parseColor(parts[0].trim()),
          parseColor(parts[1].trim())
      };
      if (parts.length >= 3) {
        String orientationPart = parts[2].trim();
        switch (orientationPart) {
          case "tb":
          case "vertical":
            info.gradientOrientation = 0;
            break;
          case "lr":
          case "horizontal":
            info.gradientOrientation = 1;
            break;
          case "bl_tr":
            info.gradientOrientation = 2;
            break;
          default:
            info.gradientOrientation = 0;
        }
      }
    }
  }

  /**
   * Any id other than 1 or 2 maps to top-to-bottom.
   */
  private GradientDrawable.Orientation gradientOrientation(int id) {
    switch (id) {
      case 1:
        return GradientDrawable.Orientation.LEFT_RIGHT;
      case 2:
        return GradientDrawable.Orientation.BL_TR;
      default:
        return GradientDrawable.Orientation.TOP_BOTTOM;
    }
  }

  /**
   * Rejects NaN and infinity as well as unparsable text, so "NaN" or "1e99", which overflows a
   * float, returns the fallback.
   */
  private static float parseFiniteFloatOrDefault(String value, float fallback) {
    if (value == null || value.isEmpty()) {
      return fallback;
    }
    try {
      float parsed = Float.parseFloat(value);
      return Float.isNaN(parsed) || Float.isInfinite(parsed) ? fallback : parsed;
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

  /**
   * Rebuilds the whole background from ViewInfo each time, so changing one property keeps the
   * others. A gradient overrides the solid color, and individual corners override the uniform
   * radius. When the radius resolves to one positive value, the view clips to a round-rect outline
   * of it. The border is drawn only when both width and color are nonzero.
   */
  private void updateBackground(View view, ViewInfo info) {
    GradientDrawable drawable = new GradientDrawable();

    // Background color or gradient
    if (info.gradientColors != null && info.gradientColors.length >= 2) {
      drawable.setColors(info.gradientColors);
      drawable.setOrientation(gradientOrientation(info.gradientOrientation));
    } else {
      drawable.setColor(info.backgroundColor);
    }

    // Corners: per-corner takes precedence over uniform
    float uniformRadius = 0;
    boolean uniformCorners = true;
    if (info.hasIndividualCorners()) {
      float tl = info.cornerRadiusTopLeft >= 0 ? dp2px(info.cornerRadiusTopLeft) : 0;
      float tr = info.cornerRadiusTopRight >= 0 ? dp2px(info.cornerRadiusTopRight) : 0;
      float br = info.cornerRadiusBottomRight >= 0 ? dp2px(info.cornerRadiusBottomRight) : 0;
      float bl = info.cornerRadiusBottomLeft >= 0 ? dp2px(info.cornerRadiusBottomLeft) : 0;
      drawable.setCornerRadii(new float[]{tl, tl, tr, tr, br, br, bl, bl});
      // Corners 8,8,8,8 dp give a clipped round outline; 8,8,0,0 set unequal radii, so clipping is
      // turned off below.
      uniformCorners = tl == tr && tr == br && br == bl;
      uniformRadius = uniformCorners ? tl : 0; // round-rect outline only if all corners are equal
    } else if (info.cornerRadius > 0) {
      uniformRadius = dp2px(info.cornerRadius);
      drawable.setCornerRadius(uniformRadius);
    }

    // Apply View outline for precise corner clipping.
    if (uniformRadius > 0) {
      view.setClipToOutline(true);
      final float finalRadius = uniformRadius;
      view.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View v, Outline outline) {
          outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), finalRadius);
        }
      });
    } else if (!uniformCorners) {
      // With unequal corners the outline follows the background and nothing is clipped. When no
      // radius is set at all, neither branch runs and earlier outline settings stay.
      view.setClipToOutline(false);
      view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    }

    // Border
    if (info.borderWidth > 0 && info.borderColor != 0) {
      drawable.setStroke(dp2px(info.borderWidth), info.borderColor);
    }

    view.setBackground(drawable);
  }

  /**
   * Empty or invalid values become transparent.
   */
  private int parseColor(String value) {
    if (value == null || value.isEmpty()) return Color.TRANSPARENT;
    try {
      return Color.parseColor(value);
    } catch (Exception e) {
      return Color.TRANSPARENT;
    }
  }

  /**
   * Rounds half up for positive values: at density 2.625, 10 dp is 26.25 + 0.5 = 26.75, truncated
   * to 26 px. Negative values truncate toward zero after adding 0.5, so -3 dp at density 2 gives
   * -5.
   */
  private int dp2px(float dp) {
    return (int) (dp * mDensity + 0.5f);
  }

  /**
   * The title transition value plays the title enter animation instead of a bounds change. Any
   * other value first stops a running title enter animation, then is read as a ChangeBounds
   * duration.
   */
  private void applyTransitionStyle(View view, String value) {
    if (EXPRESS_AUGUST_TITLE_TRANSITION.equals(value)) {
      startExpressAugustTitleEnter(view);
      return;
    }
    if (EXPRESS_AUGUST_TITLE_ENTER.equals(view.getTag(R.id.tapad_dirichlet_named_animation_tag))) {
      stopNamedAnimation(view);
    }
    applyTransition(view, value);
  }

  /**
   * Starts a delayed ChangeBounds on the group, so layout changes made afterwards, such as a
   * relayout style, animate. Non-positive or non-numeric durations and views that are not groups
   * do nothing.
   */
  private void applyTransition(View view, String durationStr) {
    if (!(view instanceof ViewGroup)) {
      return;
    }
    try {
      int duration = Integer.parseInt(durationStr.trim());
      if (duration > 0) {
        ChangeBounds transition = new ChangeBounds();
        transition.setDuration(duration);
        transition.setInterpolator(transitionInterpolator(view));
        TransitionManager.beginDelayedTransition((ViewGroup) view, transition);
      }
    } catch (NumberFormatException ignored) {
    }
  }

  /**
   * A motion tag "spring:x:v" gives a critically damped spring with initial velocity v, or 0.35
   * when v is missing or invalid; the middle part is not read. Any other tag, or none, gives
   * accelerate-decelerate.
   */
  private Interpolator transitionInterpolator(View view) {
    Object tag = view.getTag(R.id.tapad_dirichlet_transition_motion_tag);
    if (tag instanceof String) {
      String motion = (String) tag;
      if (motion.startsWith("spring:")) {
        String[] parts = motion.split(":");
        float initialVelocity = 0.35f;
        if (parts.length >= 3) {
          try {
            initialVelocity = Float.parseFloat(parts[2]);
          } catch (NumberFormatException ignored) {
            initialVelocity = 0.35f;
          }
        }
        return new CriticalDampedSpringInterpolator(initialVelocity);
      }
    }
    return new AccelerateDecelerateInterpolator();
  }

  /**
   * Critically damped spring interpolator.
   *
   * <p>The curve starts with the given initial velocity and is normalised so that it
   * reaches 1 at time 1.
   */
  public static final class CriticalDampedSpringInterpolator implements Interpolator {
    /**
     * Angular frequency of the spring; a larger value settles faster.
     */
    private static final float OMEGA = 8f;
    private final float initialVelocity;
    private final float endValue;

    public CriticalDampedSpringInterpolator(float initialVelocity) {
      this.initialVelocity = initialVelocity;
      // Dividing by raw(1) makes the curve end exactly at 1. With velocity 0, raw(1) = 1 - 9e^-8,
      // about 0.99698.
      endValue = raw(1f);
    }

    private float raw(float time) {
      return (float) (1 - ((OMEGA - initialVelocity) * time + 1) * Math.exp(-OMEGA * time));
    }

    @Override
    public float getInterpolation(float input) {
      if (input <= 0f) {
        return 0f;
      }
      if (input >= 1f) {
        return 1f;
      }
      // Clamped to 0..1, so the curve never overshoots.
      return Math.max(0f, Math.min(1f, raw(input) / endValue));
    }
  }

  /**
   * Needs existing layout params and exactly two parts, otherwise nothing changes. "100,50" at
   * density 2 sets 200 x 100 px and leaves margins alone.
   */
  private void applyResize(View view, String value) {
    String[] parts = value.split(",");
    if (parts.length == 2) {
      try {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
          lp.width = dp2px(Float.parseFloat(parts[0].trim()));
          lp.height = dp2px(Float.parseFloat(parts[1].trim()));
          view.setLayoutParams(lp);
          notifyBoundsChanged(view);
        }
      } catch (NumberFormatException ignored) {
      }
    }
  }

  /**
   * Params created here are WRAP_CONTENT except for the dimension being set.
   */
  private void applySizeComponent(View view, String key, String value) {
    try {
      ViewGroup.LayoutParams lp = view.getLayoutParams();
      if (lp == null) {
        lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      }
      int px = dp2px(Float.parseFloat(value.trim()));
      if ("width".equals(key)) {
        lp.width = px;
      } else {
        lp.height = px;
      }
      view.setLayoutParams(lp);
      notifyBoundsChanged(view);
    } catch (NumberFormatException ignored) {
    }
  }

  /**
   * Exactly four dp values or nothing; setPadding runs only after all four parse.
   */
  private void applyPadding(View view, String value) {
    String[] parts = value.split(",");
    if (parts.length == 4) {
      try {
        int left = dp2px(Float.parseFloat(parts[0].trim()));
        int top = dp2px(Float.parseFloat(parts[1].trim()));
        int right = dp2px(Float.parseFloat(parts[2].trim()));
        int bottom = dp2px(Float.parseFloat(parts[3].trim()));
        view.setPadding(left, top, right, bottom);
      } catch (NumberFormatException ignored) {
      }
    }
  }

  /**
   * Reuses the view's FrameLayout params when present, so gravity survives; otherwise new
   * WRAP_CONTENT params are created. "20,30,200,100" at density 2 gives margins 40 and 60 and size
   * 400 x 200 px.
   */
  private void applyRelayout(View view, String value) {
    String[] parts = value.split(",");
    if (parts.length == 4) {
      try {
        FrameLayout.LayoutParams lp;
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
          lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        } else {
          lp = new FrameLayout.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        lp.leftMargin = dp2px(Float.parseFloat(parts[0].trim()));
        lp.topMargin = dp2px(Float.parseFloat(parts[1].trim()));
        lp.width = dp2px(Float.parseFloat(parts[2].trim()));
        lp.height = dp2px(Float.parseFloat(parts[3].trim()));
        view.setLayoutParams(lp);
        notifyBoundsChanged(view);
      } catch (NumberFormatException ignored) {
      }
    }
  }

  /**
   * fillWidthTopCrop only switches to MATRIX; no matrix is set here. Unknown names fall back to
   * FIT_CENTER.
   */
  private void applyScaleType(View view, String scaleType) {
    if (view instanceof ImageView) {
      ImageView imageView = (ImageView) view;
      switch (scaleType) {
        case "centerCrop":
          imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          break;
        case "fitCenter":
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          break;
        case "fitXY":
          imageView.setScaleType(ImageView.ScaleType.FIT_XY);
          break;
        case "centerInside":
          imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
          break;
        case "fillWidthTopCrop":
          imageView.setScaleType(ImageView.ScaleType.MATRIX);
          break;
        default:
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          break;
      }
    }
  }

  /**
   * Text views also re-set their own text on a later message so the text layout is rebuilt for the
   * new bounds.
   */
  private void notifyBoundsChanged(View view) {
    view.requestLayout();
    view.invalidate();
    if (view instanceof TextView) {
      refreshTextLayoutAfterBoundsChange((TextView) view);
    }
  }

  private void refreshTextLayoutAfterBoundsChange(TextView textView) {
    textView.post(() -> {
      textView.setText(textView.getText());
      textView.requestLayout();
      textView.invalidate();
    });
  }

  /**
   * Animates a float property that ObjectAnimator finds by name on the view. Translation values
   * are in dp and scaled by density; other values are used as given. "0,100,300" on translationY
   * at density 2 animates 0 to 200 px over 300 ms with ease_out. Fewer than three parts or a bad
   * number does nothing.
   */
  private void applyPropertyAnimation(View view, String property, String value) {
    // Format: "from,to,durationMs[,interpolator]"
    try {
      String[] parts = value.split(",");
      if (parts.length < 3) return;
      float from = Float.parseFloat(parts[0].trim());
      float to = Float.parseFloat(parts[1].trim());
      long durationMs = Long.parseLong(parts[2].trim());
      String interpolatorName = parts.length > 3 ? parts[3].trim() : "ease_out";

      // Convert dp to px for translation properties
      if ("translationX".equals(property)
          || "translationY".equals(property)) {
        from *= mDensity;
        to *= mDensity;
      }

      // Cancel existing animation for same view+property
      String key = System.identityHashCode(view) + ":" + property;
      // A new animation for the same view and property cancels the old one first.
      ObjectAnimator existing = mRunningAnimators.get(key);
      if (existing != null) {
        existing.cancel();
      }

      ObjectAnimator animator = ObjectAnimator.ofFloat(view, property, from, to);
      animator.setDuration(durationMs);
      animator.setInterpolator(getInterpolator(interpolatorName));
      mRunningAnimators.put(key, animator);
      animator.start();
    } catch (NumberFormatException ignored) {
    }
  }

  /**
   * Unknown names get ease_out, the same as no name.
   */
  private static Interpolator getInterpolator(String name) {
    switch (name) {
      case "ease_in":
        return new AccelerateInterpolator();
      case "ease_in_out":
        return new AccelerateDecelerateInterpolator();
      case "linear":
        return new LinearInterpolator();
      case "august_popup":
        return new android.view.animation.PathInterpolator(0.2f, 0.9f, 0.2f, 1f);
      case "august_wheel":
        return new android.view.animation.PathInterpolator(0.12f, 0.68f, 0.12f, 1f);
      case "ease_out":
      default:
        return new DecelerateInterpolator();
    }
  }

  /**
   * Cancels and forgets every animator aimed at this view, using the iterator's remove so entries
   * can be dropped during the loop.
   */
  private void cancelPropertyAnimations(View view) {
    Iterator<Map.Entry<String, ObjectAnimator>> entries = mRunningAnimators.entrySet().iterator();
    while (entries.hasNext()) {
      ObjectAnimator animator = entries.next().getValue();
      if (animator != null && animator.getTarget() == view) {
        animator.cancel();
        entries.remove();
      }
    }
  }

  // ======== Lottie ========

  /** Applies a Lottie style; returns false if the key is not a Lottie style. */
  private boolean applyLottieStyle(DirichletLottieView lottie, String key, String value) {
    // Speed and progress are parsed as floats; bad numbers are swallowed but still count as
    // handled, so they never reach the manager.
    switch (key) {
      case "lottieUrl":
        lottie.setUrl(value);
        return true;
      case "lottieProgress":
        try {
          float progress = Float.parseFloat(value);
          lottie.setProgress(progress);
        } catch (NumberFormatException ignored) {
        }
        return true;
      case "lottieLoop":
        lottie.setLooping("true".equals(value) || "1".equals(value));
        return true;
      case "lottieSpeed":
        try {
          float speed = Float.parseFloat(value);
          lottie.setSpeed(speed);
        } catch (NumberFormatException ignored) {
        }
        return true;
      case "lottieAutoplay":
        lottie.setAutoplay("true".equals(value) || "1".equals(value));
        return true;
      default:
        return false;
    }
  }

  /**
   * More named animation values accepted by the animation style key.
   */
  private static final String ANIM_BREATHING_GLOW = "breathing_glow";
  private static final String ANIM_BREATHING = "breathing";
  private static final String ANIM_YLH_HAND_TAP = "ylh_hand_tap";
  private static final String ANIM_COVER_FADE_OUT = "cover_fade_out";
  private static final String ANIM_BANNER_WAVE_BOB = "banner_wave_bob";
  private static final String ANIM_BANNER_TRAIN_DOOR_LEFT = "banner_train_door_left";
  private static final String ANIM_BANNER_TRAIN_DOOR_RIGHT = "banner_train_door_right";
  private static final String ANIM_BANNER_TRAIN_LEAD_ENTER = "banner_train_lead_enter";
  private static final String ANIM_BANNER_TRAIN_BODY_ENTER = "banner_train_body_enter";
  private static final String ANIM_INTERSTITIAL_POPOVER_CONTENT_ENTER =
      "interstitial_popover_content_enter_600ms";
  private static final String ANIM_INTERSTITIAL_POPOVER_BACKDROP_ENTER =
      "interstitial_popover_backdrop_enter_600ms";

  /**
   * Starts the animation matching the name and records the name in the view's named-animation tag,
   * so repeating the name is a no-op while it stays recorded. Any unknown name, null included,
   * stops the current animation and resets alpha and transforms. The title enter animation jumps
   * to its end state when system animations are off.
   */
  private void applyNamedAnimation(View view, String animName) {
    if (view == null) {
      return;
    }
    if (EXPRESS_AUGUST_TITLE_ENTER.equals(animName) && !areMotionAnimationsEnabled()) {
      applyReducedMotionEndState(view, animName);
      return;
    }
    Object currentTag = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
    if (animName != null && animName.equals(currentTag)) {
      return;
    }
    if (ANIM_BREATHING_GLOW.equals(animName)) {
      startBreathingGlowAnimation(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_BREATHING.equals(animName)) {
      startBreathingAnimation(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_YLH_HAND_TAP.equals(animName)) {
      startYlhHandTapAnimation(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_COVER_FADE_OUT.equals(animName)) {
      // The tag is set before starting because the fade's end action checks it to decide whether
      // to hide the view.
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      startCoverFadeOutAnimation(view);
      return;
    }
    if (ANIM_BANNER_WAVE_BOB.equals(animName)) {
      startBannerWaveBobAnimation(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_BANNER_TRAIN_DOOR_LEFT.equals(animName)) {
      startBannerTrainDoorAnimation(view, -1f);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_BANNER_TRAIN_DOOR_RIGHT.equals(animName)) {
      startBannerTrainDoorAnimation(view, 1f);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_BANNER_TRAIN_LEAD_ENTER.equals(animName)) {
      startBannerTrainEnterAnimation(view, true);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_BANNER_TRAIN_BODY_ENTER.equals(animName)) {
      startBannerTrainEnterAnimation(view, false);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_INTERSTITIAL_POPOVER_CONTENT_ENTER.equals(animName)) {
      startInterstitialPopoverContentEnter(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (ANIM_INTERSTITIAL_POPOVER_BACKDROP_ENTER.equals(animName)) {
      startInterstitialPopoverBackdropEnter(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (INTERSTITIAL_AUGUST_CTA_BREATHE.equals(animName)) {
      startInterstitialAugustCtaBreathe(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (INTERSTITIAL_AUGUST_REWARD_HEADING_ENTER.equals(animName)) {
      startInterstitialAugustRewardHeadingEnter(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (INTERSTITIAL_AUGUST_REWARD_CLOSE_ENTER.equals(animName)) {
      startInterstitialAugustRewardCloseEnter(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_SOURCE_EXIT.equals(animName)) {
      startSplashAugustSourceExit(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_RING_BREATHE.equals(animName)) {
      startSplashAugustRingBreathe(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_RING_EXPAND.equals(animName)) {
      startSplashAugustRingExpand(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_HAND_LIFT.equals(animName)) {
      startSplashAugustHandLift(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_HAND_FADE.equals(animName)) {
      startSplashAugustHandFade(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    if (SPLASH_AUGUST_LAUNCH_ENTER.equals(animName)) {
      startSplashAugustLaunchEnter(view);
      view.setTag(R.id.tapad_dirichlet_named_animation_tag, animName);
      return;
    }
    // startExpressAugustTitleEnter records the tag itself.
    if (EXPRESS_AUGUST_TITLE_ENTER.equals(animName)) {
      startExpressAugustTitleEnter(view);
      return;
    }
    stopNamedAnimation(view);
  }

  /**
   * False when the global animator duration scale is 0 or less, or, on API 26 and above, when the
   * system reports animators disabled. A failure reading the setting falls through to that check.
   */
  private boolean areMotionAnimationsEnabled() {
    try {
      float scale = Settings.Global.getFloat(
          mContext.getContentResolver(),
          Settings.Global.ANIMATOR_DURATION_SCALE,
          1.0f);
      if (scale <= 0.0f) {
        return false;
      }
    } catch (RuntimeException ignored) {
    }
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return ValueAnimator.areAnimatorsEnabled();
    }
    return true;
  }

  /**
   * Stopping resets alpha and transforms to rest, and the view is made visible, which is where the
   * enter animation would finish.
   */
  private void applyReducedMotionEndState(View view, String animName) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
  }

  private void startBreathingAnimation(View view) {
    stopNamedAnimation(view);
    final Object token = new Object();
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, token);
    final Runnable[] breathe = new Runnable[1];
    view.setAlpha(1f);
    // The runnable reschedules itself through the one-element array, which the lambda could not
    // otherwise refer to. One cycle is a 150 ms pause, a 1500 ms fade out, a 150 ms pause and a
    // 1500 ms fade in, 3300 ms in all. The loop ends at the first step that finds the view
    // detached or this loop's token no longer in the animator tag.
    breathe[0] = () -> view.postDelayed(() -> {
      if (!view.isAttachedToWindow()
          || view.getTag(R.id.tapad_dirichlet_breathing_animator_tag) != token) {
        return;
      }
      view.animate()
          .alpha(0f)
          .setDuration(1500)
          .withEndAction(() -> view.postDelayed(() -> {
            if (!view.isAttachedToWindow()
                || view.getTag(R.id.tapad_dirichlet_breathing_animator_tag) != token) {
              return;
            }
            view.animate()
                .alpha(1f)
                .setDuration(1500)
                .withEndAction(breathe[0])
                .start();
          }, 150))
          .start();
    }, 150);
    breathe[0].run();
  }

  /**
   * Pulses alpha between 0.1 and 0.4 forever, 1.5 s each way; the animator is kept in the tag so
   * stopNamedAnimation can cancel it.
   */
  private void startBreathingGlowAnimation(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0.1f);
    view.setScaleX(1f);
    view.setScaleY(1f);

    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0.1f, 0.4f);
    alpha.setDuration(1500);
    alpha.setRepeatCount(ValueAnimator.INFINITE);
    alpha.setRepeatMode(ValueAnimator.REVERSE);
    alpha.setInterpolator(new AccelerateDecelerateInterpolator());

    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, alpha);
    alpha.start();
  }

  /**
   * Pulses alpha down to 0.84 and scale down to 0.96 and back, 1.2 s each way, forever.
   */
  private void startInterstitialAugustCtaBreathe(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.84f);
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.96f);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.96f);
    for (ObjectAnimator animator : new ObjectAnimator[]{alpha, scaleX, scaleY}) {
      animator.setDuration(1200);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setRepeatMode(ValueAnimator.REVERSE);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(alpha, scaleX, scaleY);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * Fades in from 0 while rising 2 dp and growing from 0.98 to 1 over 320 ms. It runs on the view
   * property animator, which stopNamedAnimation cancels.
   */
  private void startExpressAugustTitleEnter(View view) {
    if (!areMotionAnimationsEnabled()) {
      applyReducedMotionEndState(view, EXPRESS_AUGUST_TITLE_ENTER);
      return;
    }
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.setTranslationY(dp2px(2f));
    view.setScaleX(0.98f);
    view.setScaleY(0.98f);
    view.setTag(R.id.tapad_dirichlet_named_animation_tag, EXPRESS_AUGUST_TITLE_ENTER);
    view.animate()
        .alpha(1f)
        .translationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(320)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Fades in while sliding up 10 dp, starting after 80 ms and lasting 300 ms.
   */
  private void startInterstitialAugustRewardHeadingEnter(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.setTranslationY(dp2px(10f));
    view.animate()
        .alpha(1f)
        .translationY(0f)
        .setStartDelay(80)
        .setDuration(300)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Fades in, starting after 160 ms and lasting 220 ms.
   */
  private void startInterstitialAugustRewardCloseEnter(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.animate()
        .alpha(1f)
        .setStartDelay(160)
        .setDuration(220)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * After a 700 ms delay, over 620 ms, rises from 34 dp below to 2 dp above rest at 55% and
   * settles, shrinks from 1.075 to 0.994 and back to 1, and is fully opaque by 55%. Start values
   * are set first so the view holds them during the delay.
   */
  private void startSplashAugustLaunchEnter(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.setTranslationY(dp2px(34f));
    view.setScaleX(1.075f);
    view.setScaleY(1.075f);

    PropertyValuesHolder translateY = PropertyValuesHolder.ofKeyframe(
        View.TRANSLATION_Y,
        Keyframe.ofFloat(0f, dp2px(34f)),
        Keyframe.ofFloat(0.55f, -dp2px(2f)),
        Keyframe.ofFloat(1f, 0f));
    PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(
        View.SCALE_X,
        Keyframe.ofFloat(0f, 1.075f),
        Keyframe.ofFloat(0.55f, 0.994f),
        Keyframe.ofFloat(1f, 1f));
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(
        View.SCALE_Y,
        Keyframe.ofFloat(0f, 1.075f),
        Keyframe.ofFloat(0.55f, 0.994f),
        Keyframe.ofFloat(1f, 1f));
    PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(
        View.ALPHA,
        Keyframe.ofFloat(0f, 0f),
        Keyframe.ofFloat(0.55f, 1f),
        Keyframe.ofFloat(1f, 1f));

    ObjectAnimator translateAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        translateY);
    ObjectAnimator scaleXAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleX);
    ObjectAnimator scaleYAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleY);
    ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        alpha);
    for (ObjectAnimator animator : new ObjectAnimator[]{
        translateAnimator,
        scaleXAnimator,
        scaleYAnimator,
        alphaAnimator}) {
      animator.setStartDelay(700L);
      animator.setDuration(620L);
      animator.setInterpolator(
          new PathInterpolator(0.18f, 0.72f, 0.22f, 1f));
    }

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        translateAnimator,
        scaleXAnimator,
        scaleYAnimator,
        alphaAnimator);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * Pulses alpha between 0.78 and 1 and scale between 0.96 and 1.04, 1.1 s each way, forever.
   */
  private void startSplashAugustRingBreathe(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0.78f, 1f);
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.96f, 1.04f);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.96f, 1.04f);
    for (ObjectAnimator animator : new ObjectAnimator[]{alpha, scaleX, scaleY}) {
      animator.setDuration(1100);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setRepeatMode(ValueAnimator.REVERSE);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(alpha, scaleX, scaleY);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * Grows to 4.2x while fading out over 850 ms; the view ends transparent but still VISIBLE.
   */
  private void startSplashAugustRingExpand(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.setScaleX(1f);
    view.setScaleY(1f);
    view.animate()
        .alpha(0f)
        .scaleX(4.2f)
        .scaleY(4.2f)
        .setDuration(850)
        .setInterpolator(new PathInterpolator(0.18f, 0.62f, 0.22f, 1f))
        .start();
  }

  /**
   * After 360 ms, over 560 ms, shrinks to 0.965 by 45% and 0.86 at the end while alpha goes to
   * 0.92 and then 0.
   */
  private void startSplashAugustSourceExit(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.setScaleX(1f);
    view.setScaleY(1f);
    PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(
        View.SCALE_X,
        Keyframe.ofFloat(0f, 1f),
        Keyframe.ofFloat(0.45f, 0.965f),
        Keyframe.ofFloat(1f, 0.86f));
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(
        View.SCALE_Y,
        Keyframe.ofFloat(0f, 1f),
        Keyframe.ofFloat(0.45f, 0.965f),
        Keyframe.ofFloat(1f, 0.86f));
    PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(
        View.ALPHA,
        Keyframe.ofFloat(0f, 1f),
        Keyframe.ofFloat(0.45f, 0.92f),
        Keyframe.ofFloat(1f, 0f));
    ObjectAnimator scaleXAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleX);
    ObjectAnimator scaleYAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleY);
    ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        alpha);
    for (ObjectAnimator animator : new ObjectAnimator[]{
        scaleXAnimator,
        scaleYAnimator,
        alphaAnimator}) {
      animator.setStartDelay(360L);
      animator.setDuration(560L);
      animator.setInterpolator(
          new PathInterpolator(0.4f, 0f, 0.25f, 1f));
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * A 2800 ms loop that restarts from the beginning each time. It slides in from a 12, 14 dp
   * offset to rest by 42%, dips to 0.9 scale between 42% and 55%, then drifts out to 7, 9 dp. It
   * is opaque from 18% to 72% and gone by 88%. The interpolator eases each whole cycle, so
   * keyframe fractions are eased time.
   */
  private void startSplashAugustHandLift(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);

    PropertyValuesHolder translateX = PropertyValuesHolder.ofKeyframe(
        View.TRANSLATION_X,
        Keyframe.ofFloat(0f, dp2px(12f)),
        Keyframe.ofFloat(0.42f, 0f),
        Keyframe.ofFloat(0.48f, 0f),
        Keyframe.ofFloat(0.55f, 0f),
        Keyframe.ofFloat(1f, dp2px(7f)));
    PropertyValuesHolder translateY = PropertyValuesHolder.ofKeyframe(
        View.TRANSLATION_Y,
        Keyframe.ofFloat(0f, dp2px(14f)),
        Keyframe.ofFloat(0.42f, 0f),
        Keyframe.ofFloat(0.48f, 0f),
        Keyframe.ofFloat(0.55f, 0f),
        Keyframe.ofFloat(1f, dp2px(9f)));
    PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe(
        View.SCALE_X,
        Keyframe.ofFloat(0f, 0.96f),
        Keyframe.ofFloat(0.42f, 1f),
        Keyframe.ofFloat(0.48f, 0.9f),
        Keyframe.ofFloat(0.55f, 1f),
        Keyframe.ofFloat(1f, 0.97f));
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe(
        View.SCALE_Y,
        Keyframe.ofFloat(0f, 0.96f),
        Keyframe.ofFloat(0.42f, 1f),
        Keyframe.ofFloat(0.48f, 0.9f),
        Keyframe.ofFloat(0.55f, 1f),
        Keyframe.ofFloat(1f, 0.97f));
    PropertyValuesHolder alpha = PropertyValuesHolder.ofKeyframe(
        View.ALPHA,
        Keyframe.ofFloat(0f, 0f),
        Keyframe.ofFloat(0.18f, 1f),
        Keyframe.ofFloat(0.72f, 1f),
        Keyframe.ofFloat(0.88f, 0f),
        Keyframe.ofFloat(1f, 0f));

    ObjectAnimator translateXAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        translateX);
    ObjectAnimator translateYAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        translateY);
    ObjectAnimator scaleXAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleX);
    ObjectAnimator scaleYAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        scaleY);
    ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        alpha);
    for (ObjectAnimator animator : new ObjectAnimator[]{
        translateXAnimator,
        translateYAnimator,
        scaleXAnimator,
        scaleYAnimator,
        alphaAnimator}) {
      animator.setDuration(2800L);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setInterpolator(
          new PathInterpolator(0.22f, 0.72f, 0.22f, 1f));
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(
        translateXAnimator,
        translateYAnimator,
        scaleXAnimator,
        scaleYAnimator,
        alphaAnimator);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * Fades out and lifts 8 dp over 360 ms, starting from the rest position stopNamedAnimation
   * leaves.
   */
  private void startSplashAugustHandFade(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.animate()
        .alpha(0f)
        .translationY(-dp2px(8f))
        .setDuration(360)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Scales to 0.92 and drops 2 dp, then returns, 900 ms per loop, forever.
   */
  private void startYlhHandTapAnimation(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.setScaleX(1f);
    view.setScaleY(1f);
    view.setTranslationY(0f);

    ObjectAnimator tapScaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.92f, 1f);
    ObjectAnimator tapScaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.92f, 1f);
    ObjectAnimator tapOffset = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, dp2px(2f), 0f);
    for (ObjectAnimator animator : new ObjectAnimator[]{tapScaleX, tapScaleY, tapOffset}) {
      animator.setDuration(900);
      animator.setRepeatCount(ValueAnimator.INFINITE);
      animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(tapScaleX, tapScaleY, tapOffset);
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
    animatorSet.start();
  }

  /**
   * Does not call stopNamedAnimation, so the current transform is kept and the name tag set just
   * before survives; running animators are canceled here instead. A fully transparent view is
   * raised to alpha 1 so the fade shows. At the end the view is hidden only if cover_fade_out is
   * still the recorded name.
   */
  private void startCoverFadeOutAnimation(View view) {
    Object animator = view.getTag(R.id.tapad_dirichlet_breathing_animator_tag);
    if (animator instanceof Animator) {
      ((Animator) animator).cancel();
    }
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, null);
    view.animate().cancel();
    view.clearAnimation();
    view.setVisibility(View.VISIBLE);
    if (view.getAlpha() <= 0f) {
      view.setAlpha(1f);
    }

    view.animate()
        .alpha(0f)
        .setDuration(180)
        .setInterpolator(new DecelerateInterpolator())
        .withEndAction(() -> {
          Object currentAnimation = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
          if (ANIM_COVER_FADE_OUT.equals(currentAnimation)) {
            view.setAlpha(0f);
            view.setVisibility(View.INVISIBLE);
          }
        })
        .start();
  }

  /**
   * Translation is the animated fraction times 15 px, not the -1..1 animated value. The cycle
   * interpolator swings the fraction 0, 1, 0, -1, 0 over 3 s, so the view moves between -15 and 15
   * px.
   */
  private void startBannerWaveBobAnimation(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.setTranslationY(0f);
    ValueAnimator animator = ValueAnimator.ofFloat(-1f, 1f);
    animator.addUpdateListener(anim ->
        view.setTranslationY(anim.getAnimatedFraction() * 15f));
    animator.setDuration(3000);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new CycleInterpolator(1f));
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animator);
    animator.start();
  }

  /**
   * After 1.3 s, slides 34 dp left (direction -1) or right (+1) over 500 ms and stays there.
   */
  private void startBannerTrainDoorAnimation(View view, float direction) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1f);
    view.setTranslationX(0f);
    ObjectAnimator animator = ObjectAnimator.ofFloat(
        view,
        View.TRANSLATION_X,
        0f,
        direction * dp2px(34f));
    animator.setStartDelay(1300L);
    animator.setDuration(500L);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animator);
    animator.start();
  }

  /**
   * The tag is set before posting, and the posted task checks it, so changing the animation
   * meanwhile cancels the start. The start is the parent's width, or screen width when the parent
   * has none yet, plus 54 dp for the body. At density 3 with a 1080 px parent, the lead goes 1080
   * to -162 and the body 1242 to 0.
   */
  private void startBannerTrainEnterAnimation(View view, boolean leading) {
    stopNamedAnimation(view);
    final String token = leading ? ANIM_BANNER_TRAIN_LEAD_ENTER : ANIM_BANNER_TRAIN_BODY_ENTER;
    view.setTag(R.id.tapad_dirichlet_named_animation_tag, token);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.setTranslationX(0f);
    view.post(() -> {
      Object current = view.getTag(R.id.tapad_dirichlet_named_animation_tag);
      if (!token.equals(current)) {
        return;
      }
      ViewParent parent = view.getParent();
      if (!(parent instanceof View)) {
        return;
      }
      float translationFrom = ((View) parent).getWidth();
      if (translationFrom <= 0f) {
        translationFrom = view.getResources().getDisplayMetrics().widthPixels;
      }
      float offset = dp2px(54f);
      float from = translationFrom + (leading ? 0f : offset);
      float to = leading ? -offset : 0f;
      ObjectAnimator enter = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, from, to);
      enter.setStartDelay(300L);
      enter.setDuration(1000L);
      enter.setInterpolator(new AccelerateDecelerateInterpolator());
      ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
      fadeIn.setStartDelay(300L);
      fadeIn.setDuration(1L);
      AnimatorSet animatorSet = new AnimatorSet();
      animatorSet.playTogether(enter, fadeIn);
      animatorSet.addListener(new AnimatorListenerAdapter() {
        // Tracks cancellation because the end callback also runs after cancel; only an uncancelled
        // finish snaps to translation 0 and alpha 1.
        private boolean canceled;

        @Override
        public void onAnimationCancel(Animator animation) {
          canceled = true;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          if (!canceled) {
            view.setTranslationX(0f);
            view.setAlpha(1f);
          }
        }
      });
      view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, animatorSet);
      animatorSet.start();
    });
  }

  /**
   * Fades in and grows from 0.8 to 1 over 600 ms on a zero-velocity spring curve.
   */
  private void startInterstitialPopoverContentEnter(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.setScaleX(0.8f);
    view.setScaleY(0.8f);
    view.animate()
        .alpha(1f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(600)
        .setInterpolator(new CriticalDampedSpringInterpolator(0f))
        .start();
  }

  /**
   * Fades in over 600 ms.
   */
  private void startInterstitialPopoverBackdropEnter(View view) {
    stopNamedAnimation(view);
    view.setVisibility(View.VISIBLE);
    view.setAlpha(0f);
    view.animate()
        .alpha(1f)
        .setDuration(600)
        .setInterpolator(new DecelerateInterpolator())
        .start();
  }

  /**
   * Cancels the tagged animator and any view property animation and clears both tags. Because it
   * resets alpha to 1 and rotation, scale and translation to rest, it also overrides earlier
   * alpha, scale and rotation styles.
   */
  private void stopNamedAnimation(View view) {
    if (view == null) return;
    Object animator = view.getTag(R.id.tapad_dirichlet_breathing_animator_tag);
    if (animator instanceof Animator) {
      ((Animator) animator).cancel();
    }
    view.setTag(R.id.tapad_dirichlet_breathing_animator_tag, null);
    view.setTag(R.id.tapad_dirichlet_named_animation_tag, null);
    view.animate().cancel();
    view.clearAnimation();
    view.setAlpha(1f);
    view.setScaleX(1f);
    view.setScaleY(1f);
    view.setTranslationX(0f);
    view.setTranslationY(0f);
    view.setRotation(0f);
  }

  /**
   * Walks up the parent chain, stopping at a parent that is not a View, such as the window root.
   */
  private boolean isDescendantOrSame(View view, View ancestor) {
    View current = view;
    while (current != null) {
      if (current == ancestor) {
        return true;
      }
      ViewParent parent = current.getParent();
      if (!(parent instanceof View)) {
        return false;
      }
      current = (View) parent;
    }
    return false;
  }

  /**
   * Tries every binding whose view lies under root; startIfEligible applies the visibility and
   * preload checks.
   */
  private void activateVisibleImages(View root) {
    for (int i = 0; i < mImageBindings.size(); i++) {
      int handle = mImageBindings.keyAt(i);
      View imageView = mViewHandles.get(handle);
      if (imageView != null && isDescendantOrSame(imageView, root)) {
        startImageIfEligible(handle);
      }
    }
  }

  private void startImageIfEligible(int handle) {
    ImageBinding binding = mImageBindings.get(handle);
    if (binding != null) {
      binding.startIfEligible();
    }
  }

  /**
   * Suspends non-preloaded bindings whose ImageView lies under root.
   */
  private void suspendImages(View root) {
    for (int i = 0; i < mImageBindings.size(); i++) {
      int handle = mImageBindings.keyAt(i);
      View imageView = mViewHandles.get(handle);
      if (imageView instanceof ImageView && isDescendantOrSame(imageView, root)) {
        ImageBinding binding = mImageBindings.valueAt(i);
        if (!binding.preload) {
          binding.suspend();
        }
      }
    }
  }

  /**
   * True when the view and every ancestor up to the renderer root are VISIBLE. A chain that
   * reaches a non-View parent without meeting the root counts only if attached, which covers
   * content shown inside a popup or overlay dialog.
   */
  private boolean isEffectivelyVisible(View view) {
    View current = view;
    while (current != null && current.getVisibility() == View.VISIBLE) {
      if (current == mRootView) {
        return true;
      }
      ViewParent parent = current.getParent();
      if (!(parent instanceof View)) {
        return current.isAttachedToWindow();
      }
      current = (View) parent;
    }
    return false;
  }

  /**
   * Deferred means a binding exists but no load is running.
   */
  private boolean isImageLoadDeferred(int handle) {
    ImageBinding binding = mImageBindings.get(handle);
    return binding != null && binding.request == null;
  }

  public boolean isImageLoadDeferredForTesting(int handle) {
    return isImageLoadDeferred(handle);
  }

  public boolean isImageLoadStartedForTesting(int handle) {
    ImageBinding binding = mImageBindings.get(handle);
    return binding != null && binding.request != null;
  }

  /**
   * Returns the first registered view, in handle order, whose debugKey style equals key.
   */
  public View findViewByDebugKey(String key) {
    if (key == null || key.isEmpty()) {
      return null;
    }
    for (int i = 0; i < mViewHandles.size(); i++) {
      View view = mViewHandles.valueAt(i);
      if (view != null && key.equals(view.getTag(R.id.tapad_dirichlet_debug_key_tag))) {
        return view;
      }
    }
    return null;
  }

  // ── Android-specific helpers ─────────────────────────────────────

  /** Get the View for a given handle. */
  @Override
  public View getView(int handle) {
    return mViewHandles.get(handle);
  }

  /**
   * Native mounts are released with their hooks, overlays and popups are dismissed without
   * callbacks, and property animators are canceled. Every view then has its animation stopped,
   * image load cleared and type-specific teardown run, before the root is emptied and all tables
   * and slot registries are cleared.
   */
  public void destroy() {
    releaseAllMountedNativeViews(true);
    overlayDestroyAll();
    // Each popup is flagged programmatic before dismissing so its listener does not call the
    // runtime.
    for (int i = 0; i < mPopups.size(); i++) {
      DialogInfo info = mPopups.valueAt(i);
      info.programmaticDismiss = true;
      if (info.dialog.isShowing()) {
        info.dialog.dismiss();
      }
    }
    mPopups.clear();
    for (ObjectAnimator animator : mRunningAnimators.values()) {
      animator.cancel();
    }
    mRunningAnimators.clear();
    for (int i = 0; i < mViewHandles.size(); i++) {
      int handle = mViewHandles.keyAt(i);
      View view = mViewHandles.valueAt(i);
      stopNamedAnimation(view);
      clearImageBinding(handle, view, true);
      notifyViewDestroy(handle, view);
    }
    mRootView.removeAllViews();
    mViewHandles.clear();
    mViewInfos.clear();
    mViewTypes.clear();
    mImageBindings.clear();
    mViewIds.clear();
    mProviderMediaSlots.clear();
    mProviderActionSlots.clear();
    mProviderAttributionSlots.clear();
  }

  /**
   * Forwards host pause to every web creative view; resumeWebCreatives does the same for resume.
   */
  public void pauseWebCreatives() {
    for (int i = 0; i < mViewHandles.size(); i++) {
      View view = mViewHandles.valueAt(i);
      if (view instanceof DirichletCreativeView) {
        ((DirichletCreativeView) view).onHostPause();
      }
    }
  }

  public void resumeWebCreatives() {
    for (int i = 0; i < mViewHandles.size(); i++) {
      View view = mViewHandles.valueAt(i);
      if (view instanceof DirichletCreativeView) {
        ((DirichletCreativeView) view).onHostResume();
      }
    }
  }

}
