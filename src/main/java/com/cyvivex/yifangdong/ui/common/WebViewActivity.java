/*
 * Shows one fixed server page inside the app. onCreate wires the WebView so links load in place
 * and page progress drives a bar, then starts the load. No other state is kept.
 */
package com.cyvivex.yifangdong.ui.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.Urls;
import com.cyvivex.yifangdong.ui.base.BaseActivity;

/**
 * 服务条款. Shows the policy page from the server, with a progress bar while it loads.
 */
public class WebViewActivity extends BaseActivity {
	private static final String POLICY_URL = Urls.BASE_URL + "/app/policy.html";

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so BaseActivity finds the title bar.
		setContentView(R.layout.common_webview);
		super.onCreate(savedInstanceState);

		webView = (WebView) findViewById(R.id.common_webview);
		progressBar = (ProgressBar) findViewById(R.id.common_webview_pb);

		// 在本页面内打开链接
		webView.setWebViewClient(new WebViewClient());
		// Progress runs from 0 to 100; any report under 100 shows the bar again, so a link that
		// starts a new load brings it back until that load finishes.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		// Loaded on every onCreate, so a recreated activity fetches the page afresh.
		webView.loadUrl(POLICY_URL);
	}
}
