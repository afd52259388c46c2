/*
 * Stand-in for the i-mobile ad SDK, which can't be had here: a plain view that holds the ad
 * area's place in the layouts and shows a dark blue banner. It loads no ads.
 */
package jp.co.imobile.android;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("i-mobile ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0, 0, 128));
	}
}
