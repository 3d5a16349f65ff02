package com.tapsdk.tapad.internal.ui.views.playable;

/**
 * 游戏生命周期接口
 */
public interface GameLifeCircleInterface {

    /**
     * 游戏准备就绪
     */
    void onGameReady();

    /**
     * 游戏结束
     */
    void onGameEnd();

    /**
     * 渲染失败
     */
    void onRenderFailed();

    /**
     * 游戏安装完成
     */
    void onGameInstalled();
}
