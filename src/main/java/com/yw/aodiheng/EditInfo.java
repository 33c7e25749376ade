/*
 * Edits one field of either the selected device or the selected user in a single text box, then
 * saves it to the server and the local store. onCreate loads the record from DeviceStore or
 * UserStore using an ID kept in PrefsManager. The "Title" extra is a string resource id that both
 * labels the screen and picks which field is shown, sent and stored. Saving sends the whole record
 * with only that field replaced by the trimmed input. onResponse writes just that one column
 * locally after a Code of 1 and closes. Leaving through the left button or the back key first asks
 * for confirmation.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.db.DeviceStore;
import com.yw.db.UserStore;
import com.yw.model.ProfileInfo;
import com.yw.model.TripRecord;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.yw.views.ToastUtil;
import com.yw.views.ClearShareDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfo extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
    private Activity activity;
    TextView titleView;
    private EditText editText;
    private ImageView clearIcon;

    /**
     * REQUEST_DEVICE and REQUEST_USER are the request ids passed to HttpRequest and
     * checked again in onResponse.
     */
    private final int REQUEST_DEVICE = 0, REQUEST_USER = 1;
    /**
     * Set once in onCreate; 1 selects device mode, and the value decides which of device and user
     * is loaded and which save and response branch runs.
     */
    private int type;
    /**
     * Only one of device and user is loaded, chosen by type; the other stays null, so device paths
     * must only run when type is 1 and user paths only otherwise.
     */
    private ProfileInfo device;
    private TripRecord user;

    /**
     * Trimmed text captured at the end of fillFields; both save methods compare the input against
     * it so an unchanged value closes the screen without a request.
     */
    private String originalText;
    /**
     * Kept so that a second tap on leave cancels the dialog already showing before a new one is
     * created.
     */
    ClearShareDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_info);
        App.getInstance().addActivity(this);
        activity = this;

        // Type 1 edits the selected device, any other value the selected user
        type = getIntent().getIntExtra("Type", 1);
        if (type == 1) {
            DeviceStore deviceStore = new DeviceStore();
            device = deviceStore.getDevice(PrefsManager.getInstance().getInt("SelectDeviceID"));
        } else {
            user = new UserStore().getUser(PrefsManager.getInstance().getInt("SelectUserID"));
        }

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        // The same resource id is read again in fillFields, in both save methods and in onResponse
        // to select the field, so it must match one of the string ids checked there.
        titleView.setText(getIntent().getIntExtra("Title", 0));
        editText = (EditText) findViewById(R.id.et);
        clearIcon = (ImageView) findViewById(R.id.iv);
        clearIcon.setOnClickListener(this);
        // The caller sets the keyboard kind through the "Input_Type" extra; when the extra is
        // absent the default is 0.
        editText.setInputType(getIntent().getIntExtra("Input_Type", 0));
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change shows the clear icon; afterTextChanged runs after this and hides it
                // again when the trimmed text is empty, so an empty or all-space box ends with the
                // icon hidden.
                clearIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    clearIcon.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Runs after the watcher is attached, so setText inside fillFields fires it: a prefilled
        // value shows the clear icon, and an empty one leaves it hidden.
        fillFields();
        applyTheme();
    }

    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }

    /**
     * Copies the field matching the Title id into the box. R.string.Contacts means car user name
     * for a device and first name for a user. If no id matches, the box stays empty and
     * originalText becomes "".
     */
    private void fillFields() {
        if (type == 1) {
            if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
                editText.setText(device.getDeviceName());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
                editText.setText(device.getCarNum());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
                editText.setText(device.getCellPhone());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
                editText.setText(device.getCarUserName());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
                editText.setText(device.getPhoneNum());
            }
        } else {
            if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
                editText.setText(user.getUserName());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
                editText.setText(user.getFirstName());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
                editText.setText(user.getCellPhone());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.email) {
                editText.setText(user.getPrimaryEmail());
            } else if (getIntent().getIntExtra("Title", 0) == R.string.address) {
                editText.setText(user.getAddress());
            }
        }

        // Trimmed, so a stored " ABC " becomes "ABC", and typing "ABC " later counts as unchanged
        // because saves trim the input too.
        originalText = editText.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv:
                // Clearing the text fires the watcher, which hides the clear icon again.
                editText.getText().clear();
                break;
            case R.id.btn_left:
                // The left button never closes the screen directly; only the dialog's confirm
                // button does.
                showDiscardDialog();
                break;
            case R.id.btn_right:
                if (type == 1) {
                    saveDevice();
                } else {
                    saveUser();
                }
                break;
        }
    }

    private void showDiscardDialog() {
        // Cancels any dialog still open so repeated taps do not stack dialogs.
        if (confirmDialog != null)
            confirmDialog.cancel();
        confirmDialog = new ClearShareDialog(activity, R.string.sure_discard_edit);
        confirmDialog.show();
        confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.cancel();
                finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    private void saveDevice() {
        String inputText = editText.getText().toString().trim();

        // Empty or all-space input is ignored with no message, and the screen stays open.
        if (TextUtils.isEmpty(inputText)) {
            return;
        }

        if (inputText.equals(originalText)) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return;
        }

        // REQUEST_DEVICE comes back as requestId, which routes the reply to the device branch of
        // onResponse.
        HttpRequest request = new HttpRequest(activity, REQUEST_DEVICE, true, "UpdateDeviveInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        // Login mode 2 sends the selected device ID; every other mode sends the string "0".
        if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
            params.put("deviceId", PrefsManager.getInstance().getInt("SelectDeviceID"));
        } else {
            params.put("deviceId", "0");
        }
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        // Every field is sent, and only the one matching Title carries the new text. For example,
        // with Title devicecarno and input "B123", carNum is "B123" and the other four come from
        // the loaded device.
        if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
            params.put("deviceName", inputText);
        } else {
            params.put("deviceName", device.getDeviceName());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
            params.put("carNum", inputText);
        } else {
            params.put("carNum", device.getCarNum());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
            params.put("cellPhone", inputText);
        } else {
            params.put("cellPhone", device.getCellPhone());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
            params.put("carUserName", inputText);
        } else {
            params.put("carUserName", device.getCarUserName());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
            params.put("phoneNum", inputText);
        } else {
            params.put("phoneNum", device.getPhoneNum());
        }
        // The listener is set before execute so the reply reaches onResponse.
        request.setResponseListener(this);
        request.execute(params);

    }

    private void saveUser() {
        String inputText = editText.getText().toString().trim();

        if (TextUtils.isEmpty(inputText)) {
            return;
        }

        if (inputText.equals(originalText)) {
            finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
            return;
        }

        // Unlike saveDevice, no deviceId is sent; the user is not identified by an ID parameter in
        // this request.
        HttpRequest request = new HttpRequest(activity, REQUEST_USER, true, "UpdateUserInfo");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));

        if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
            params.put("userName", inputText);
        } else {
            params.put("userName", user.getUserName());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
            params.put("contact", inputText);
        } else {
            // For users, the Contacts field is sent as "contact" and comes from getFirstName, the
            // same column onResponse updates.
            params.put("contact", user.getFirstName());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
            params.put("cellPhone", inputText);
        } else {
            params.put("cellPhone", user.getCellPhone());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.email) {
            params.put("primaryEmail", inputText);
        } else {
            params.put("primaryEmail", user.getPrimaryEmail());
        }
        if (getIntent().getIntExtra("Title", 0) == R.string.address) {
            params.put("address1", inputText);
        } else {
            params.put("address1", user.getAddress());
        }
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String method, int requestId, String response) {
        try {
            // Malformed JSON or a missing "Code" key throws JSONException; the catch at the end
            // only prints it, and the screen stays open with no message.
            JSONObject obj = new JSONObject(response);
            if (requestId == REQUEST_DEVICE) {
                int status = obj.getInt("Code");
                if (status == 1) {
                    // Reads the box again when the reply arrives rather than keeping the value
                    // that was sent.
                    String inputText = editText.getText().toString().trim();
                    // Holds only the one column matching Title. For example, Title devicephone
                    // gives {CellPhone: text}. Local column names differ from the request keys,
                    // such as "CellPhone" here versus "cellPhone" sent.
                    ContentValues values = new ContentValues();
                    if (getIntent().getIntExtra("Title", 0) == R.string.devicename) {
                        values.put("DeviceName", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.devicecarno) {
                        values.put("CarNum", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.devicephone) {
                        values.put("CellPhone", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
                        values.put("CarUserName", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.contactphone) {
                        values.put("PhoneNum", inputText);
                    }
                    DeviceStore deviceStore = new DeviceStore();
                    // Updates the row by the loaded device's own ID, then closes only after the
                    // local write.
                    deviceStore.updateDevice(device.getDeviceId(), values);
                    finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    // Any Code other than 1 shows a failure toast and keeps the screen open, so
                    // the user can retry.
                    ToastUtil.makeText(R.string.alter_fail).show();
                }
            } else if (requestId == REQUEST_USER) {
                int status = obj.getInt("Code");
                if (status == 1) {
                    String inputText = editText.getText().toString().trim();
                    ContentValues values = new ContentValues();
                    if (getIntent().getIntExtra("Title", 0) == R.string.user_name) {
                        values.put("UserName", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.Contacts) {
                        // For users, the Contacts field maps to the FirstName column, matching
                        // fillFields.
                        values.put("FirstName", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.PhoneNumber) {
                        values.put("CellPhone", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.email) {
                        values.put("PrimaryEmail", inputText);
                    }
                    if (getIntent().getIntExtra("Title", 0) == R.string.address) {
                        values.put("Address", inputText);
                    }
                    UserStore userStore = new UserStore();
                    userStore.updateUserRow(user.getUserId(), values);
                    finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
                } else {
                    ToastUtil.makeText(R.string.alter_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press opens the discard dialog and consumes the event; all other keys and
        // actions go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            showDiscardDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
