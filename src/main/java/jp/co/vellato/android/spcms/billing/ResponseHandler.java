/*
 * ResponseHandler passes billing results to one statically registered BillingObserver. For
 * purchase and restore results, it first writes to the local transaction database on a new
 * background thread. A supported-check result updates SpcmsSdkSetting flags before notifying, and
 * a buy-page result is handed to the observer to launch the purchase screen. register must run
 * before results arrive, since any result that finds no observer is dropped without error. The
 * background threads read the observer under the class lock that register and unregister also
 * hold, and their post* calls deliver callbacks on the UI thread.
 */
package jp.co.vellato.android.spcms.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.spcms.ContentsManager;
import jp.co.vellato.android.spcms.SpCmsConfig;
import jp.co.vellato.android.spcms.SpcmsSdkSetting;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;
import jp.co.vellato.android.spcms.billing.transaction.TransactionDatabase;
import jp.co.vellato.android.spcms.model.Product;

/**
 * 1. GooglePlayからの結果受信、
 * BillingServiceへの結果通知をするクラス
 * 2. 個々の処理に関して、スレッドを使った非同期実行、
 * DBアクセス、オブザーバーへの通知をする
 */
class ResponseHandler {
	/**
	 * There is only one slot, so a second register replaces the first observer rather than adding
	 * to it. The direct-call methods below read it without taking the class lock.
	 */
	private static BillingObserver sPurchaseObserver;

	/**
	 * GooglePlayからの結果通知をBillingServiceが受け取るために利用
	 * <p/>
	 * BillingServiceをActivityから初期化したときにコールされる
	 *
	 * @param observer
	 *         {@link BillingObserver}
	 */
	static synchronized void register(BillingObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * GooglePlayからの結果通知をBillingServiceが受け取るために利用
	 * <p/>
	 * BillingServiceをActivityから開放したときにコールされる
	 *
	 * @param observer
	 *         {@link BillingObserver}
	 */
	static synchronized void unregister(BillingObserver observer) {
		// The field is cleared whatever observer is passed in, so unregistering an older observer
		// also drops the current one.
		sPurchaseObserver = null;
	}

	/**
	 * CHECK_BILLING_SUPPORTED を要求した結果を受け取ったときに呼び出される
	 *
	 * @param context
	 * @param supported
	 *         サポートの状態
	 * @param itemType
	 *         アイテムタイプ(EX. subs, inapp)
	 */
	static void checkBillingSupportedResponse(Context context,
											  final boolean supported, String itemType) {
		// Any itemType other than the inapp string maps to subscription, so both "subs" and an
		// unknown value become ItemTypeSubscription.
		BillingItemType supportedItemType;
		if (itemType.equals(BillingItemType.ItemTypeInApp.itemStr())) {
			supportedItemType = BillingItemType.ItemTypeInApp;
		} else {
			supportedItemType = BillingItemType.ItemTypeSubscription;
		}
		// Only a true result is stored. A false result leaves earlier flags untouched and does not
		// mark the check as complete.
		if (supported) {
			SpcmsSdkSetting spcmsSetting = SpcmsSdkSetting.getInstance(context);
			spcmsSetting.setSupportedCheckComplete(supportedItemType, true);
			spcmsSetting.setSupportedItemType(supportedItemType, true);
		}
		// onBillingSupported runs on the caller's thread, not posted to the UI thread like the
		// purchase and restore callbacks.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported, supportedItemType);
		}
	}

	/**
	 * BUY_PAGE_PARAMS を要求した結果、GooglePlay側でStorePageを開けるレスポンスが帰ってきているときに呼び出される
	 *
	 * @param pendingIntent 開くActivityを表す PendingIntent
	 * @param intent startIntentSender に渡す intent
	 */
	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		// With no registered observer the purchase page is never opened and the request is
		// silently ignored.
		if (sPurchaseObserver == null)
			return;

		if (SpCmsConfig.DEBUG)
			Log.d("SPCMSSDK", "Call Android market App page");

		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * GooglePlayから課金meesageを受け取った場合にコールされる
	 * <p/>
	 * transaction テーブルのステータスを更新
	 * Observerに購入処理の状態を通知
	 *
	 * @param context
	 *         コンテキスト
	 * @param purchaseState
	 *         トランザクションの処理ステータス
	 * @param productId
	 *         コンテンツIDを表す文字列
	 * @param orderId
	 *         プロダクトごとのID
	 * @param purchaseTime
	 *         トランザクションのアップデート時刻
	 * @param developerPayload
	 */
	static void purchaseResponse(final Context context,
								 final Consts.PurchaseState purchaseState, final String productId,
								 final String orderId, final long purchaseTime,
								 final String developerPayload) {
		// Each call starts its own thread and opens its own TransactionDatabase, so database
		// writes stay off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				TransactionDatabase transactionDatabase = new TransactionDatabase(
						context);
				// quantity stays 0 for CANCELED and unhandled states. For PURCHASED and REFUNDED
				// it is the value updateTransaction returns, and that value is passed on to the
				// observer.
				int quantity = 0;
				PaymentTransaction transaction = new PaymentTransaction();
				switch (purchaseState) {
					case PURCHASED:
						if (SpCmsConfig.DEBUG
								&& productId.equals("android.test.purchased")) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
						// Only the update time and product id are filled in, and the state is
						// passed to updateTransaction as a separate argument.
						transaction.updateTime = purchaseTime;
						transaction.productId = productId;
						quantity = transactionDatabase.updateTransaction(
								transaction, purchaseState);
						if (SpCmsConfig.DEBUG)
							Log.d("SPCMSSDK",
									"PurcharState transaction is commited at localDB productId:"
											+ productId);
						break;
					case REFUNDED:
						transaction.updateTime = purchaseTime;
						transaction.productId = productId;
						quantity = transactionDatabase.updateTransaction(
								transaction, purchaseState);

						Log.d("SPCMSSDK",
								"PurcharState transaction is commited at localDB productId:"
										+ productId);
						break;
					case CANCELED:
						// A canceled purchase deletes the product's local row instead of recording
						// a canceled state.
						transactionDatabase.deleteTransaction(productId);
						Log.w("SPCMSSDK",
								"PurcharState transaction is canceled, remove  productId:"
										+ productId + " from local DB");
						break;
					default:
						if (SpCmsConfig.DEBUG) {
							Log.w("SPCMSSDK", "PurcaseState "
									+ purchaseState + " is not defined action");
						}
				}
				transactionDatabase.close();
				// Holding the class lock keeps unregister from clearing the observer between the
				// null check and the post.
				synchronized (ResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postPurchaseStateChange(
								purchaseState, productId, quantity,
								purchaseTime, developerPayload);
					}
				}
			}
		}).start();
	}

	/**
	 * 課金済みプロダクト一覧と復元したトランザクションを照合して local DB を更新し、
	 * Observerに結果を通知する
	 *
	 * @param context
	 *         コンテキスト
	 * @param transactionMap
	 *         プロダクトIDごとのトランザクション
	 */
	static void restoreTransactionHistory(final Context context,
										  final Map<String, PaymentTransaction> transactionMap) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				ContentsManager contentsManager = new ContentsManager(
						context);
				TransactionDatabase transactionDatabase = null;
				try {
					// Only products in this list are reconciled, so map entries whose key matches
					// no product's service ID are ignored.
					List<Product> items = contentsManager.getAllProducts(true, null);
					transactionDatabase = new TransactionDatabase(context);
					if (items != null) {
						for (final Product productMetadata : items) {
							// Lookup uses the product's service ID as the map key, while the
							// delete below uses the transaction's own productId.
							if(transactionMap.containsKey(productMetadata.getServiceId())){
								PaymentTransaction transaction = transactionMap.get(productMetadata.getServiceId());
								switch (transaction.state) {
									case PURCHASED:
										transactionDatabase.updateTransaction(
												transaction, transaction.state);
										if (SpCmsConfig.DEBUG)
											Log.d("SPCMSSDK", "Restore transaction is commited at localDB productId:"+transaction.productId);
										break;
									case REFUNDED:
										transactionDatabase.updateTransaction(
												transaction, transaction.state);
										if (SpCmsConfig.DEBUG)
											Log.d("SPCMSSDK", "Restore transaction is commited at localDB productId:"+transaction.productId);
										break;
									case CANCELED:
										transactionDatabase.deleteTransaction(transaction.productId);
										if (SpCmsConfig.DEBUG)
											Log.w("SPCMSSDK", "Restore transaction is canceled, remove  productId:"+transaction.productId+" from local DB");
										break;
									default:
										if (SpCmsConfig.DEBUG) {
											Log.w("SPCMSSDK", "Restore transaction "
													+ transaction.state + " is not defined action");
										}
								}
							}
						}
						// Restore is marked complete whenever the product list was obtained, even
						// when no transaction matched a product.
						SpcmsSdkSetting.getInstance(context).setRestoreComplete(true);
						if (SpCmsConfig.DEBUG)
							Log.d("SPCMSSDK", "RestoreComplte is set as true");
					} else {
						if (SpCmsConfig.DEBUG)
							Log.e("SPCMSSDK", "Faied to get charged product List");
					}
				} catch (IOException e) {
					if (SpCmsConfig.DEBUG)
						Log.e("SPCMSSDK", e.getCause().getMessage(), e);
					// On this path the observer first receives -1, and after finally it also
					// receives transactionMap.size() from the block below.
					synchronized (ResponseHandler.class) {
						if (sPurchaseObserver != null) {
							sPurchaseObserver.postRestoreTransaction( -1);
						}
					}
				} finally {
					// The database is null here if getAllProducts threw before it was opened.
					if (transactionDatabase != null) {
						transactionDatabase.close();
					}
					if (SpCmsConfig.DEBUG)
						Log.d("SPCMSSDK", "Transaction handler process is finished");
				}
				// The count reported is the size of the whole map, not the number of rows written.
				// For example, 3 restored transactions with one matching product still report 3.
				synchronized (ResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postRestoreTransaction( transactionMap.size());
					}
				}
			}

		};
		thread.start();
	}
	
	/**
	 * BillingService からのレスポンスを受け取る。 BillingObserver に処理を通知する
	 *
	 * @param context
	 *         コンテキスト
	 * @param request
	 *         リクエスト
	 * @param responseCode
	 *         BillingServiceからのレスポンスコード
	 */
	static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
									 Consts.ResponseCode responseCode) {
		// The observer is called directly on the caller's thread, without the class lock.
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * This is the overload for restore requests, forwarding to onRestoreTransactionsResponse in
	 * the same direct, unlocked way.
	 */
	static void responseCodeReceived(Context context,
									 BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request,
					responseCode);
		}
	}
}
