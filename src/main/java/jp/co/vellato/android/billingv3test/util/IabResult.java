/*
 * Pairs a response code with a message; only code 0 counts as success.
 */
package jp.co.vellato.android.billingv3test.util;

/**
 * 課金処理の結果 (レスポンスコードとメッセージ)
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// The code is appended to the message, e.g. IabResult(3, "X") gives "X (response: 3)".
		mMessage = message + " (response: " + response + ")";
	}

	/** BILLING_RESPONSE_RESULT_OK (0) だけが成功 */
	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}
}
