package jp.co.vellato.android.spcms;

import java.util.Map;

import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.billing.BillingObserver;
import jp.co.vellato.android.spcms.billing.transaction.PaymentTransaction;

/**
 * SpCms.createBillingService returns a BillingService through this interface, so callers rely only
 * on these methods.
 */
public interface BillingServiceManager {
    
    /**
     * Check the device is support billing or not.
     * @param type
     * @see BillingItemType
     * @return True if supported Billing, if not return False
     */
    public boolean checkBillingSupported(BillingItemType type);
    
    /**
     * Register a observer 
     * @param observer
     */
    public void registBillingObserver(BillingObserver observer);
    
    /**
     * Takes no argument, unlike registBillingObserver, so a caller cannot pick which observer to
     * remove.
     */
    public void unregistBillingObserver();
    
    /**
     * Request a purchase of the product.
     * @param productServiceId
     * @param type
     * @param contentInfoUrl
     */
    public boolean requestPurchase(String productServiceId,
            BillingItemType type, String contentInfoUrl);
    
    /**
     * start method purchased transaction restore.
     */
    public boolean restoreTransactions();
    
    public Map<String, PaymentTransaction> getPurchasedTransaction();
}
