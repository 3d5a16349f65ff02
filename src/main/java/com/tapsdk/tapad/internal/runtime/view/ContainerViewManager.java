/*
 * Creates FrameLayout containers and applies style strings or typed props to them.
 * BaseViewManager's helpers get the first chance, then clipping, layout transitions and an
 * animated height change are handled here. The height change either collapses by a dp amount or
 * restores a saved expanded size, tweening height and top margin together over 300 ms. One
 * HeightAnimationState per view, kept in a WeakHashMap keyed by the view, remembers the expanded
 * size and the running animator. A new request therefore cancels the old one, and a restore
 * returns to the size recorded before collapsing.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

/**
 * FrameLayout Container 的 Manager 实现。
 * <p>
 * 继承 {@link BaseViewManager}，基础属性由其处理。
 * <p>
 * Container 支持 clipChildren、animateLayoutChanges 和 height_animate 属性。
 */
public class ContainerViewManager extends BaseViewManager<FrameLayout, ContainerViewProps> {

    public static final String NAME = "container";
    public static final int VIEW_TYPE = 0;

    private static final int HEIGHT_ANIMATION_DURATION_MS = 300;

    /**
     * Display density is read once from the constructor's context and used for every dp-to-pixel
     * conversion.
     */
    private final float mDensity;
    private final WeakHashMap<FrameLayout, HeightAnimationState> mHeightAnimationStates = new WeakHashMap<>();

    public ContainerViewManager(Context context) {
        this.mDensity = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public Class<ContainerViewProps> getPropsClass() {
        return ContainerViewProps.class;
    }

    @Override
    public FrameLayout createView(Context context, String nodeId) {
        return new FrameLayout(context);
    }

    @Override
    public void setStyle(FrameLayout view, String propName, String value) {
        // 基础属性由 BaseViewManager 统一处理
        if (applyBaseStyle(view, propName, value, mDensity)) {
            return;
        }

        // Container 特有属性
        switch (propName) {
            case "clipChildren":
                // Only "true" or "1" enable clipping; any other text, including null, disables it.
                // Padding clipping follows the same flag.
                boolean clip = "true".equals(value) || "1".equals(value);
                view.setClipChildren(clip);
                view.setClipToPadding(clip);
                break;
            case "animateLayoutChanges":
                if ("true".equals(value) || "1".equals(value)) {
                    // A fresh LayoutTransition replaces any earlier one each time the property is
                    // set.
                    view.setLayoutTransition(new android.animation.LayoutTransition());
                } else {
                    view.setLayoutTransition(null);
                }
                break;
            case "height_animate":
                animateHeight(view, value);
                break;
        }
    }

    @Override
    public void updateProps(FrameLayout view, ContainerViewProps props) {
        if (props == null) return;
        // Base props go first; container fields below may then override clipping set by them.
        applyBaseProps(view, props, mDensity);

        // clipChildren
        if (props.clipChildren != null) {
            view.setClipChildren(props.clipChildren);
            view.setClipToPadding(props.clipChildren);
        }

        // animateLayoutChanges
        if (Boolean.TRUE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(new android.animation.LayoutTransition());
        } else if (Boolean.FALSE.equals(props.animateLayoutChanges)) {
            view.setLayoutTransition(null);
        }

        // height_animate
        if (props.heightAnimate != null) {
            animateHeight(view, props.heightAnimate);
        }
    }

    /**
     * 以 dp 为单位动画改变高度；负值收起（高度减小、上边距增大），正值恢复到展开尺寸。
     */
    private void animateHeight(FrameLayout view, String deltaDpText) {
        // Null or empty text is a no-op, leaving any running animation alone.
        if (deltaDpText == null || deltaDpText.isEmpty()) {
            return;
        }

        try {
            float deltaDp = Float.parseFloat(deltaDpText);
            // The sign picks the direction and the magnitude is converted to pixels, so "-20"
            // collapses by 20 dp while "+20" restores.
            int deltaPx = dp2px(Math.abs(deltaDp), mDensity);
            boolean collapse = deltaDp < 0;

            ViewGroup.LayoutParams rawParams = view.getLayoutParams();
            // An explicit positive layout height wins; MATCH_PARENT and WRAP_CONTENT are negative,
            // so the measured height is used instead. An unmeasured view (0) is skipped.
            int startHeight = rawParams != null && rawParams.height > 0 ? rawParams.height : view.getHeight();
            if (startHeight <= 0) {
                return;
            }
            // The top margin is read only from FrameLayout.LayoutParams; other param types count
            // as 0.
            int startTopMargin = rawParams instanceof FrameLayout.LayoutParams
                    ? ((FrameLayout.LayoutParams) rawParams).topMargin
                    : 0;

            HeightAnimationState state = mHeightAnimationStates.get(view);
            // The first call records the current size as expanded, so a first-ever expand animates
            // to the size the view already has.
            if (state == null) {
                state = new HeightAnimationState(startHeight, startTopMargin);
                mHeightAnimationStates.put(view, state);
            } else if (collapse && !state.targetCollapsed && state.animator == null) {
                // Record the current size as the expanded state before collapsing.
                state.expandedHeight = startHeight;
                state.expandedTopMargin = startTopMargin;
            }
            // The state is cleared before cancelling so it never points at a dead animator. The
            // new run starts from the size the cancelled one reached.
            if (state.animator != null) {
                ValueAnimator currentAnimator = state.animator;
                state.animator = null;
                currentAnimator.cancel();
            }
            // Example: expandedHeight 200 px and deltaPx 40 give a collapse target of height 160
            // and top margin +40, so the top moves down by what the height loses. Height is
            // clamped at 0 but the margin is not. A restore ignores the magnitude and always
            // returns to expandedHeight.
            int targetHeight = collapse
                    ? Math.max(0, state.expandedHeight - deltaPx)
                    : state.expandedHeight;
            int targetTopMargin = collapse
                    ? state.expandedTopMargin + deltaPx
                    : state.expandedTopMargin;
            state.targetCollapsed = collapse;
            int from = startHeight;
            int to = targetHeight;
            int fromTopMargin = startTopMargin;
            int toTopMargin = targetTopMargin;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(HEIGHT_ANIMATION_DURATION_MS);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.addUpdateListener(animation -> {
                float progress = (float) animation.getAnimatedValue();
                // Linear blend of the captured endpoints: from 200 to 160 at progress 0.5 gives
                // 180, truncated by the int cast.
                int nextHeight = (int) (from + (to - from) * progress);
                int nextTopMargin = (int) (fromTopMargin + (toTopMargin - fromTopMargin) * progress);
                // Params are re-read each frame. If the view has lost its params, that frame is
                // skipped; otherwise setLayoutParams triggers the relayout.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) return;
                params.height = nextHeight;
                if (params instanceof FrameLayout.LayoutParams) {
                    ((FrameLayout.LayoutParams) params).topMargin = nextTopMargin;
                }
                view.setLayoutParams(params);
            });
            HeightAnimationState animationState = state;
            animator.addListener(new AnimatorListenerAdapter() {
                private void clearIfCurrent(Animator animation) {
                    // Clears only when this animator is still the current one, so a replaced
                    // animator ending late cannot wipe its successor.
                    if (animationState.animator == animation) {
                        animationState.animator = null;
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    clearIfCurrent(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearIfCurrent(animation);
                }
            });
            // Stored before start so that a later call can find and cancel it.
            state.animator = animator;
            animator.start();
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Per-view memory: animator is null when idle, the expanded fields hold the size a restore
     * returns to, and targetCollapsed is the direction last requested.
     */
    public static final class HeightAnimationState {
        ValueAnimator animator;
        int expandedHeight;
        int expandedTopMargin;
        boolean targetCollapsed;

        public HeightAnimationState(int expandedHeight, int expandedTopMargin) {
            this.expandedHeight = expandedHeight;
            this.expandedTopMargin = expandedTopMargin;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getViewType() {
        return VIEW_TYPE;
    }
}
