package com.tapsdk.tapad.internal.runtime.view;

/**
 * Canvas 视图的类型化属性 POJO。
 * <p>
 * Canvas 没有专属属性字段，只继承 ViewProps 的基础属性。
 */
public class CanvasViewProps extends ViewProps {
}
