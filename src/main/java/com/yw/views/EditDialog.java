/*
 * The constructor builds the layout and wires both buttons. The caller may preset text with
 * setContent and registers a listener, and the confirm button closes the dialog before passing the
 * text on. Cancel or a touch outside closes it without calling the listener.
 */
package com.yw.views;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.aodiheng.R;

/**
 * Asks for one line of text under a title. Confirming closes the dialog and hands the trimmed
 * text to the ETClickListener.
 */
public class EditDialog extends Dialog {

    public interface ETClickListener {
        void onETClick(String content);
    }

    public EditText inputView;
    private ETClickListener etClickListener;

    /**
     * Defaults to plain text input; the three-argument form takes any InputType value, for example
     * a number class for numeric entry.
     */
    public EditDialog(Activity activity, int titleRes) {
        this(activity, titleRes, InputType.TYPE_CLASS_TEXT);
    }

    public EditDialog(Activity activity, int titleRes, int inputType) {
        super(activity, R.style.transparentFrameWindowStyle);
        setContentView(R.layout.dialog_edit);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setCanceledOnTouchOutside(true);
        ((TextView) findViewById(R.id.tv_title)).setText(titleRes);
        inputView = (EditText) findViewById(R.id.et_input);
        inputView.setInputType(inputType);
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so it is off screen even if
                // the listener opens another dialog or throws. An empty or all-space entry arrives
                // as "".
                dismiss();
                if (etClickListener != null) {
                    etClickListener.onETClick(inputView.getText().toString().trim());
                }
            }
        });
    }

    public void setOnETClickListener(ETClickListener listener) {
        etClickListener = listener;
    }

    /** Fills the input with the current value, the cursor at its end. */
    public void setContent(String content) {
        inputView.setText(content);
        inputView.setSelection(inputView.getText().length());
    }
}
