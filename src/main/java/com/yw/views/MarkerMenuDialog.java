/*
 * Builds a full-width menu dialog titled with the device name and exposes its three item views so
 * the caller can set their text and click actions.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.aodiheng.R;

/** A device's menu: its name over three items whose words and actions the caller sets. */
public class MarkerMenuDialog extends Dialog {

    public TextView firstItem;
    public TextView secondItem;
    public TextView thirdItem;

    public MarkerMenuDialog(Activity activity, String title) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_marker_menu);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touching outside closes the menu. The item views get no listeners here, so a tap on one
        // does nothing until the caller adds a listener.
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        firstItem = (TextView) findViewById(R.id.tv_first);
        secondItem = (TextView) findViewById(R.id.tv_second);
        thirdItem = (TextView) findViewById(R.id.tv_third);
    }
}
