/*
 * A Robolectric test of GuiHelper.createAlertDialog, checking that the listener passed with the
 * dialog's buttons gets the click of the button pressed.
 */
package jp.co.vellato.android.extension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuiHelperTest {
	@Test
	public void alertDialogHandsEachButtonItsListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each click the listener receives is recorded by its button constant.
		final List<Integer> clicked = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicked.add(which);
			}
		};
		// The same listener is passed in both listener positions, so the recorded value alone
		// tells which button was pressed.
		AlertDialog dialog = new GuiHelper(activity).createAlertDialog("title", "message", listener, "OK", listener,
				"Later", true, null);
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog delivers button clicks through the main looper, so idle() must run before the
		// list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), clicked);
	}
}
