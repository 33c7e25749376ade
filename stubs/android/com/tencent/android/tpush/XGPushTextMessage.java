/* Stand-in for the push service's SDK (not the real SDK): a message pushed to the app. */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String customContent;

    XGPushTextMessage(String customContent) {
        this.customContent = customContent;
    }

    /** The message's key-value extras as JSON text. */
    public String getCustomContent() {
        return customContent;
    }
}
