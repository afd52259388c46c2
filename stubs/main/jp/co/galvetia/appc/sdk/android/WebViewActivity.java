/*
 * Stand-in for the AppC ad SDK's list of other apps, which can't be had here: a plain screen
 * that names the list it was asked for (extra "type") and loads nothing.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("AppC: " + getIntent().getStringExtra("type"));
		setContentView(text);
	}
}
