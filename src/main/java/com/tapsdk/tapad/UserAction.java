package com.tapsdk.tapad;

/**
 * One user action for TapAdManager.uploadUserAction. Sent as action_type, action_time, amount and
 * is_win.
 */
public class UserAction {

    public final int actionType;
    public final long actionTime;
    public final long amount;
    public final int winStatus;

    public UserAction(int actionType, long actionTime, long amount, int winStatus) {
        this.actionType = actionType;
        this.actionTime = actionTime;
        this.amount = amount;
        this.winStatus = winStatus;
    }
}
