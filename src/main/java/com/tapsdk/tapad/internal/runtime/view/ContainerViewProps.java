package com.tapsdk.tapad.internal.runtime.view;

/**
 * Container 视图的类型化属性 POJO。
 * <p>
 * 继承 {@link ViewProps} 的基础属性，额外增加 Container 专属属性。
 */
public class ContainerViewProps extends ViewProps {
    // 父类 ViewProps 已经定义了 clipChildren，这里无需重复声明。

    /**
     * 布局方向。
     */
    public String orientation;

    /**
     * 是否使用 LinearLayout 替代 FrameLayout。
     */
    public Boolean useLinearLayout;

    /**
     * 子元素对齐方式。
     */
    public String gravity;
}
