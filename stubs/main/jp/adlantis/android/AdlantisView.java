/*
 * Stand-in for the Adlantis ad SDK, which can't be had here: a plain view that holds the ad
 * area's place in the layouts and shows a grey banner. It loads no ads.
 */
package jp.adlantis.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdlantisView extends TextView {
	public AdlantisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Adlantis ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.DKGRAY);
	}
}
