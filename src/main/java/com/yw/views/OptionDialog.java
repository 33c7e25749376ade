/*
 * Builds a full-width dialog from the message layout and wires its two buttons: the left one
 * cancels, and the right one dismisses and then calls the listener set through
 * setOnOKClickListener, if there is one. The views are public so that callers can change texts or
 * show the second line after construction.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * Asks whether to go on. Confirming closes the dialog and calls the OkClickListener; valueView, a
 * second line, is hidden until the caller shows it.
 */
public class OptionDialog extends Dialog {

    public interface OkClickListener {
        void onOkClick();
    }

    public TextView valueView;
    public Button cancelButton;
    public Button confirmButton;
    private OkClickListener okClickListener;

    public OptionDialog(Activity activity, String message) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_message);
        // The size is set after setContentView, so the window spans the screen width and is only
        // as tall as its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_message)).setText(message);
        valueView = (TextView) findViewById(R.id.tv_value);
        cancelButton = (Button) findViewById(R.id.btn_left);
        confirmButton = (Button) findViewById(R.id.btn_right);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses cancel() rather than dismiss(), so it is handled like a touch outside
                // and the OK listener is never called.
                cancel();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // With no listener set, confirming only closes the dialog.
                if (okClickListener != null) {
                    okClickListener.onOkClick();
                }
            }
        });
    }

    public void setOnOKClickListener(OkClickListener listener) {
        okClickListener = listener;
    }
}
