package jp.co.galvetia.appc.sdk.android;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.vellato.android.costumeplaycamera.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppCTestTest {
	@Test
	public void screenShowsButtonsAndClosesThroughAppClient() {
		ActivityController<AppCTest> controller = Robolectric.buildActivity(AppCTest.class).setup();
		AppCTest activity = controller.get();
		LinearLayout ll = activity.findViewById(R.id.appc_test_layout);
		assertEquals(3, ll.getChildCount());
		assertEquals("ダイアログ起動", ((Button) ll.getChildAt(0)).getText().toString());
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals("appc_btn_ad_area", content.getTag());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
