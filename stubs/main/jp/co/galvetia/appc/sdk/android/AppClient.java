/*
 * Stand-in for the AppC ad SDK's client, which can't be had here. The button-linked ad area is
 * only a tag on its parent view; closing hands the activity straight to the system, as the real SDK does
 * after its ad, without calling the activity's own (overridden) finish() again.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;

public class AppClient {
	private static AppClient sInstance;

	public static synchronized AppClient getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppClient();
		}
		return sInstance;
	}

	/** Marks the ad area as set up for this screen: the parent's tag names it. */
	public void callBackBtnAdAreaInit(ViewGroup parent) {
		parent.setTag("appc_btn_ad_area");
	}

	/** Closes the screen that holds the ad area. */
	public void callBackBtnAdArea(ViewGroup parent) {
		Context context = parent.getContext();
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		((Activity) context).finishAndRemoveTask();
	}
}
