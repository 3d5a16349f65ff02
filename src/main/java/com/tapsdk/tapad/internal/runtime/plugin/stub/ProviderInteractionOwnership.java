/*
 * Removes click, long-click and touch listeners from a view and, depth first, from every
 * descendant, and marks each visited view non-clickable, non-long-clickable and non-focusable.
 */
package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.R;

final class ProviderInteractionOwnership {

    private ProviderInteractionOwnership() {
    }

    public static void transfer(View interactionView) {
        if (interactionView == null) {
            return;
        }
        // Only a Boolean true under the core action tag opts out. Returning here before the
        // recursion also leaves that view's whole subtree untouched.
        if (Boolean.TRUE.equals(interactionView.getTag(R.id.tapad_dirichlet_core_action_tag))) {
            return;
        }
        interactionView.setOnClickListener(null);
        interactionView.setOnLongClickListener(null);
        interactionView.setOnTouchListener(null);
        interactionView.setClickable(false);
        interactionView.setLongClickable(false);
        interactionView.setFocusable(false);
        if (interactionView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) interactionView;
            for (int i = 0; i < group.getChildCount(); i++) {
                transfer(group.getChildAt(i));
            }
        }
    }
}
