/*
 * Sends one form-encoded POST to a server method and gives the reply text to a listener on the
 * main thread. The caller constructs it with a context, request id, optional progress text and
 * method name, sets a listener, then calls execute. execute fixes the base address, posts the
 * progress dialog, and starts a worker thread that runs post and posts the result back through the
 * same main-thread Handler. The dialog field is shared only by those main-thread posts:
 * showProgress sets it and the reply runnable dismisses and clears it. An IOException becomes the
 * INTERNET_ERROR body, so a listener sees failure as that text rather than as an exception.
 */
package com.galletro.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yw.aodiheng.R;
import com.yw.views.LoadingDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One call to a server method: POSTs the params form-encoded (UTF-8) to {@code <url>/<method>} on
 * a background thread and hands the reply's text to the listener on the main thread. A failed
 * connection gives the text "waring_internet_error" instead.
 */
public class HttpRequest {

    /** The body handed to the listener when the server could not be reached or read. */
    private static final String INTERNET_ERROR = "waring_internet_error";

    /**
     * In milliseconds, applied separately to connecting and to reading, so an unreachable or
     * silent server yields the error body after about ten seconds per stage.
     */
    private static final int TIMEOUT = 10000;

    /**
     * reqId and method are the values given at construction, so one listener can tell several
     * requests apart; body is the reply text or INTERNET_ERROR.
     */
    public interface ResponseListener {
        void onResponse(String method, int reqId, String body);
    }

    private final Context context;
    private final String url;
    private final int reqId;
    private final String method;
    private final String progressMsg;
    /**
     * Read only when the reply is posted, so a listener set any time before then receives it;
     * while null the reply is dropped.
     */
    private ResponseListener listener;
    /**
     * Set by showProgress and cleared by the reply runnable; both go through one main-looper
     * Handler, and the progress post is queued before the thread starts, so the dialog exists
     * before the reply can dismiss it.
     */
    private LoadingDialog loadingDialog;

    /** Talks to the fetched server (pref ServerPath), else to AppConfig.apiUrl. */
    public HttpRequest(Context context, int reqId, boolean showProgress, String method) {
        // A null url makes execute resolve the address through serverUrl when it sends.
        this(context, null, reqId, showProgress, method);
    }

    /** Shows a progress dialog with the given text unless it is null. */
    public HttpRequest(Context context, int reqId, String progressMsg, String method) {
        this(context, null, reqId, progressMsg, method);
    }

    /**
     * showProgress true uses R.string.wait as the dialog text; false leaves progressMsg null,
     * which means no dialog.
     */
    public HttpRequest(Context context, String url, int reqId, boolean showProgress, String method) {
        this(context, url, reqId, showProgress ? context.getString(R.string.wait) : null, method);
    }

    private HttpRequest(Context context, String url, int reqId, String progressMsg, String method) {
        this.context = context;
        this.url = url;
        this.reqId = reqId;
        this.progressMsg = progressMsg;
        this.method = method;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** Sends the request; the reply comes to the listener. */
    public void execute(final Map<String, Object> params) {
        // Lets the worker thread hand the reply to the UI thread, and lets execute show the dialog
        // even when called off the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Resolved before the thread starts, so a later ServerPath change does not affect this
        // request.
        final String base = url != null ? url : serverUrl();
        // A dialog needs an Activity window; with any other context the request runs without one.
        if (progressMsg != null && context instanceof Activity) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The method name is appended as a path segment, e.g. base ".../AppService.asmx"
                // and method "M" give ".../AppService.asmx/M".
                final String body = post(base + "/" + method, params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the listener runs, so the listener starts with no
                        // dialog of this request on screen.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (listener != null) {
                            listener.onResponse(method, reqId, body);
                        }
                    }
                });
            }
        }, "HttpRequest " + method).start();
    }

    private static String serverUrl() {
        String serverPath = PrefsManager.getInstance().getString("ServerPath");
        // TextUtils.isEmpty is true for null and "", so a missing or blank ServerPath falls back
        // to AppConfig.apiUrl.
        return TextUtils.isEmpty(serverPath) ? AppConfig.apiUrl : serverPath;
    }

    private void showProgress() {
        Activity activity = (Activity) context;
        // A finishing activity gets no dialog; loadingDialog stays null and the reply skips the
        // dismiss.
        if (activity.isFinishing()) {
            return;
        }
        loadingDialog = LoadingDialog.create(activity);
        loadingDialog.setMessage(progressMsg);
        // Not cancelable, so it stays up until the reply dismisses it.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    private static String post(String address, Map<String, Object> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined with '&' in the map's iteration order, key and value URL-encoded; a
            // null value is sent empty, e.g. {a=1, b=null} gives "a=1&b=".
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                Object value = param.getValue();
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
            }
            // The byte count, not the character count, is needed for the fixed-length body below.
            byte[] data = form.toString().getBytes(StandardCharsets.UTF_8);

            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            // Sends the body without buffering it and sets Content-Length to data.length.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();

            // HttpURLConnection throws an IOException here for error statuses of 400 and above, so
            // those replies also come back as INTERNET_ERROR.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                reply.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the server declares.
            return new String(reply.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return INTERNET_ERROR;
        } finally {
            // Runs on success and failure alike; connection is null only if the URL could not be
            // opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
