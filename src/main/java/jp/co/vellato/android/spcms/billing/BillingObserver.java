package jp.co.vellato.android.spcms.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * BillingServiceからの結果通知を受け取るActivity側のオブザーバを表す抽象クラス
 * <p/>
 * 具体的な処理を記述して使う
 */
public abstract class BillingObserver {

    /**
     * Parameter types of Activity.startIntentSender(IntentSender, Intent, int, int, int).
     * getMethod needs an exact match, so the order and the primitive int types matter.
     */
    private static final Class[] START_INTENT_SENDER_SIG = new Class[]{
            IntentSender.class, Intent.class, int.class, int.class,
            int.class
    };
    private final Activity mActivity;
    private Method mStartIntentSender;
    /**
     * One argument array is reused for every call. startBuyPageActivity fills all five slots
     * before each invoke.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    /**
     * コンストラクタ
     *
     * @param activity
     *         BillingObserver を使用するActivity
     */
    public BillingObserver(Activity activity) {
        this.mActivity = activity;
        initCompatibilityLayer();
    }

    /**
     * Activity の startIntentSender をリフレクションで取得する
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod finds public methods, including inherited ones, on the runtime class of
            // the Activity. If lookup fails, the field stays null and startBuyPageActivity does
            // nothing.
            mStartIntentSender = mActivity.getClass().getMethod(
                    "startIntentSender", START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * BillingServiceから 課金ページを開くようにリクエストされた時点で呼び出されるメソッド
     * <p/>
     * 内部で startIntentSender を呼び出す
     *
     * @param pendingIntent
     *         開くActivityを表す PendingIntent
     * @param intent
     *         startIntentSender に渡す intent
     * @see Activity#startIntentSender(IntentSender, Intent, int, int, int)
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        // Without the reflected method, the buy page is not opened and nothing is reported back.
        if (mStartIntentSender != null) {
            try {
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // The three ints are flagsMask, flagsValues and extraFlags; zero leaves the intent
                // flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                // Any exception from invoke is only logged, including one thrown inside
                // startIntentSender and wrapped in InvocationTargetException.
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                Log.e("SPCMSSDK", "error starting activity", e);
            }
        }
    }

    /**
     * トランザクションの状態の変化を UIスレッド上で onPurchaseStateChange に通知する
     *
     * @param purchaseState
     *         トランザクションの処理ステータス
     * @param productId
     *         コンテンツIDを表す文字列
     * @param quantity
     *         個数
     * @param purchaseTime
     *         トランザクションが新しく作られた時刻
     * @param developerPayload
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState,
                                 final String productId, final int quantity,
                                 final long purchaseTime, final String developerPayload) {
        // ResponseHandler calls this from a worker thread. Posting to the UI thread lets
        // onPurchaseStateChange update views.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, productId, quantity,
                        purchaseTime, developerPayload);
            }
        });
    }

    /**
     * トランザクション履歴の復元結果を UIスレッド上で onRestoreTransactionHistory に通知する
     *
     * @param err
     */
    void postRestoreTransaction(final int err) {
        // ResponseHandler passes -1 when loading the product list throws, and
        // transactionMap.size() at the end of the restore.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onRestoreTransactionHistory(err);
            }
        });
    }

    /**
     * 課金サポート状態の確認結果を受け取るメソッド
     * <p/>
     * 派生クラスで処理したいときには、このメソッドを override する
     *
     * @param supported
     *         サポートの状態
     * @param itemType
     *         アイテムタイプ(EX. subs, inapp)
     */
    public abstract void onBillingSupported(boolean supported,
                                            BillingItemType itemType);

    /**
     * トランザクションの状態の変化を受け取るメソッド
     * <p/>
     * UIスレッド上でコールされる
     * <p/>
     * 派生クラスで処理したいときには、このメソッドを override する
     *
     * @param purchaseState
     *         トランザクションの処理ステータス
     * @param productId
     *         コンテンツIDを表す文字列
     * @param quantity
     *         個数
     * @param purchaseTime
     *         トランザクションが新しく作られた時刻
     * @param developerPayload
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
                                               String productId, int quantity, long purchaseTime,
                                               String developerPayload);

    /**
     * BillingServiceにリクエストを投げた後、レスポンスコードを受け取るメソッド
     * <p/>
     * 派生クラスで処理したいときには、このメソッドを override する
     *
     * @param request
     * @param responseCode
     */
    public abstract void onRequestPurchaseResponse(
            BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

    /**
     * トランザクション履歴の復元処理が終わった時コールされるメソッド
     * <p/>
     * UIスレッド上でコールされる
     * <p/>
     * 派生クラスで処理したいときには、このメソッドを override する
     *
     * @param err
     */
    public abstract void onRestoreTransactionHistory(final int err);

    /**
     * BillingServiceにリクエストを投げた後、レスポンスコードを受け取るメソッド
     * <p/>
     * 派生クラスで処理したいときには、このメソッドを override する
     *
     * @param request
     * @param responseCode
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                                                       Consts.ResponseCode responseCode);

}
