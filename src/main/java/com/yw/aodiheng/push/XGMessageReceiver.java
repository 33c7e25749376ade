/*
 * Receives Tencent XG push callbacks and logs their outcome under the "Push" tag when
 * AppConfig.DEBUG is set. Most callbacks only build a Chinese status text. A successful
 * registration also stores the push token through PrefsManager, the only state this class writes.
 * Most callbacks return early when the context or result object is null. Text messages may carry
 * custom JSON content, and its "key" field is logged.
 */
package com.yw.aodiheng.push;

import android.content.Context;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.galletro.utils.AppConfig;
import com.galletro.utils.PrefsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class XGMessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult notifiShowedRlt) {
		if (context == null || notifiShowedRlt == null) {
			return;
		}
		if (AppConfig.DEBUG)
		Log.d("Push", "通知被展示" + notifiShowedRlt.toString());
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		// The text is built even when DEBUG is off. An errorCode of 0 means success, and any other
		// code is appended to the failure text.
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
		} else {
			text = "反注册失败" + errorCode;
		}
		if (AppConfig.DEBUG)
		Log.d("Push", text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		if (AppConfig.DEBUG)
		Log.d("Push", text);

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"删除成功";
		} else {
			text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
		}
		if (AppConfig.DEBUG)
		Log.d("Push", text);

	}

	// 通知点击回调
	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult message) {
		if (context == null || message == null) {
			return;
		}
		if (AppConfig.DEBUG)
		Log.i("M","onNotifactionClickedResult");
		String text = "";
		// Clicks and clears share this callback and are told apart by action type; any other type
		// falls through with nothing logged.
		if (message.getActionType() == XGPushClickedResult.NOTIFACTION_CLICKED_TYPE) {
			if (AppConfig.DEBUG) {
				text = "通知被点击" + message.toString();
				Log.d("Push", text);
			}

		} else if (message.getActionType() == XGPushClickedResult.NOTIFACTION_DELETED_TYPE) {
			if (AppConfig.DEBUG) {
				text = "通知被清除" + message.toString();
				Log.d("Push", text);
			}
		}

	}

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// The token is saved only when errorCode is 0, so a failed registration leaves any
		// previously stored push id unchanged.
		if (errorCode == 0) {
			text = message + "注册成功";
			PrefsManager.getInstance().setPushId(message.getToken());
		} else {
			text = message + "注册失败，错误码：" + errorCode;
		}
		if (AppConfig.DEBUG)
		Log.d("Push", text);
	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "收到消息:" + message.toString();
		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Null or empty custom content skips parsing. Malformed JSON is caught and only its stack
		// trace printed, so the message text is still logged below.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				// isNull is true both when "key" is absent and when it holds JSON null, so either
				// case logs no custom value.
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					if (AppConfig.DEBUG)
					Log.d("Push", "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (AppConfig.DEBUG)
		Log.d("Push", text);
	}

	
}
