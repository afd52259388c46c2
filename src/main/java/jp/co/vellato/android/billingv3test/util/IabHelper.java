/*
 * Talks to the Play Store in-app billing service at API version 3. startSetup checks that the
 * service resolves, binds it and asks isBillingSupported for "inapp", reporting to
 * OnIabSetupFinishedListener; the connected binder is kept in mService. queryInventoryAsync reads
 * mService, pages through getPurchases on a worker thread, checks each purchase's signature
 * against the public key, fills an Inventory and posts the result to the main thread. dispose
 * unbinds and clears mService, so queryInventoryAsync belongs between a successful setup and
 * dispose.
 */
package jp.co.vellato.android.billingv3test.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.co.vellato.android.extension.Logger;

/**
 * Google Playのアプリ内課金サービス(バージョン3)とのやり取り。
 * サービスにbindして課金が使えるかを確かめ、所有アイテムを問い合わせる。
 */
public class IabHelper {
	// 課金サービスのレスポンスコード
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also returned by this helper itself when no billing service resolves or binding fails.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// このヘルパー自身のエラー
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Bundle key of the paging token; queryPurchases keeps calling getPurchases while it is
	 * non-empty.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Tied to the main looper, so queryInventoryAsync's listener runs on the main thread whichever
	 * thread called it.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected runs; cleared again on disconnect and by dispose.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * base64PublicKey: 購入の署名を確かめるためのアプリの公開鍵(X.509, RSA)。所有アイテムは
	 * それぞれこの鍵で署名を確かめ、確かめられないものは受け取らない。
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * 課金サービスにbindし、アイテム課金(inapp)がバージョン3で使えるかを確かめる。
	 * ストアの無い端末では、その場で失敗を返す。
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// The intent is pinned to the store package; when nothing resolves, setup fails at once
		// without binding.
		List<ResolveInfo> services = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
		if (services == null || services.isEmpty()) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
			return;
		}
		// After a successful bind the listener is called from here, later and asynchronously,
		// instead of from startSetup itself.
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Any non-zero code from the service, such as 3 for billing unavailable, is passed
				// to the listener unchanged.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}
		};
		// When bindService returns false no connection callback will come, so the failure is
		// reported here and the connection dropped so dispose does not unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service could not be bound."));
		}
	}

	/**
	 * 所有アイテムを別スレッドで問い合わせ、結果をメインスレッドでlistenerに渡す。
	 * startSetupが成功してから呼ぶこと。
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// mService is read once here, so the worker keeps using this binder even if the field is
		// cleared later.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(service, inv);
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult queryResult = result;
				// The Inventory is handed over even on failure, holding whatever purchases were
				// added before the error.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Each call passes the previous page's continuation token, null on the first. Example: a first
	 * page with two purchases and token "t", then a page with one and no token, leaves three
	 * purchases in inv and returns OK.
	 */
	private IabResult queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			logDebug("Calling getPurchases with continuation token: " + continueToken);
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The two lists are matched by index, so both are needed; a missing one ends the query
			// as IABHELPER_BAD_RESPONSE.
			if (purchaseDataList == null || signatureList == null) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "getPurchases() returned no purchase data list.");
			}
			for (int i = 0; i < purchaseDataList.size(); i++) {
				String purchaseData = purchaseDataList.get(i);
				// One failed signature fails the whole query; purchases already added stay in inv.
				if (!verifyPurchase(purchaseData, signatureList.get(i))) {
					return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for a purchase.");
				}
				inv.addPurchase(new Purchase(purchaseData));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * 購入データの署名(SHA1withRSA)をアプリの公開鍵で確かめる。鍵や署名が読めなければfalse。
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded on every call; bad Base64 here or in the signature throws
			// IllegalArgumentException, caught below as false.
			byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * 購入フローの結果を処理したらtrue。購入フローはこのヘルパーからは始めない(画面に購入の
	 * 入口がない)ので、どの結果もこのヘルパーのものではなく、呼び出し元が処理する。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false, so the caller handles every activity result itself.
		logDebug("handleActivityResult: no purchase flow in progress (requestCode " + requestCode + ")");
		return false;
	}

	/**
	 * 課金サービスとの接続を切る
	 */
	public void dispose() {
		logDebug("Disposing.");
		// mServiceConn is non-null only after a bind that returned true, and it is cleared here,
		// so unbindService runs at most once per bind.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
	}

	/**
	 * Messages reach Logger only after enableDebugLogging(true).
	 */
	private void logDebug(String msg) {
		if (mDebugLog) {
			Logger.d("IabHelper: " + msg);
		}
	}
}
