/*
 * Drives the version 2 in-app billing service. Each operation becomes a BillingRequest, which is
 * sent at once if mService is connected and otherwise queued in mPendingRequests while bindService
 * completes. onServiceConnected drains the queue and then unbinds, so later results arrive as
 * broadcasts through mReceiver. A response-code broadcast is matched to its request by request id
 * in mSentRequests. A notify broadcast starts GetPurchaseInformation, whose purchase-state
 * broadcast is matched by nonce through mKnownNonces or mRestoreRequests, passed to
 * ResponseHandler, and then confirmed with ConfirmNotifications.
 */
package jp.co.vellato.android.spcms.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import jp.co.vellato.android.spcms.BillingServiceManager;
import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.billing.Consts.PurchaseState;
import jp.co.vellato.android.spcms.billing.Consts.ResponseCode;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GooglePlay のアプリ内課金サービス(version 2)に bind してリクエストを送り、
 * 結果を {@link ResponseHandler} に渡すクラス
 * <p/>
 * リクエストはサービスに bind できてから送り、送り終わると unbind する。
 * 非同期の結果(レスポンスコード、購入通知、購入状態の変化)は GooglePlay からの broadcast で受け取る。
 * {@link jp.co.vellato.android.spcms.SpCms#createBillingService(Context)} で作り、メインスレッドで使う
 */
public class BillingService implements BillingServiceManager, ServiceConnection {

	private static final String TAG = "SPCMSSDK";
	/**
	 * Nonces come from SecureRandom, so a purchase-state broadcast matches a request only when it
	 * carries a value this instance generated.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private Context mContext;
	private IMarketBillingService mService;
	/**
	 * True from a successful bindService until the unbind in onServiceConnected; while it is true,
	 * further requests join the queue instead of binding again.
	 */
	private boolean mBinding;
	private BillingObserver mObserver;
	/**
	 * Prevents a repeated unregister, since unregisterReceiver throws IllegalArgumentException for
	 * a receiver that is not registered.
	 */
	private boolean mReceiverRegistered;

	/** bind の完了を待っているリクエスト */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** 非同期のレスポンスコードを待っているリクエスト(request id ごと) */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();
	/** GET_PURCHASE_INFORMATION で送った nonce */
	private final HashSet<Long> mKnownNonces = new HashSet<Long>();
	/** 復元中の RestoreTransactions(nonce ごと) */
	private final HashMap<Long, RestoreTransactions> mRestoreRequests = new HashMap<Long, RestoreTransactions>();

	/** GooglePlay からの broadcast を受け取る */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcast(intent);
		}
	};

	/**
	 * コンテキストを設定し、GooglePlay からの broadcast の受信を始める
	 *
	 * @param context
	 *         コンテキスト(アプリケーションのコンテキストを使う)
	 */
	public void attachContext(Context context) {
		// Must be called before any request, because makeRequestBundle, binding and the receiver
		// all use mContext.
		mContext = context.getApplicationContext();
		registerReceiver();
	}

	private void registerReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_NOTIFY);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		// GooglePlay は別アプリなので、Android 13 以降は EXPORTED を指定する
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			mContext.registerReceiver(mReceiver, filter);
		}
		mReceiverRegistered = true;
	}

	@Override
	public boolean checkBillingSupported(BillingItemType type) {
		// A true result only means the request was sent or queued; the support answer itself goes
		// to ResponseHandler.checkBillingSupportedResponse.
		return new CheckBillingSupported(type.itemStr()).runRequest();
	}

	@Override
	public void registBillingObserver(BillingObserver observer) {
		mObserver = observer;
		ResponseHandler.register(observer);
		// Registers the receiver again if unregistBillingObserver removed it earlier.
		if (!mReceiverRegistered) {
			registerReceiver();
		}
	}

	/**
	 * オブザーバを外し、broadcast の受信をやめる(Activity の終了時に呼ぶ)
	 */
	@Override
	public void unregistBillingObserver() {
		ResponseHandler.unregister(mObserver);
		mObserver = null;
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	@Override
	public boolean requestPurchase(String productServiceId, BillingItemType type, String contentInfoUrl) {
		return new RequestPurchase(productServiceId, type.itemStr(), contentInfoUrl).runRequest();
	}

	@Override
	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	@Override
	public Map<String, PaymentTransaction> getPurchasedTransaction() {
		// Reads purchases stored locally rather than asking GooglePlay; the finally block closes
		// the database even when the read throws.
		TransactionDatabase db = new TransactionDatabase(mContext);
		try {
			return db.getAllTransaction();
		} finally {
			db.close();
		}
	}

	/**
	 * GooglePlay の課金サービスに bind する(既に bind 中なら何もしない)
	 *
	 * @return bind できた(している)とき true
	 */
	private boolean bindToMarketBillingService() {
		// While a bind is pending, new requests are simply queued, and the same onServiceConnected
		// call sends them.
		if (mBinding) {
			return true;
		}
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION);
			intent.setPackage(Consts.MARKET_PACKAGE_NAME);
			// A false result, or a SecurityException, leaves mBinding false, so the caller sees
			// false and does not queue the request.
			mBinding = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (!mBinding) {
				Log.e(TAG, "Could not bind to MarketBillingService");
			}
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception binding MarketBillingService", e);
		}
		return mBinding;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		if (SpCmsConfig.DEBUG)
			Log.d(TAG, "MarketBillingService connected");
		mService = IMarketBillingService.Stub.asInterface(service);
		BillingRequest request;
		// Sends queued requests in the order they were added, and stops if the connection is lost.
		while (mService != null && (request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
		// 送るものがなくなったら unbind する。非同期の結果は broadcast で届く
		if (mBinding && mPendingRequests.isEmpty()) {
			mContext.unbindService(this);
			mBinding = false;
			mService = null;
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "MarketBillingService disconnected");
		mService = null;
	}

	/**
	 * GooglePlay からの broadcast を処理する
	 */
	private void handleBroadcast(Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing id reads as -1, which never matches, because only ids of 0 or more are
			// stored.
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
			// A missing code defaults to the ordinal of RESULT_ERROR, which is 6.
			int code = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal());
			// remove rather than get, so a repeated broadcast for the same id finds nothing and is
			// ignored.
			BillingRequest request = mSentRequests.remove(requestId);
			if (request != null) {
				request.responseCodeReceived(ResponseCode.valueOf(code));
			}
		} else if (Consts.ACTION_NOTIFY.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			// Each notify broadcast gets its own GetPurchaseInformation with a fresh nonce.
			new GetPurchaseInformation(new String[] { notifyId }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		}
	}

	/**
	 * 購入状態の変化(JSON)を処理する
	 * <p/>
	 * 復元の nonce なら復元結果に加え、GET_PURCHASE_INFORMATION の nonce なら注文ごとに
	 * ResponseHandler#purchaseResponse を呼ぶ。知らない nonce の通知は捨てる
	 */
	private void purchaseStateChanged(String signedData) {
		JSONObject json;
		try {
			json = new JSONObject(signedData);
		} catch (JSONException e) {
			Log.e(TAG, "Invalid purchase state data", e);
			return;
		}
		// optLong reads a missing nonce as 0.
		long nonce = json.optLong(Consts.JSON_NONCE);
		RestoreTransactions restore = mRestoreRequests.get(nonce);
		// A restore nonce stays in mRestoreRequests across many broadcasts until the restore's
		// response code arrives. A GET_PURCHASE_INFORMATION nonce is removed on first use, so a
		// repeated broadcast carrying it is dropped.
		if (restore == null && !mKnownNonces.remove(nonce)) {
			Log.w(TAG, "Nonce not found: " + nonce);
			return;
		}
		JSONArray orders = json.optJSONArray(Consts.JSON_ORDERS);
		ArrayList<String> notifyIds = new ArrayList<String>();
		for (int i = 0; orders != null && i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			// Notification ids are collected before the state check, so orders skipped for an
			// unknown state are still confirmed.
			if (order.has(Consts.JSON_NOTIFICATION_ID)) {
				notifyIds.add(order.optString(Consts.JSON_NOTIFICATION_ID));
			}
			// A missing purchaseState reads as -1, which PurchaseState.valueOf turns into null.
			PurchaseState state = PurchaseState.valueOf(order.optInt(Consts.JSON_PURCHASE_STATE, -1));
			String productId = order.optString(Consts.JSON_PRODUCT_ID);
			if (state == null) {
				Log.w(TAG, "Unknown purchase state of productId:" + productId);
				continue;
			}
			long purchaseTime = order.optLong(Consts.JSON_PURCHASE_TIME);
			// The null fallback keeps an absent payload as null instead of an empty string.
			String developerPayload = order.optString(Consts.JSON_DEVELOPER_PAYLOAD, null);
			if (restore != null) {
				PaymentTransaction transaction = new PaymentTransaction();
				transaction.state = state;
				transaction.productId = productId;
				transaction.updateTime = purchaseTime;
				transaction.payload = developerPayload;
				// Keyed by productId, so a later order for the same product replaces the earlier
				// one. Example: orders for A, B and A leave two entries.
				restore.mTransactions.put(productId, transaction);
			} else {
				ResponseHandler.purchaseResponse(mContext, state, productId,
						order.optString(Consts.JSON_ORDER_ID), purchaseTime, developerPayload);
			}
		}
		if (!notifyIds.isEmpty()) {
			// The confirmation is sent only after every order has been handled.
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	/**
	 * 課金サービスへの1つのリクエスト
	 */
	abstract class BillingRequest {

		/**
		 * 接続済みならすぐ送り、そうでなければ bind して接続を待つ
		 *
		 * @return 送った、または送る準備ができたとき true
		 */
		boolean runRequest() {
			// Returns false only when binding fails; the request is then dropped and
			// responseCodeReceived is not called.
			if (mService != null) {
				runIfConnected();
				return true;
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		void runIfConnected() {
			try {
				long requestId = run();
				// A negative id means no response-code broadcast is expected, so nothing waits in
				// mSentRequests.
				if (requestId >= 0) {
					mSentRequests.put(requestId, this);
				}
			} catch (RemoteException e) {
				Log.w(TAG, "MarketBillingService request failed", e);
				// A binder failure becomes RESULT_SERVICE_UNAVAILABLE, so the subclass still
				// reports a result.
				responseCodeReceived(ResponseCode.RESULT_SERVICE_UNAVAILABLE);
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, Consts.BILLING_API_VERSION);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			return request;
		}

		protected ResponseCode responseCodeOf(Bundle response) {
			// A missing code reads as RESULT_ERROR, and out-of-range values also map to
			// RESULT_ERROR through valueOf.
			return ResponseCode.valueOf(response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE,
					ResponseCode.RESULT_ERROR.ordinal()));
		}

		/**
		 * リクエストを送る
		 *
		 * @return 非同期のレスポンスコードを待つ request id。待たないときは負の値
		 */
		protected abstract long run() throws RemoteException;

		/**
		 * レスポンスコードを受け取ったときに呼ばれる
		 */
		protected void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	/**
	 * CHECK_BILLING_SUPPORTED: 結果はその場で返る
	 */
	class CheckBillingSupported extends BillingRequest {
		private final String mItemType;

		CheckBillingSupported(String itemType) {
			mItemType = itemType;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			Bundle response = mService.sendBillingRequest(request);
			// The answer comes back in the synchronous reply, so the invalid id is returned and
			// nothing is stored.
			responseCodeReceived(responseCodeOf(response));
			return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			// RESULT_OK maps to true; any other code, including SERVICE_UNAVAILABLE from a
			// RemoteException, maps to false.
			ResponseHandler.checkBillingSupportedResponse(mContext,
					responseCode == ResponseCode.RESULT_OK, mItemType);
		}
	}

	/**
	 * REQUEST_PURCHASE: 課金ページを開き、結果のレスポンスコードは後から届く
	 */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mItemType;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String itemType, String developerPayload) {
			mProductId = productId;
			mItemType = itemType;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			ResponseCode responseCode = responseCodeOf(response);
			PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			// A RESULT_OK reply without an intent is reported as RESULT_ERROR, so the caller never
			// sees success without a purchase page.
			if (responseCode != ResponseCode.RESULT_OK || pendingIntent == null) {
				Log.e(TAG, "Purchase request failed: " + responseCode);
				responseCodeReceived(responseCode == ResponseCode.RESULT_OK ? ResponseCode.RESULT_ERROR : responseCode);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			// The purchase page is started through ResponseHandler; the final code comes later by
			// broadcast under the request id returned below.
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
		}
	}

	/**
	 * RESTORE_TRANSACTIONS: 購入済みの注文が nonce 付きの購入状態の変化として届き、
	 * その後のレスポンスコードで復元結果を渡す
	 */
	public class RestoreTransactions extends BillingRequest {
		private final long mNonce = RANDOM.nextLong();
		private final Map<String, PaymentTransaction> mTransactions = new HashMap<String, PaymentTransaction>();

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS);
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			// Registered before sending, so a purchase-state broadcast that arrives right after
			// the call already finds this restore. On a failed reply, responseCodeReceived removes
			// it again.
			mRestoreRequests.put(mNonce, this);
			Bundle response = mService.sendBillingRequest(request);
			ResponseCode responseCode = responseCodeOf(response);
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			// Removed first, so later broadcasts with this nonce are dropped. The orders collected
			// in mTransactions are passed on only for RESULT_OK.
			mRestoreRequests.remove(mNonce);
			ResponseHandler.responseCodeReceived(mContext, this, responseCode);
			if (responseCode == ResponseCode.RESULT_OK) {
				ResponseHandler.restoreTransactionHistory(mContext, mTransactions);
			}
		}
	}

	/**
	 * GET_PURCHASE_INFORMATION: 購入通知の中身を nonce 付きで求める
	 */
	class GetPurchaseInformation extends BillingRequest {
		private final long mNonce = RANDOM.nextLong();
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_GET_PURCHASE_INFORMATION);
			request.putLong(Consts.BILLING_REQUEST_NONCE, mNonce);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			// Added before sending and removed on a non-OK reply, so only a request the service
			// accepted can match a broadcast.
			mKnownNonces.add(mNonce);
			Bundle response = mService.sendBillingRequest(request);
			// With no responseCodeReceived override, a refused request is simply dropped.
			if (responseCodeOf(response) != ResponseCode.RESULT_OK) {
				mKnownNonces.remove(mNonce);
				return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
			}
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	/**
	 * CONFIRM_NOTIFICATIONS: 受け取った購入通知を GooglePlay に知らせる
	 */
	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle(Consts.METHOD_CONFIRM_NOTIFICATIONS);
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			Bundle response = mService.sendBillingRequest(request);
			// The returned id is stored, but the inherited responseCodeReceived does nothing with
			// the code.
			return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}
}
