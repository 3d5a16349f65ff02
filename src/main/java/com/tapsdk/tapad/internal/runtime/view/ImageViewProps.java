/*
 * Image props layered on ViewProps; boxed and String fields stay null when unset, and updateProps
 * skips a null scaleType or tintColor.
 */
package com.tapsdk.tapad.internal.runtime.view;

/**
 * RN 风格的 Image 组件 props。
 */
public class ImageViewProps extends ViewProps {
  public String url;

  public String scaleType;

  public Boolean useRoundedCorners;

  public String tintColor;

  public Float blurRadius;

  public String placeholder;

  public String errorImage;
}
