package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * Asks to confirm a message (clear the share links, quit, discard, delete). The cancel button
 * closes it; the caller sets what confirmButton does.
 */
public class ClearShareDialog extends Dialog {

    /**
     * This class sets no listener on it. The caller's listener must close the dialog if it should
     * close.
     */
    public View confirmButton;

    public ClearShareDialog(Activity activity, int messageRes) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_message);
        // Full screen width, and only as tall as the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside cancels it, the same as the cancel button.
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_message)).setText(messageRes);
        confirmButton = findViewById(R.id.btn_right);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
    }
}
