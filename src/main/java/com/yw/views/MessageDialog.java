package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * Shows a message. With two buttons the caller gives both their words and actions (until then
 * each closes the dialog); with one, only rightButton shows, as "OK", and closes it.
 */
public class MessageDialog extends Dialog {

    public TextView messageView;
    public Button leftButton;
    public Button rightButton;

    public MessageDialog(Activity activity, int messageRes, boolean twoButtons) {
        // Resolves the text here, then shares the String constructor.
        this(activity, activity.getString(messageRes), twoButtons);
    }

    public MessageDialog(Activity activity, String message, boolean twoButtons) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_message);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(message);
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        // One shared listener, so each button cancels until the caller replaces its listener.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(), so any OnCancelListener runs whichever button is tapped.
                cancel();
            }
        };
        leftButton.setOnClickListener(close);
        rightButton.setOnClickListener(close);
        // With one button, only rightButton shows, and its text is whatever the layout gives it.
        if (!twoButtons) {
            leftButton.setVisibility(View.GONE);
        }
    }
}
