/*
 * Holds the protocol constants for the version 2 billing service: the bind action and package,
 * broadcast actions and extras, keys for request and response Bundles, method names, and the JSON
 * keys of purchase-state data. The two enums convert the service's integers by ordinal, so the
 * order of their constants must not change.
 */
package jp.co.vellato.android.spcms.billing;

/**
 * GooglePlay のアプリ内課金サービス(version 2)とやり取りするための定数
 */
public class Consts {

	/**
	 * GooglePlay から返るレスポンスコード
	 * <p/>
	 * 順番(ordinal)がサービスの返す数値と一致する
	 */
	public enum ResponseCode {
		/**
		 * The ordinals run from RESULT_OK at 0 to RESULT_ERROR at 6, matching the numbers the
		 * service sends.
		 */
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * 数値からレスポンスコードを得る。範囲外の値は RESULT_ERROR
		 *
		 * @param index
		 *         サービスの返した数値
		 */
		public static ResponseCode valueOf(int index) {
			// This overload takes an int and does not clash with the built-in valueOf(String).
			// Out-of-range input such as -1 or 7 yields RESULT_ERROR instead of throwing, so
			// unknown codes count as errors.
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * トランザクションの処理ステータス
	 * <p/>
	 * 順番(ordinal)が注文情報の purchaseState の数値と一致する
	 */
	public enum PurchaseState {
		/**
		 * PURCHASED is 0, CANCELED 1, REFUNDED 2 and EXPIRED 3.
		 */
		PURCHASED,
		CANCELED,
		REFUNDED,
		EXPIRED;

		/**
		 * 数値から処理ステータスを得る。知らない値は null
		 *
		 * @param index
		 *         注文情報の purchaseState
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			// Unlike ResponseCode, an out-of-range value yields null, which BillingService treats
			// as an order to skip; the -1 default used for a missing purchaseState lands here.
			if (index < 0 || index >= values.length) {
				return null;
			}
			return values[index];
		}
	}

	/** GooglePlay の課金サービスに bind するための action と package */
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	/**
	 * setPackage with this name limits the bind intent to this one app.
	 */
	public static final String MARKET_PACKAGE_NAME = "com.android.vending";

	/** 課金サービスのAPIバージョン(version 2 で subs が使える) */
	public static final int BILLING_API_VERSION = 2;

	/** GooglePlay からアプリに届く broadcast の action */
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/** broadcast の extra */
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	/** sendBillingRequest に渡す Bundle のキー */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	/** BILLING_REQUEST の値 */
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	/** sendBillingRequest の返す Bundle のキー */
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * Negative, so runIfConnected's test for 0 or more treats it as "no id"; it also serves as the
	 * default when REQUEST_ID is absent.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

	/** purchase state changed の JSON のキー */
	public static final String JSON_NONCE = "nonce";
	public static final String JSON_ORDERS = "orders";
	public static final String JSON_NOTIFICATION_ID = "notificationId";
	public static final String JSON_ORDER_ID = "orderId";
	public static final String JSON_PRODUCT_ID = "productId";
	public static final String JSON_PURCHASE_TIME = "purchaseTime";
	public static final String JSON_PURCHASE_STATE = "purchaseState";
	public static final String JSON_DEVELOPER_PAYLOAD = "developerPayload";
}
