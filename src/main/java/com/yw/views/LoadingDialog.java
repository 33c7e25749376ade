/*
 * Builds a spinner dialog without a title through the static create factory; setMessage changes
 * its single text line and can be called before or after show.
 */
package com.yw.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * A small "please wait" dialog: a spinner and one line of text.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    private LoadingDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loading_dialog);
        messageView = (TextView) findViewById(R.id.tv_loading_message);
    }

    public static LoadingDialog create(Context context) {
        return new LoadingDialog(context);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}
