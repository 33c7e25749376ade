/*
 * Lists one device's geofences from the server and lets the user open, add or delete them. The
 * device ID comes from the "DeviceID" extra, falling back to the selected device in PrefsManager,
 * and is passed to FenceEdit both when a row is tapped and when the right button adds a fence. A
 * long press stores the row in selectedIndex, asks for confirmation and sends a delete request;
 * the row is removed locally only after Code 1. A RESULT_OK return from FenceEdit clears the list
 * and reloads it. FenceAdapter renders the shared fences list directly.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.model.GeoFence;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.PrefsManager;
import com.yw.views.ToastUtil;
import com.yw.views.ClearShareDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
    private Activity activity;
    private ListView listView;
    private FenceAdapter adapter;
    /**
     * Backing list shared by the adapter and both response branches. List replies append to it, so
     * it must be cleared before a reload, as onActivityResult does.
     */
    private List<GeoFence> fences = new ArrayList<GeoFence>();
    ClearShareDialog confirmDialog;
    /**
     * Set by a long press and read later by deleteFence and by the delete reply, which both index
     * into fences with it.
     */
    private int selectedIndex;

    /**
     * ACTION_LIST and ACTION_DELETE are the HttpRequest request ids that onResponse dispatches on.
     * Edit results come back with request code REQUEST_EDIT.
     */
    private final int ACTION_LIST = 0, ACTION_DELETE = 1, REQUEST_EDIT = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fence);
        App.getInstance().addActivity(this);
        activity = this;
        // -1 marks a missing extra, in which case the selected device from preferences is used.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
        }

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_right).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.lv);
        adapter = new FenceAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, FenceEdit.class);
                intent.putExtra("DeviceID", deviceId);
                // Passing the existing GeoFence opens FenceEdit on that fence; the add path in
                // onClick omits this extra.
                intent.putExtra("FenceModel", fences.get(position));
                startActivityForResult(intent, REQUEST_EDIT);
            }

        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                showDeleteDialog();
                // Returning true consumes the long press so the item click does not also open the
                // editor.
                return true;
            }
        });

        loadFences();
        applyTheme();
    }

    private void applyTheme() {
        findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
        findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                // The left button finishes without a custom animation, while the back key uses the
                // push_left transition.
                finish();
                break;
            case R.id.btn_right:
                Intent intent = new Intent(activity, FenceEdit.class);
                intent.putExtra("DeviceID", deviceId);
                // No "FenceModel" extra is sent, so FenceEdit starts without an existing fence.
                startActivityForResult(intent, REQUEST_EDIT);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;

            default:
                break;
        }
    }

    private void showDeleteDialog() {
        if (confirmDialog != null)
            confirmDialog.cancel();
        confirmDialog = new ClearShareDialog(activity, R.string.sure_del);
        confirmDialog.show();
        confirmDialog.confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.cancel();
                // Only the confirm button deletes; dismissing the dialog leaves the list
                // unchanged.
                deleteFence();
            }
        });
    }

    private int deviceId;

    private void loadFences() {
        HttpRequest request = new HttpRequest(activity, ACTION_LIST, true, "GetGeofenceList");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));

        // As in the other requests, login mode 2 sends the device ID and other modes send "0".
        if (PrefsManager.getInstance().getInt("LoginMode") == 2) {
            params.put("deviceId", deviceId);
        } else {
            params.put("deviceId", "0");
        }

        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
        params.put("mapType", PrefsManager.getInstance().getString("MapType"));
        request.setResponseListener(this);
        request.execute(params);
    }

    private void deleteFence() {
        HttpRequest request = new HttpRequest(activity, ACTION_DELETE, true, "DelGeoFence");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
        params.put("password", PrefsManager.getInstance().getString("LoginPwd"));

        params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));

        // Uses the fence at the long-pressed index, so the list must not have changed since the
        // long press.
        params.put("geoFenceId", fences.get(selectedIndex).getGeofenceID());
        request.setResponseListener(this);
        request.execute(params);
    }

    @Override
    public void onResponse(String method, int requestId, String response) {
        try {
            JSONObject obj = new JSONObject(response);
            if (requestId == ACTION_LIST) {
                int status = obj.getInt("Code");
                if (status == 1) {
                    // Each item needs every key read below; a missing key throws JSONException,
                    // which the outer catch only prints.
                    JSONArray array = obj.getJSONArray("GeoFenceList");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        GeoFence fence = new GeoFence();
                        fence.setGeofenceID(json.getInt("GeofenceID"));
                        fence.setFenceName(json.getString("FenceName"));
                        fence.setGeoFenceType(json.getString("GeoFenceType"));
                        fence.setLatitude(json.getDouble("Latitude"));
                        fence.setLongitude(json.getDouble("Longitude"));
                        fence.setRadius(json.getInt("Radius"));
                        fence.setEntry(json.getString("Entry"));
                        fence.setExit(json.getString("Exit"));
                        fence.setCreatedTime(json.getString("CreatedTime"));
                        // Appended rather than replaced, so a second list reply without clearing
                        // would duplicate rows.
                        fences.add(fence);
                    }

                    adapter.notifyDataSetChanged();
                } else if (status != 2) {
                    // Code 2 means an empty list and shows no error
                    ToastUtil.makeText(R.string.get_data_fail).show();
                }
            } else if (requestId == ACTION_DELETE) {
                int status = obj.getInt("Code");
                if (status == 1) {
                    // Removes by the stored index, the same row whose ID was sent in deleteFence.
                    fences.remove(selectedIndex);
                    adapter.notifyDataSetChanged();
                    ToastUtil.makeText(R.string.delete_success).show();
                } else {
                    ToastUtil.makeText(R.string.del_fail).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the outer fences list directly, so getCount always follows that list. getItem returns
     * the position rather than the fence.
     */
    private class FenceAdapter extends BaseAdapter {
        private Context context;

        public FenceAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            return fences.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            FenceViewHolder holder;
            // Inflates a row only when no recycled view is given, storing the view holder in the
            // tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                holder = new FenceViewHolder();
                v = LayoutInflater.from(context).inflate(R.layout.fence_item, parent, false);
                holder.nameView = (TextView) v.findViewById(R.id.tv_name);
                holder.latView = (TextView) v.findViewById(R.id.tv_lat);
                holder.lngView = (TextView) v.findViewById(R.id.tv_lng);
                holder.radiusView = (TextView) v.findViewById(R.id.tv_radius);
                holder.typeIcon = (ImageView) v.findViewById(R.id.iv_type);
                holder.entryIcon = (ImageView) v.findViewById(R.id.iv_entry);
                holder.exitIcon = (ImageView) v.findViewById(R.id.iv_exit);
                v.setTag(holder);
            } else {
                holder = (FenceViewHolder) convertView.getTag();
            }

            holder.nameView.setText(fences.get(position).getFenceName());
            // Shows coordinates to four decimals; for example, 22.543096 is rendered as "22.5431".
            DecimalFormat df = new DecimalFormat("0.0000");
            holder.latView.setText(df.format(fences.get(position).getLatitude()));
            holder.lngView.setText(df.format(fences.get(position).getLongitude()));
            holder.radiusView.setText(String.valueOf(fences.get(position).getRadius()));

            // The string "1" means the alert is enabled; any other value, including "0", shows the
            // off icon.
            if (fences.get(position).getEntry().equals("1")) {
                holder.entryIcon.setImageResource(R.drawable.entry_on);
            } else {
                holder.entryIcon.setImageResource(R.drawable.entry_off);
            }

            if (fences.get(position).getExit().equals("1")) {
                holder.exitIcon.setImageResource(R.drawable.exit_on);
            } else {
                holder.exitIcon.setImageResource(R.drawable.exit_off);
            }

            // Type "1" shows the home icon, "2" the company icon, and any other string the generic
            // icon.
            if (fences.get(position).getGeoFenceType().equals("1")) {
                holder.typeIcon.setImageResource(R.drawable.ic_home);
            } else if (fences.get(position).getGeoFenceType().equals("2")) {
                holder.typeIcon.setImageResource(R.drawable.ic_company);
            } else {
                holder.typeIcon.setImageResource(R.drawable.ic_other);
            }

            return v;
        }

    }

    class FenceViewHolder {
        TextView nameView;
        TextView latView;
        TextView lngView;
        TextView radiusView;
        ImageView typeIcon;
        ImageView entryIcon;
        ImageView exitIcon;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return from FenceEdit triggers a reload. The list is cleared first
        // because list replies append.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            fences.clear();
            // Notifying after the clear empties the visible list while the reload request is
            // pending.
            adapter.notifyDataSetChanged();
            loadFences();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A back key press closes the screen with the push_left animation and consumes the
            // event; other keys fall through.
            finishWithTransition(R.anim.push_left_in, R.anim.push_left_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
