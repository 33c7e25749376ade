/* Stand-in for the push service's SDK (not the real SDK): a notification that was shown. */
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
