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
    int createView(int type, String viewId);

    /** 为已分配的 handle 创建视图。 */
    void createViewForHandle(int viewHandle, int type, String viewId);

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
    void setOnTouch(int handle, TouchCallback callback, int touchMode);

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
     * @param maxWidthDp 容器宽度约束
     * @param bold       是否粗体
     * @return 测得的尺寸
     */
    float[] measureText(String text, float fontSizeSp, float maxWidthDp, boolean bold);

    // ── 弹窗 ─────────────────────────────────────────────────────────────

    void popupShow(int anchorHandle, int contentHandle, int dismissCallbackId, int xDp10,
                   int yDp10);
    void popupDismiss(int viewHandle);

    // ── 叠加层 ───────────────────────────────────────────────────────────

    void overlayCreate(int overlayHandle, String configJson, int dismissCallbackId);
    /**
     * Overlays are addressed by overlayHandle. The contentHandle names the view shown in it and
     * anchorHandle the view it is anchored to.
     */
    void overlayShow(int overlayHandle, int anchorHandle, int contentHandle);
    void overlayDismiss(int overlayHandle, int reason);
    void overlayUpdate(int overlayHandle, String configJson);
    void overlayDestroy(int overlayHandle);
    /**
     * Takes no handle and acts on every overlay at once.
     */
    void overlayDestroyAll();

    // ── 视频组件 ─────────────────────────────────────────────────────────

    boolean attachVideoView(int containerHandle, int videoHandle, View videoContent,
                            ViewGroup.LayoutParams layoutParams, android.view.View.OnTouchListener touchListener,
                            android.view.View.OnClickListener clickListener, boolean clickable, Runnable onUnmount);
    /**
     * Detach takes only the video handle, while attach also takes the container handle.
     */
    void detachVideoView(int videoHandle);

    /**
     * Carries the action, view-local x/y and raw screen coordinates, the pointer id, index and
     * count, and the event time, all as plain values.
     */
    interface TouchCallback {
        void onTouch(int action, float x, float y, float rawX, float rawY, int pointerId,
                     int pointerIndex, int pointerCount, long eventTime);
    }
}
