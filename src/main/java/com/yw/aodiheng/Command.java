/*
 * Shows the remote commands available for one device and sends the chosen one to the server.
 * onCreate resolves the device, and loadCommands builds the list from a cached definition keyed by
 * model and locale, adding local entries for some showDW values. If the list has entries, their
 * current values are fetched; if it is empty, the format is fetched, cached, and loadCommands runs
 * again. Tapping a row branches on its type: open a screen, web page or SMS dialog; confirm and
 * send with no parameter; or open a parameter form prefilled from commandValues. Every HTTP reply
 * comes back through onResponse, which tells them apart by callbackType.
 */
package com.yw.aodiheng;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yw.db.DeviceStore;
import com.yw.model.CommandItem;
import com.yw.model.ProfileInfo;
import com.yw.views.EditDialog;
import com.yw.views.OptionDialog;
import com.yw.views.ParamView;
import com.yw.views.ToastUtil;
import com.galletro.utils.DisplayListener;
import com.galletro.utils.HttpRequest;
import com.galletro.utils.IconResolver;
import com.galletro.utils.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command extends BaseActivity implements View.OnClickListener, HttpRequest.ResponseListener {
	private Activity activity;
	/**
	 * Set in onCreate and sent as deviceId in the SendCommand and GetCommandSet requests.
	 */
	private int deviceId;
	private DeviceStore deviceStore = new DeviceStore();
	private ProfileInfo deviceInfo;
	
	private ListView listView;
	private CommandAdapter adapter;
	private TextView unreadBadge;
	
	/**
	 * Rows shown by the adapter; loadCommands appends to it rather than replacing it.
	 */
	private List<CommandItem> commands = new ArrayList<CommandItem>();
	/**
	 * Maps a command string to its last known value from GetCommandSet, a "|"-separated string
	 * that fillParams uses to prefill the parameter form.
	 */
	private Map<String, String> commandValues = new HashMap<String, String>();
	
	private OptionDialog optionDialog;

	/**
	 * Callback types passed to HttpRequest and handed back to onResponse, so one listener can tell
	 * the three requests apart.
	 */
	private final int TYPE_SEND = 0;
	private final int TYPE_GET_SET = 1;
	private final int TYPE_GET_FORMAT = 2;
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.mipmap.pic_logo)
			.showImageOnFail(R.mipmap.pic_logo).cacheInMemory(true)
			.cacheOnDisc(true).build();
	private IconResolver iconResolver = new IconResolver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.command);
		App.getInstance().addActivity(this);
		
		// -1 marks a missing extra, and the stored selected device id is used in its place.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		if (deviceId == -1) {
			deviceId = PrefsManager.getInstance().getInt("SelectDeviceID");
		}
		
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		unreadBadge = (TextView) findViewById(R.id.tv_unread_msg);
		listView = (ListView) findViewById(R.id.lv);
		applyTheme();
		
		deviceInfo = deviceStore.getDevice(deviceId);

		// Runs before the adapter is created, so the first list drawn already holds any cached
		// commands.
		loadCommands(true);
		
		adapter = new CommandAdapter(activity);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				switch (commands.get(position).getType()) {
				case 0:
					// built-in screen or web page
					if (commands.get(position).getCommand().equals("long_audio")) {
						Intent intent = new Intent(activity, Audio.class);
						intent.putExtra("DeviceID", deviceId);
						startActivity(intent);
					} else if (commands.get(position).getCommand().equals("offline_activation")) {
						EditDialog editDialog = new EditDialog(activity, R.string.offline_activation);
						editDialog.setOnETClickListener(new EditDialog.ETClickListener() {
							@Override
							public void onETClick(String content) {
								if (TextUtils.isEmpty(content)) {
									ToastUtil.makeText(R.string.input_phone_num).show();
				                    return;
								}
								// The number is stored under a key that includes the device id, so
								// the dialog below prefills it for the same device next time.
								PrefsManager.getInstance().putString("ALAPhone DeviceID" + String.valueOf(deviceId), content);
								SmsManager smsManager = SmsManager.getDefault();
								smsManager.sendTextMessage(content, null, "LMT,0#", null, null);
							}
						});
						editDialog.show();
						// inputView exists only once the dialog is shown.
						editDialog.inputView.setInputType(InputType.TYPE_CLASS_PHONE);
						editDialog.inputView.setHint(R.string.PhoneNumber);
						editDialog.inputView.setText(PrefsManager.getInstance().getString("ALAPhone DeviceID" + String.valueOf(deviceId)));
					} else {
						Intent intent = new Intent(activity, CommandWeb.class);
						intent.putExtra("url", commands.get(position).getCommand());
						startActivity(intent);
					}
					break;
				case 1:
					// command without parameters, sent after confirmation
					optionDialog = new OptionDialog(activity, commands.get(position).getName());
					optionDialog.setOnOKClickListener(new OptionDialog.OkClickListener() {
						@Override
						public void onOkClick() {
							// Parameterless commands send an empty param string.
							sendCommand(commands.get(position).getCommand(), "", commands.get(position).getRequest());
						}
					});
					optionDialog.show();
					// The dialog shows the command's config text as extra detail before the user
					// confirms.
					optionDialog.valueView.setText(commands.get(position).getConfig());
					optionDialog.valueView.setVisibility(View.VISIBLE);
					break;
				case 2:
					// command with parameters
					showCommandDialog(commands.get(position));
					break;
				default:
					break;
				}
			}
		});
		
		// Paired with unregisterUnreadReceiver in onDestroy.
		registerUnreadReceiver();
	}

	private void applyTheme() {
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}
	
	/**
	 * With getFormat false no format request is made, so the call from onResponse cannot start
	 * another fetch when the freshly cached format still yields no commands.
	 */
	private void loadCommands(boolean getFormat) {
		try {
			JSONObject jo;
			
			// The command list is cached per device model and locale, so a change of language
			// reads a different cache entry and may fall back to fetching the format again.
			jo = new JSONObject(PrefsManager.getInstance().getStringWithSuffix("DeviceSet", "Model"+deviceInfo.getModel()+"Language"+Locale.getDefault().toString()));
			JSONArray list = jo.getJSONArray("set");
			for (int i = 0; i < list.length(); i++) {
				JSONObject cmd = list.getJSONObject(i);
				CommandItem ci = new CommandItem();
				// Each item carries the device's showDW value.
				ci.setModel(deviceInfo.getShowDW());
				ci.setName(cmd.getString("name"));
				ci.setPic(cmd.getString("pic"));
				ci.setType(cmd.getInt("type"));
				ci.setCommand(cmd.getString("command"));
				ci.setRequest(cmd.getInt("request"));
				ci.setConfig(cmd.getString("config"));
				// msg is optional in the cached entry; the other fields are required, and a
				// missing one throws JSONException, which stops the loop and skips the extra
				// entries below.
				if (cmd.has("msg")) {
					ci.setMsg(cmd.getString("msg"));
				}
				commands.add(ci);
			}
			
			// These showDW values get a local long_audio entry of type 0, which the click handler
			// opens as the Audio screen.
			if (deviceInfo.getShowDW() == 182 || deviceInfo.getShowDW() == 5016 || deviceInfo.getShowDW() == 162 || deviceInfo.getShowDW() == 183
					|| deviceInfo.getShowDW() == 107 || deviceInfo.getShowDW() == 47 || deviceInfo.getShowDW() == 192) {
				CommandItem ci = new CommandItem();
				ci.setModel(deviceInfo.getShowDW());
				ci.setName(getString(R.string.long_audio));
				ci.setPic("audio_icon");
				ci.setType(0);
				ci.setCommand("long_audio");
				ci.setRequest(0);
				ci.setConfig("");
				commands.add(ci);
			}
			
			// Only showDW 182 gets the offline_activation entry, which sends an SMS instead of an
			// HTTP request.
			if (deviceInfo.getShowDW() == 182) {
				CommandItem ci = new CommandItem();
				ci.setModel(deviceInfo.getShowDW());
				ci.setName(getString(R.string.offline_activation));
				ci.setPic("lxjh_icon");
				ci.setType(0);
				ci.setCommand("offline_activation");
				ci.setRequest(0);
				ci.setConfig("");
				commands.add(ci);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any entry, cached or local, means the format is known, so only the current values are
		// fetched; an empty list leads to a format fetch when getFormat allows it.
		if (commands.size() > 0) {
			requestCommandSet();
		} else if (getFormat) {
			requestDeviceSetFormat();
		}
	}

	Dialog paramDialog;
	private void showCommandDialog(final CommandItem ci) {
		// Cancels any earlier form so only one parameter dialog is open at a time.
		if (paramDialog != null) {
			paramDialog.cancel();
		}
		View view = getLayoutInflater().inflate(R.layout.dialog_custom, null);
		paramDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		paramDialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		WindowManager.LayoutParams lp = paramDialog.getWindow().getAttributes();
		// These sizes take effect through onWindowAttributesChanged just before show.
		lp.width = WindowManager.LayoutParams.FILL_PARENT; // Match parent
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		LinearLayout parentLayout = (LinearLayout) view.findViewById(R.id.ll);
		final ParamView paramView = new ParamView(activity, ci);
		View paramViewView = paramView.createView();
		parentLayout.addView(paramViewView);
		
		// Must run after createView, because fillParams reads the views list that createView
		// fills.
		fillParams(paramView);
		
		// Title
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText(ci.getName());

		Button cancelButton = (Button) view.findViewById(R.id.btn_a);
		Button okButton = (Button) view.findViewById(R.id.btn_b);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paramDialog.cancel();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitParams(paramView);
			}
		});

		paramDialog.onWindowAttributesChanged(lp);
		paramDialog.setCanceledOnTouchOutside(true);
		paramDialog.show();
	}
	
	private void fillParams(ParamView paramView) {
		// Without a value from GetCommandSet the fields keep ParamView's defaults.
		if (!commandValues.containsKey(paramView.item.getCommand())) {
			return;
		}
		
		String values = commandValues.get(paramView.item.getCommand());
		// The pipe is escaped because split takes a regex; a stored "30|1" becomes ["30", "1"],
		// one entry per field in order.
		String[] valueArray = values.split("\\|");
		
		System.out.println("size:"+paramView.types.size());
		for (int i = 0; i < paramView.types.size(); i++) {
			switch (paramView.types.get(i)) {
			case 0:
				EditText et = (EditText) paramView.views.get(i);
				// Fields past the end of the stored value are left as they are, so a shorter value
				// fills only the leading fields.
				if (i < valueArray.length) {
					et.setText(valueArray[i]);
				}
				break;
			case 1:
				Spinner s = (Spinner) paramView.views.get(i);
				if (i < valueArray.length) {
					// The fifth "-"-separated part of a spinner's format holds its comma-separated
					// options; a stored value of "b" with options "a,b,c" selects index 1.
					String[] formatArray = paramView.formats[i].split("-");
					String[] options = formatArray[5].split(",");
					// If no option matches, the spinner keeps its current selection.
					for (int j = 0; j < options.length; j++) {
						if (options[j].equals(valueArray[i])) {
							s.setSelection(j);
							break;
						}
					}
				}
				break;
			case 2:
				EditText et1 = (EditText) paramView.views.get(i);
				if (i < valueArray.length) {
					et1.setText(valueArray[i]);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds one "|"-separated string from the fields in order and sends it; any field that fails
	 * its check shows a toast and returns, leaving the dialog open and nothing sent.
	 */
	private void submitParams(ParamView paramView) {
		String param = "";
		
		for (int i = 0; i < paramView.types.size(); i++) {
			switch (paramView.types.get(i)) {
			case 0:
				EditText et = (EditText) paramView.views.get(i);
				// Type 0 fields are checked against their format by isValid, unlike type 2 fields,
				// which only go through isRequiredValid.
				if (paramView.isValid(paramView.formats[i], et.getText().toString())) {
					param = param + et.getText().toString();
				} else {
					ToastUtil.makeText(R.string.entered_correctly_please).show();
					return;
				}
				break;
			case 1:
				Spinner s = (Spinner) paramView.views.get(i);
				String[] formatArray = paramView.formats[i].split("-");
				String[] options = formatArray[5].split(",");
				// The selected option text is sent, not its index, matching what fillParams
				// compares against.
				param = param + options[s.getSelectedItemPosition()];
				break;
			case 2:
				EditText et1 = (EditText) paramView.views.get(i);
				if (paramView.isRequiredValid(paramView.formats[i], et1.getText().toString())) {
					param = param + et1.getText().toString();
				} else {
					ToastUtil.makeText(R.string.no_null).show();
					return;
				}
				break;
			default:
				break;
			}
			
			// A separator goes between fields but not after the last; fields "10", "on", "x" give
			// "10|on|x".
			if (i < paramView.types.size() - 1) {
				param = param + "|";
			}
		}
		
		sendCommand(paramView.item.getCommand(), param, paramView.item.getRequest());
		// The dialog closes right after the request starts, before any reply.
		paramDialog.cancel();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finishWithTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.btn_right:
			// Opening the record screen clears the stored unread count for the selected user, so
			// the badge hides on the next onResume.
			PrefsManager.getInstance().putLoginModeValue(
					"UnReadMsg",
					PrefsManager.getInstance()
							.getInt("SelectUserID"),
					0);
			Intent intent = new Intent(activity, CommandRecord.class);
			intent.putExtra("DeviceID", deviceId);
			startActivity(intent);
			this.overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		}
	}
	
	/**
	 * Every request carries the stored login name, password and login mode along with the device
	 * and command; the reply arrives in onResponse as TYPE_SEND.
	 */
	private void sendCommand(String command, String param, int status) {
		HttpRequest req = new HttpRequest(activity, TYPE_SEND, true,
				"SendCommand");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		params.put("commandType", command);
		params.put("commandParam", param);
		req.setResponseListener(this);
		req.execute(params);
	}
	
	private void requestCommandSet() {
		HttpRequest req = new HttpRequest(activity, TYPE_GET_SET, true,
				"GetCommandSet");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("deviceId", deviceId);
		req.setResponseListener(this);
		req.execute(params);
	}
	
	/**
	 * Asks for command formats in the current locale; the reply may cover several models, each
	 * cached under its own key.
	 */
	private void requestDeviceSetFormat() {
		HttpRequest req = new HttpRequest(activity, TYPE_GET_FORMAT, true,
				"GetDeviceSetFormat");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("loginName", PrefsManager.getInstance().getString("LoginName"));
		params.put("password", PrefsManager.getInstance().getString("LoginPwd"));
		params.put("loginType", PrefsManager.getInstance().getInt("LoginMode"));
		params.put("language", Locale.getDefault().toString());
		req.setResponseListener(this);
		req.execute(params);
	}

	@Override
	public void onResponse(String method, int callbackType, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			if (callbackType == TYPE_SEND) {
				int code = jo.getInt("Code");
				// After a successful send the current values are fetched again, so the next form
				// opens with the new values.
				if (code == 1) {
					ToastUtil.makeText(R.string.commandsendsuccess).show();
					requestCommandSet();
				} else if(code == 13){
                    ToastUtil.makeText(R.string.commandsend_save).show();
                } else {
					ToastUtil.makeText(R.string.commandSendError).show();
				}
			} else if (callbackType == TYPE_GET_SET) {
				jo.getInt("Code");
				
				// Each entry overwrites any earlier value for the same command.
				JSONArray cmdValues = jo.getJSONArray("List");
				for (int i = 0; i < cmdValues.length(); i++) {
					JSONObject cmd = cmdValues.getJSONObject(i);
					commandValues.put(cmd.getString("Command"), cmd.getString("Value"));
				}
			} else if (callbackType == TYPE_GET_FORMAT) {
				int code = jo.getInt("Code");
				if (code == 1) {
					JSONArray list = jo.getJSONArray("list");
					// Walking the list backwards means that if a model appears twice, the earlier
					// entry in the list is written last and is the one kept.
					for (int i = list.length()-1; i >= 0; i--) {
						JSONObject device = list.getJSONObject(i);
						PrefsManager.getInstance().putStringWithSuffix("DeviceSet","Model"+device.getString("model")+"Language"+Locale.getDefault().toString(), 
								device.toString());
					}
					// Rebuilds the list from the new cache without requesting the format again,
					// then redraws it.
					loadCommands(false);
					adapter.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A count above 99 shows "99+", 1 to 99 shows the number, and 0 or below hides the badge; a
	 * stored 120 shows "99+".
	 */
	private void refreshUnreadBadge() {
		if (PrefsManager.getInstance().getLoginModeValue(
				"UnReadMsg",
				PrefsManager.getInstance().getInt(
						"SelectUserID")) > 0) {
			if (PrefsManager.getInstance().getLoginModeValue(
					"UnReadMsg",
					PrefsManager.getInstance().getInt(
							"SelectUserID")) > 99) {
				unreadBadge.setText("99+");
			} else {
				unreadBadge
						.setText(PrefsManager
								.getInstance()
								.getLoginModeValue(
										"UnReadMsg",
										PrefsManager
												.getInstance()
												.getInt(
														"SelectUserID"))
								+ "");
			}
			unreadBadge.setVisibility(View.VISIBLE);
		} else {
			unreadBadge.setVisibility(View.GONE);
		}
	}
	
	private void registerUnreadReceiver() {
		IntentFilter unreadFilter = new IntentFilter(
				"aodiheng.BrodcastForUnreadMsg");
		// Priority only orders receivers for ordered broadcasts of this action.
		unreadFilter.setPriority(5);
		registerReceiver(unreadReceiver, unreadFilter);
	}
	
	private void unregisterUnreadReceiver() {
		// unregisterReceiver throws if the receiver is not registered; catching it lets onDestroy
		// finish.
		try {
			unregisterReceiver(unreadReceiver);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Theme and badge are refreshed on each return to this screen, since either may have
		// changed elsewhere.
		applyTheme();
		refreshUnreadBadge();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterUnreadReceiver();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back uses the same slide-out animation as the left title button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Redraws the badge whenever the unread broadcast arrives while the screen is alive.
	 */
	private BroadcastReceiver unreadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshUnreadBadge();
		}
	};
	
	class ViewHolder {
		ImageView icon;
		TextView nameView;
	}
        
	private class CommandAdapter extends BaseAdapter {
		private Context context;
		
		public CommandAdapter(Context context) {
			this.context = context;
			// Configures the shared ImageLoader with default settings before getView first uses
			// it.
			imageLoader.init(ImageLoaderConfiguration.createDefault(context));
		}
		
		@Override
		public int getCount() {
			return commands.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder holder = new ViewHolder();
			View item = LayoutInflater.from(context).inflate(
					R.layout.command_item, parent, false);
			
			holder.icon = (ImageView) item.findViewById(R.id.iv);
			holder.nameView = (TextView) item.findViewById(R.id.tv_name);
			// Pics containing "http" load through the image loader, which falls back to the logo
			// when the load fails or the address is empty; other pics are resolved by name to a
			// local drawable.
			if (commands.get(position).getPic().contains("http")) {
				imageLoader.displayImage(commands.get(position).getPic(),
						holder.icon, displayOptions, new DisplayListener());
			} else {
				holder.icon.setImageResource(iconResolver.resolve(commands.get(
						position).getPic()));
			}
			holder.nameView.setText(commands.get(position).getName());
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
}
