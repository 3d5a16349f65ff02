/*
 * Contract for a view that renders an exit-guard JSON payload, takes a click action and adds
 * fallback child views.
 */
package com.tapsdk.tapad.internal.runtime.view;

import android.view.View;

public interface RewardExitGuardNativeSurface {
  void renderExitGuardPayload(String surfaceJson);
  void setExitGuardClickAction(Runnable action);
  void addExitGuardFallbackChild(View child);
}
