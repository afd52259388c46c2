/*
 * Stand-in for the AppC ad SDK's marquee ad, which can't be had here: a scrolling one-line
 * text view with a fixed notice and no ad behind it.
 */
package jp.co.galvetia.appc.sdk.android;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class MarkeeView {
	private final TextView mView;

	public MarkeeView(Context context) {
		mView = new TextView(context);
		mView.setText("AppC marquee ad");
		mView.setSingleLine(true);
		mView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		mView.setSelected(true);
	}

	public void setTextColor(String color) {
		mView.setTextColor(Color.parseColor(color));
	}

	public View getView() {
		return mView;
	}
}
