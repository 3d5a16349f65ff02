package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * RN 风格的 LinearLayout ViewManager。
 * <p>
 * 本 manager 暴露 {@code orientation} / {@code gravity} / {@code clipChildren} 等 LinearLayout 专属 props，
 * 其它所有 style/props 复用 {@link BaseViewManager} 提供的通用解析。
 * </p>
 * <p>
 * gravity 取值：
 * <ul>
 *   <li>{@code "center"} → {@link Gravity#CENTER}</li>
 *   <li>{@code "start"} / {@code "left"} → {@link Gravity#START}</li>
 *   <li>{@code "end"} / {@code "right"} → {@link Gravity#END}</li>
 *   <li>{@code "bottom"} → {@link Gravity#BOTTOM}</li>
 *   <li>{@code "center_vertical"} → {@link Gravity#CENTER_VERTICAL}</li>
 *   <li>{@code "center_horizontal"} → {@link Gravity#CENTER_HORIZONTAL}</li>
 * </ul>
 * 新建视图默认：水平排布，{@code CENTER_VERTICAL}。
 * </p>
 */
public class LinearContainerViewManager extends BaseViewManager<LinearLayout, ContainerViewProps> {

  public static final String NAME = "linear";
  public static final int VIEW_TYPE = 103;

  private final float mDensity;

  public LinearContainerViewManager(Context context) {
    mDensity = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getViewType() {
    return VIEW_TYPE;
  }

  @Override
  public Class<ContainerViewProps> getPropsClass() {
    return ContainerViewProps.class;
  }

  @Override
  public LinearLayout createView(Context context, String instanceId) {
    // Defaults match the class doc: a horizontal row with children centered vertically.
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.setGravity(Gravity.CENTER_VERTICAL);
    return layout;
  }

  @Override
  public void setStyle(LinearLayout view, String key, String value) {
    // 优先分发基类通用 style，共用 parser 避免重复实现
    if (applyBaseStyle(view, key, value, mDensity)) {
      return;
    }
    switch (key) {
      case "orientation":
        // Any value other than exactly "vertical", including null, gives horizontal.
        view.setOrientation("vertical".equals(value)
            ? LinearLayout.VERTICAL
            : LinearLayout.HORIZONTAL);
        break;
      case "gravity":
        // parseGravity switches on the string, so value must be non-null.
        view.setGravity(parseGravity(value));
        break;
      default:
        break;
    }
  }

  @Override
  public void updateProps(LinearLayout view, ContainerViewProps props) {
    if (props == null) {
      return;
    }
    applyBaseProps(view, props, mDensity);
    if (props.orientation != null) {
      view.setOrientation("vertical".equals(props.orientation)
          ? LinearLayout.VERTICAL
          : LinearLayout.HORIZONTAL);
    }
    if (props.gravity != null) {
      view.setGravity(parseGravity(props.gravity));
    }
    if (props.clipChildren != null) {
      // One flag sets both child clipping and clip-to-padding.
      view.setClipChildren(props.clipChildren);
      view.setClipToPadding(props.clipChildren);
    }
  }

  // ==================== 样式解析 ====================

  /**
   * 把 gravity 字符串解析到 Android {@link Gravity} 位掩码，未知取值回退为 {@link Gravity#START}。
   */
  private int parseGravity(String value) {
    // Each name maps to a single mask, so combinations such as bottom plus center cannot be
    // expressed. Unknown names give START.
    switch (value) {
      case "center":
        return Gravity.CENTER;
      case "center_vertical":
        return Gravity.CENTER_VERTICAL;
      case "center_horizontal":
        return Gravity.CENTER_HORIZONTAL;
      case "start":
      case "left":
        return Gravity.START;
      case "end":
      case "right":
        return Gravity.END;
      case "bottom":
        return Gravity.BOTTOM;
      default:
        return Gravity.START;
    }
  }

}
