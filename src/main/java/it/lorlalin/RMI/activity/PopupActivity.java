package it.lorlalin.RMI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of a link opened from WebAppViewerActivity2, named by the "urlToOpen" extra.
 */
public class PopupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webview = new WebView(this);
		setContentView(webview);
		webview.loadUrl(getIntent().getStringExtra("urlToOpen"));
	}
}
