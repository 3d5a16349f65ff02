package com.tapsdk.tapad.internal.runtime;

import android.view.View;
import android.view.ViewGroup;

/**
 * ViewRenderer — 渲染后端抽象接口。
 *
 * <p>WASM 虚拟 View 树的渲染目标。
 */
public interface ViewRenderer {

    // ── 句柄分配 ─────────────────────────────────────────────────────────

    /** 分配新 handle。 */
    int allocateHandle();

    // ── View 生命周期 ────────────────────────────────────────────────────

    /** 创建指定类型的视图。 */
    int createView(int parentHandle, String type);

    /** 为已分配的 handle 创建视图。 */
    void createViewForHandle(int viewHandle, int parentHandle, String type);

    /** 销毁 handle 对应的视图。 */
    void destroyView(int handle);

    /** 按 ID 查找 handle。 */
    int getViewByID(String viewID);

    /** 获取 handle 对应的运行时 View 对象。 */
    View getView(int handle);

    // ── 树操作 ───────────────────────────────────────────────────────────

    void addChild(int parentHandle, int childHandle);
    void removeChild(int parentHandle, int childHandle);

    // ── 属性写入 ─────────────────────────────────────────────────────────

    /** 设置布局矩形。 */
    void setLayout(int handle, float x, float y, float w, float h);
    /** 设置样式属性。 */
    void setStyle(int handle, String key, String value);
    /** 设置文本内容。 */
    void setText(int handle, String text);
    /** 设置图片 URL。 */
    void setImage(int handle, String url);
    /** 注册点击监听。 */
    void setOnClick(int handle, Runnable callback);
    /** 注册触摸监听。 */
    void setOnTouch(int handle, TouchCallback callback);
    /** 注册触摸监听（指定拦截策略）。 */
    void setOnTouch(int handle, TouchCallback callback, int intercept);

    // ── 属性读取 ─────────────────────────────────────────────────────────

    /** 按属性代码查询视图属性。 */
    float queryView(int handle, int propertyCode);
    /** 批量查询，结果写入缓冲区。 */
    void queryViewAll(int handle, float[] buf);

    // ── 可见性 ────────────────────────────────────────────────────────────

    void showView(int handle);
    void hideView(int handle);

    // ── 文字测量 ─────────────────────────────────────────────────────────

    /**
     * 测量文本尺寸。
     *
     * @param text       要测量的文本
     * @param fontSizeSp 字体大小
     * @param width      容器宽度约束
     * @param multiLine  是否多行
     * @return 测得的尺寸
     */
    float[] measureText(String text, float fontSizeSp, float width, boolean multiLine);

    // ── 弹窗 ─────────────────────────────────────────────────────────────

    void popupShow(int viewHandle, int animateType, int anchorX, int anchorY, int anchorW);
    void popupDismiss(int viewHandle);

    // ── 叠加层 ───────────────────────────────────────────────────────────

    void overlayCreate(int overlayHandle, String widgetId, int viewHandle);
    /**
     * Overlays are addressed by overlayHandle. The viewHandle names the view whose content is
     * shown in it.
     */
    void overlayShow(int overlayHandle, int animateType, int viewHandle);
    void overlayDismiss(int overlayHandle, int animateType);
    void overlayUpdate(int overlayHandle, String component);
    void overlayDestroy(int overlayHandle);
    /**
     * Takes no handle and acts on every overlay at once.
     */
    void overlayDestroyAll();

    // ── 视频组件 ─────────────────────────────────────────────────────────

    boolean attachVideoView(int videoHandle, int containerHandle, View videoContent,
                            ViewGroup.LayoutParams layoutParams, android.view.View.OnTouchListener touchListener,
                            android.view.View.OnClickListener clickListener, boolean disallowTouches, Runnable completionCallback);
    /**
     * Detach takes only the container handle, while attach also takes the video handle.
     */
    void detachVideoView(int containerHandle);

    /**
     * Carries view-local x/y and raw screen coordinates, plus the action code, both pointer ids
     * and the event time, all as plain values.
     */
    interface TouchCallback {
        void onTouch(int handle, float x, float y, float rawX, float rawY, int actionCode,
                     int activePointerId, int pointerId, long eventTime);
    }
}
