/*
 * Stand-in for the AppC ad SDK's floating contents screen, which can't be had here: a plain
 * screen that loads nothing.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FloatContents extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("AppC: Float Contents");
		setContentView(text);
	}
}
