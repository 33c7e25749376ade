/*
 * Shows the page whose URL arrives in the "url" extra inside a WebView with script, storage, zoom
 * and geolocation turned on. Links open in the same view, and the progress bar is hidden once a
 * page finishes loading. The back key steps through the page history before it closes the screen.
 */
package com.yw.aodiheng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CommandWeb extends BaseActivity implements View.OnClickListener{
	
	private WebView webView;
	/**
	 * Reference to this activity, used by the click handler to finish it.
	 */
	private CommandWeb self;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command_web);
		
		self = this;
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		
		webView = (WebView)findViewById(R.id.web);
		
		WebSettings configs = webView.getSettings();
		// Script, DOM storage and database support are turned on for pages that need them, and
		// wide viewport plus zoom let wide pages be scaled down.
		configs.setJavaScriptEnabled(true);
		configs.setDomStorageEnabled(true);
		configs.setDatabaseEnabled(true);
		configs.setSupportZoom(true);
		configs.setBuiltInZoomControls(true);
		configs.setLoadsImagesAutomatically(true);
		configs.setUseWideViewPort(true);
		configs.setAllowFileAccess(true);
		
		// 辅助H5地图定位
		String dir = this.getApplicationContext()
				.getDir("database",Context.MODE_PRIVATE).getPath();
		// Location data is kept under the app-private "database" directory found above.
		configs.setGeolocationEnabled(true);
		configs.setGeolocationDatabasePath(dir);
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				// The page asks for the phone's position: given for this visit, not remembered.
				callback.invoke(origin, true, false);
			}
		});
		
		webView.requestFocus();
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded in this view and true is returned, so navigation stays in
				// this WebView instead of opening another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The pb progress bar is hidden when a page finishes, and onPageStarted does not
				// show it again.
				findViewById(R.id.pb).setVisibility(View.GONE);
			}
		});
		applyTheme();
		webView.loadUrl(this.getIntent().getStringExtra("url"));
	}
	
	private void applyTheme(){
		findViewById(R.id.rl_title).setBackgroundResource(App.getInstance().getStyle().getTitleBackground());
		findViewById(R.id.top_line).setBackgroundResource(App.getInstance().getStyle().getTopLineBackground());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_left:
			self.finish();
			// The slide-right transition is set right after finish, so it plays as this screen
			// closes.
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back moves through the web history first and closes the screen only when there is no
			// earlier page; the key is consumed in both cases.
			if(webView.canGoBack()){
				webView.goBack();
			}else{
				finishWithTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
