/* Stand-in for the push service's SDK (not the real SDK): a notification clicked or cleared. */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    public static final int NOTIFACTION_CLICKED_TYPE = 0;
    public static final int NOTIFACTION_DELETED_TYPE = 1;

    private final int actionType;

    XGPushClickedResult(int actionType) {
        this.actionType = actionType;
    }

    public int getActionType() {
        return actionType;
    }
}
