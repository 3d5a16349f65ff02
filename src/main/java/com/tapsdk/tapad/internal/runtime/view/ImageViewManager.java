/*
 * Maps the "image" view type to a FillWidthImageView and applies the shared base style and props
 * through BaseViewManager, passing the display density read at construction. The image-specific
 * scaleType and tintColor are handled both from single style entries and from props objects. When
 * its scale type is MATRIX, which "fillWidthTopCrop" selects, FillWidthImageView recomputes its
 * image matrix on layout, size change and drawable change so the image fills the view width. It
 * also notifies MechanicalImageLoader after each draw.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.tapsdk.tapad.internal.runtime.image.MechanicalImageLoader;

/**
 * RN 风格的 Image ViewManager。
 * <p>
 * {@link #mDensity} 字段由 {@link #applyBaseStyle}/{@link #applyBaseProps} 内部使用，
 * scaleType 等 Image 专属 switch 分发放在本类。
 * </p>
 */
public class ImageViewManager extends BaseViewManager<ImageView, ImageViewProps> {

  public static final String NAME = "image";
  public static final String SCALE_TYPE_CENTER_CROP = "centerCrop";
  public static final String SCALE_TYPE_CENTER_INSIDE = "centerInside";
  public static final String SCALE_TYPE_FILL_WIDTH_TOP_CROP = "fillWidthTopCrop";
  public static final String SCALE_TYPE_FIT_CENTER = "fitCenter";
  public static final String SCALE_TYPE_FIT_XY = "fitXY";
  public static final int VIEW_TYPE = 2;

  /**
   * Read once in the constructor and passed to applyBaseStyle and applyBaseProps.
   */
  private final float mDensity;

  public ImageViewManager(Context context) {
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
  public Class<ImageViewProps> getPropsClass() {
    return ImageViewProps.class;
  }

  @Override
  public ImageView createView(Context context, String instanceId) {
    // New views start as FIT_CENTER; the fill-width matrix applies only after scaleType
    // "fillWidthTopCrop".
    ImageView imageView = new FillWidthImageView(context);
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    return imageView;
  }

  @Override
  public void setStyle(ImageView view, String key, String value) {
    // 优先分发基类通用 style，共用 parser 避免重复实现
    if (applyBaseStyle(view, key, value, mDensity)) {
      return;
    }
    // Only keys that the base parser does not consume reach this switch; unknown keys are ignored.
    switch (key) {
      case "scaleType":
        applyScaleType(view, value);
        break;
      case "tintColor":
        applyTintColor(view, value);
        break;
      default:
        break;
    }
  }

  @Override
  public void updateProps(ImageView imageView, ImageViewProps props) {
    if (props == null) return;
    applyBaseProps(imageView, props, mDensity);
    // Null fields are skipped, so a partial props object keeps the values applied earlier.
    if (props.scaleType != null) applyScaleType(imageView, props.scaleType);
    if (props.tintColor != null) applyTintColor(imageView, props.tintColor);
  }

  // ==================== 样式解析（仅 Image 专属 switch 分发） ====================

  private void applyScaleType(ImageView imageView, String value) {
    switch (value) {
      case SCALE_TYPE_CENTER_CROP:
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        break;
      case SCALE_TYPE_FILL_WIDTH_TOP_CROP:
        // Selecting MATRIX hands the matrix over to FillWidthImageView, which writes it on the
        // next layout, size change or drawable change.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        break;
      case SCALE_TYPE_CENTER_INSIDE:
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        break;
      case SCALE_TYPE_FIT_XY:
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        break;
      case SCALE_TYPE_FIT_CENTER:
      // Unrecognized values fall back to FIT_CENTER.
      default:
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        break;
    }
  }

  private void applyTintColor(ImageView imageView, String value) {
    if (value == null || value.isEmpty()) {
      imageView.clearColorFilter();
      return;
    }
    // SRC_IN paints every non-transparent pixel in the tint color and keeps the image's alpha.
    imageView.setColorFilter(parseColor(value), PorterDuff.Mode.SRC_IN);
  }

  // ==================== 专用子类 ====================

  /**
   * 横向撑满的 ImageView 子类。
   *
   * <p>本实现强制 {@code scale = viewWidth / intrinsicWidth}（横向占满，不留白），
   * 再用同一 scale 作用于高度；若绘制高度 {@code < viewHeight} 且图片宽度不小于高度，
   * 则对高度做居中偏移；否则顶部对齐，超出下边界的部分被裁掉。
   *
   * <p>工作方式：
   * <ul>
   *   <li>{@code setScaleType(MATRIX)} 后由本类负责驱动 imageMatrix</li>
   *   <li>{@code onSizeChanged} / {@code onLayout} / {@code setImageDrawable} 保证尺寸变化时重算</li>
   * </ul>
   */
  public static class FillWidthImageView extends ImageView {

    public FillWidthImageView(Context context) {
      super(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      // Each hook checks for MATRIX, so other scale types keep ImageView's own matrix handling.
      if (getScaleType() == ImageView.ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      if (getScaleType() == ImageView.ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    @Override
    public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // 通知图片加载器该视图已完成绘制
      MechanicalImageLoader.onImageDrawn(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
      super.setImageDrawable(drawable);
      if (getScaleType() == ImageView.ScaleType.MATRIX) {
        applyFillWidthMatrix();
      }
    }

    /**
     * 计算并写入 imageMatrix。
     *
     * <ul>
     *   <li>{@code scale = viewWidth / intrinsicWidth}：横向占满</li>
     *   <li>{@code drawnH = scale * intrinsicH}：等比缩放后的实际绘制高度</li>
     *   <li>{@code drawnH < viewH} 且图片宽度不小于高度 → 居中偏移 {@code Δy = (viewH - drawnH) / 2}</li>
     *   <li>其它情况不偏移，canvas 超出下边界的部分被裁</li>
     * </ul>
     */
    private void applyFillWidthMatrix() {
      Drawable drawable = getDrawable();
      if (drawable == null) {
        return;
      }
      int viewW = getWidth();
      int viewH = getHeight();
      int imgW = drawable.getIntrinsicWidth();
      int imgH = drawable.getIntrinsicHeight();
      // Waits until the view is laid out and the drawable reports an intrinsic size; drawables
      // without one, such as a ColorDrawable, report -1.
      if (viewW <= 0 || viewH <= 0 || imgW <= 0 || imgH <= 0) {
        return;
      }

      // Example: a 1080x600 view with a 540x200 image gives scale 2.0 and drawnH 400, which is
      // below 600 with a landscape image, so dy = 100. A 300x600 image gives scale 3.6 and drawnH
      // 2160, so it is top-aligned and cropped at the bottom.
      float scale = (float) viewW / (float) imgW;
      float drawnH = imgH * scale;

      Matrix matrix = new Matrix();
      matrix.setScale(scale, scale);
      if (drawnH < viewH && imgW >= imgH) {
        float dy = (viewH - drawnH) / 2f;
        matrix.postTranslate(0f, dy);
      }
      setImageMatrix(matrix);
    }
  }
}
