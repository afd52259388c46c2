/*
 * Stand-in for the AppC ad SDK's terms-of-use dialog, which can't be had here: there are no
 * terms to agree to, so it shows nothing.
 */
package jp.co.galvetia.appc.sdk.android;

import android.app.Activity;

public class AgreementDialogHelper {
	public AgreementDialogHelper(Activity activity) {
	}
}
