/*
 * Shows a device's voice recordings as a chat-style list and lets the user tell the device to
 * record. The device comes from the launching intent or, failing that, from the saved selection.
 * Paged list requests fill the history, and older pages are prepended on pull-to-refresh. While
 * the screen is resumed, a background thread ticks every five seconds, and each tick fetches
 * recordings newer than lastVoiceId and appends them. Every HTTP call reports back to onResponse,
 * which routes the reply by request type. The command button picks a command by device model, with
 * a duration dialog for some models.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.db.DeviceStore;
import com.yw.audio.MListView;
import com.yw.audio.VoiceAdapter;
import com.yw.audio.VoiceItem;
import com.yw.model.ProfileInfo;
import com.galletro.utils.PrefsManager;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.HttpRequest.ResponseListener;
import com.yw.views.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResponseListener itself, so every request built here passes this activity as its
 * listener and all replies land in one onResponse.
 */
public class Audio extends BaseActivity implements View.OnClickListener, ResponseListener {
    private Activity activity;
    private MListView voiceListView;
    private VoiceAdapter voiceAdapter;
    private int deviceId;
    private ProfileInfo deviceInfo;
    private List<VoiceItem> voices = new ArrayList<VoiceItem>();
    /**
     * Id used as the baseline for polling. It stays at -1 until the first list reply arrives, and
     * requestNewVoices does nothing while it is -1. An empty first reply sets it to 0, and each
     * polled item moves it forward.
     */
    private int lastVoiceId = -1;

    /**
     * These codes go into each HttpRequest and come back as requestType, which is how onResponse
     * tells the three kinds of reply apart.
     */
    private final int listRequestType = 0;
    private final int newRequestType = 2;
    private final int commandRequestType = 5;
    private Thread refreshThread = null;
    /**
     * Page of history to fetch. It starts at 1 and goes up by one on each pull-to-refresh, so each
     * pull asks for the next older page.
     */
    private int pageNo = 1;
    /**
     * Tells the list reply to end the pull-to-refresh animation instead of scrolling to the
     * bottom.
     */
    private boolean refreshing = false;
    private DeviceStore deviceStore = new DeviceStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio);
        activity = this;
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_command).setOnClickListener(this);
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        // A missing extra gives -1, so the id falls back to the device saved under SelectDeviceID.
        if (deviceId == -1) deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
        deviceInfo = deviceStore.getDevice(deviceId);
        // Starts loading the first page. Its reply also sets the polling baseline.
        requestVoiceList();

        voiceListView = (MListView) findViewById(R.id.listview);
        voiceAdapter = new VoiceAdapter(this, voices);
        voiceListView.setAdapter(voiceAdapter);
        // Keeps the newest recording in view, because newer items sit at the end of the list.
        voiceListView.setSelection(voiceListView.getCount() - 1);
        voiceListView.setOnRefreshListener(new MListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down loads the next page number, and its items are inserted at the top.
                pageNo++;
                requestVoiceList();
                refreshing = true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;
            case R.id.btn_command:
                // Devices with model numbers 5016 or 107 first choose a recording length. Model
                // 162 gets YSJSOUND, and every other model gets REC, each with an empty parameter.
                if (deviceInfo.getModel() == 5016 || deviceInfo.getModel() == 107) {
                    showDurationDialog();
                } else if (deviceInfo.getModel() == 162) {
                    sendCommand("YSJSOUND", "");
                } else {
                    sendCommand("REC", "");
                }
                break;
            default:
                break;
        }
    }

    Dialog dialog;

    private void showDurationDialog() {
        // Closes any dialog left from an earlier tap before replacing the shared field.
        if (dialog != null) dialog.cancel();
        View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
        dialog = new Dialog(Audio.this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        WindowManager.LayoutParams params = dialog.getWindow()
                .getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((TextView) view.findViewById(R.id.tv_title)).setText(R.string.long_audio);
        LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll);

        // Spinner positions 0 and 1 match 30 and 60 seconds, and the Yes handler maps them back by
        // position.
        String[] spinnerItems = {30 + getString(R.string.s), 60 + getString(R.string.s)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(Audio.this, android.R.layout.simple_spinner_item, spinnerItems);
        final Spinner spinner = new Spinner(Audio.this);
        spinner.setAdapter(spinnerAdapter);
        ll.addView(spinner);

        Button btnNo = (Button) view.findViewById(R.id.btn_a);
        Button btnYes = (Button) view.findViewById(R.id.btn_b);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String value = "";
                // An unexpected position, such as -1 when nothing is selected, falls back to 30.
                // For example, choosing the second row sends SREC with "60".
                switch (spinner.getSelectedItemPosition()) {
                    case 0:
                        value = "30";
                        break;
                    case 1:
                        value = "60";
                        break;
                    default:
                        value = "30";
                        break;
                }

                sendCommand("SREC", value);
                dialog.cancel();
            }
        });
        // Applies the full-width, wrap-height window size set above before the dialog is shown.
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void requestVoiceList() {
        HttpRequest request = new HttpRequest(this, listRequestType, null, "GetVoiceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("PageNo", pageNo);
        // The server is asked for 30 recordings per page.
        params.put("PageCount", 30);
        request.setResponseListener(this);
        request.execute(params);
    }

    private void requestNewVoices() {
        // No polling until a list reply has set a baseline id.
        if (lastVoiceId == -1) return;

        HttpRequest request = new HttpRequest(this, newRequestType, false, "GetVoiceNew");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("DeviceID", deviceId);
        params.put("VoiceId", lastVoiceId);
        request.setResponseListener(this);
        request.execute(params);
    }

    private void sendCommand(String commandType, String commandParam) {
        // The login name, password and login mode come from saved preferences and go with every
        // command.
        HttpRequest request = new HttpRequest(activity, commandRequestType, true, "SendCommand");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        params.put("deviceId", deviceId);
        params.put("commandType", commandType);
        params.put("commandParam", commandParam);
        request.setResponseListener(this);
        request.execute(params);
    }

    /**
     * Created on the activity's thread, so each tick posted from the polling thread runs
     * requestNewVoices here rather than on the background thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                requestNewVoices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResponse(String requestUrl, int requestType, String result) {
        try {
            if (requestType == listRequestType) {             //获取录音列表
                JSONObject jsonObj = new JSONObject(result);
                int state = jsonObj.getInt("state");
                if (state == 0) {
                    JSONArray jsonArr = jsonObj.getJSONArray("arr");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject json = jsonArr.getJSONObject(i);
                        VoiceItem voice = new VoiceItem();
                        voice.setVoiceId(json.getString("VoiceId"));
                        // Records the id of the first item parsed while the list is still empty.
                        // This is the first array entry of the first page, and it becomes the
                        // polling baseline.
                        if (voices.size() == 0) lastVoiceId = Integer.parseInt(voice.getVoiceId());
                        voice.setPath(json.getString("Path"));
                        voice.setCreateTime(json.getString("CreateTime"));
                        voice.setLength(json.getString("Length"));

                        // Source "1" marks a recording as incoming. Any other value is shown as
                        // outgoing.
                        if (json.getString("Source").equals("1"))
                            voice.setOutgoing(false);
                        else
                            voice.setOutgoing(true);
                        if (voices.size() == 0) lastVoiceId = Integer.parseInt(voice.getVoiceId());
                        // Inserting each item at index 0 reverses the array's order and puts it
                        // above the existing rows. For example, array [A, B, C] followed by old
                        // rows [X] gives [C, B, A, X].
                        voices.add(0, voice);
                    }
                    voiceAdapter.notifyDataSetChanged();
                    // After a pull, the user stays at the top. On the initial load, the list jumps
                    // to the newest row at the bottom.
                    if (refreshing) {
                        voiceListView.onRefreshComplete();
                        refreshing = false;
                    } else {
                        voiceListView.setSelection(voiceListView.getCount() - 1);
                    }
                } else if (state == 2002) {
                    Toast.makeText(Audio.this, R.string.no_result, Toast.LENGTH_LONG).show();
                    if (refreshing) {
                        voiceListView.onRefreshComplete();
                        refreshing = false;
                    }
                    // An empty history still sets a baseline of 0, so polling can start from the
                    // beginning.
                    if (lastVoiceId == -1) lastVoiceId = 0;
                } else if (refreshing) {
                    voiceListView.onRefreshComplete();
                    refreshing = false;
                }
            } else if (requestType == newRequestType) {              //获取最新录音
                JSONObject jsonObj = new JSONObject(result);
                int state = jsonObj.getInt("state");
                if (state == 0) {
                    JSONArray jsonArr = jsonObj.getJSONArray("arr");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject json = jsonArr.getJSONObject(i);
                        VoiceItem voice = new VoiceItem();
                        voice.setVoiceId(json.getString("VoiceId"));
                        voice.setPath(json.getString("Path"));
                        voice.setCreateTime(json.getString("CreateTime"));
                        if (json.getString("Source").equals("1")) voice.setOutgoing(false);
                        else voice.setOutgoing(true);
                        // Polled items do not read a Length field and always get "6".
                        voice.setLength("6");
                        // Ends as the id of the last array entry, so the next poll asks for
                        // recordings after it.
                        lastVoiceId = Integer.parseInt(voice.getVoiceId());
                        voices.add(voice);
                    }
                    voiceAdapter.notifyDataSetChanged();
                    voiceListView.setSelection(voiceListView.getCount() - 1);
                }
            } else if (requestType == commandRequestType) {                //发送录音指令
                JSONObject json = new JSONObject(result);
                // Code 1 shows the sent message, 13 shows the commandsend_save message, and
                // anything else shows the error message.
                int code = json.getInt("Code");
                if (code == 1) {
                    ToastUtil.makeText(R.string.commandsendsuccess).show();
                } else if (code == 13) {
                    ToastUtil.makeText(R.string.commandsend_save).show();
                } else {
                    ToastUtil.makeText(R.string.commandSendError).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        // A new polling thread starts on every resume. It posts a tick at once and then one every
        // 5000 ms until it is interrupted.
        refreshThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (true) {
                        handler.sendEmptyMessage(0);
                        // An interrupt during this sleep throws InterruptedException, which leaves
                        // the loop and ends the thread.
                        Thread.sleep(5000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        refreshThread.start();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Stops polling while the screen is not in front. The next onResume starts a fresh thread.
        if (refreshThread != null) refreshThread.interrupt();
        // Stops any recording still playing when the screen is left.
        voiceAdapter.stopPlaying();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
