/*
 * Builds AppCTest through its full lifecycle with Robolectric and checks the layout: two buttons
 * and then a visible red text view. It then clicks each button and checks which activity was
 * started and with what extra. Last, it checks the tag left on the content root and that pressing
 * back finishes the activity.
 */
package jp.co.galvetia.appc.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.vellato.android.costumeplaycamera.R;

@RunWith(RobolectricTestRunner.class)
public class AppCTestTest {
	@Test
	public void screenShowsButtonsAndClosesThroughAppClient() {
		AppCTest activity = Robolectric.buildActivity(AppCTest.class).setup().get();
		LinearLayout ll = activity.findViewById(R.id.appc_test_layout);
		// Exactly three children in a fixed order; the casts below depend on that order.
		assertEquals(3, ll.getChildCount());
		Button dialog = (Button) ll.getChildAt(0), start = (Button) ll.getChildAt(1);
		assertEquals("ダイアログ起動", dialog.getText().toString());
		assertEquals("Float Contents スタート！", start.getText().toString());
		TextView marquee = (TextView) ll.getChildAt(2);
		assertEquals(View.VISIBLE, marquee.getVisibility());
		assertEquals(Color.RED, marquee.getCurrentTextColor());

		dialog.performClick();
		// getNextStartedActivity pops the oldest started intent, so each click is checked before
		// the next one.
		assertEquals(FloatContents.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		start.performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The second button must start the web activity with the extra type set to "pr_list".
		assertEquals("pr_list", web.getStringExtra("type"));

		// resume set up the ad area on the content root; back closes only through AppClient
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("appc_btn_ad_area", content.getTag());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
