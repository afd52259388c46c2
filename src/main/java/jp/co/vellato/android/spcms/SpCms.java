package jp.co.vellato.android.spcms;

import android.content.Context;

import jp.co.vellato.android.spcms.billing.BillingItemType;
import jp.co.vellato.android.spcms.billing.BillingService;

/**
 * The Main class for SP-CMS SDK for Android.<br>
 * Enable to manage client settings, contents management, etc.
 * 
 *
 */
public class SpCms {

    /**
     * This is static and set once, by the first SpCms constructed. Later contexts do not replace
     * it, and isSupportMaket reads it.
     */
    private static SpcmsSdkSetting sSetting;
    private Context mContext;
    
    public SpCms(Context context) {
        // The check is unsynchronized, but getInstance is synchronized and always returns the same
        // instance, so a race only repeats the same assignment.
        if (sSetting == null) {
            sSetting = SpcmsSdkSetting.getInstance(context);
        }
        mContext = context;
    }
    /**
     * Create BillingService for in application purchase.
     * 
     * @param context
     * @return instance of BilingService<br>
     * <b>If throw Exception</b> You must call this method main thread,<br>
     * use in non Main Thread is not available.<br>
     * * you must add 
     * <uses-permission android:name="com.android.vending.BILLING" 
     * </uses-permission> method to you AndroidManifest.xml
     */
    public BillingServiceManager createBillingService(Context context) {
        // This uses the context argument, not the one held by this SpCms.
        BillingService bService = new BillingService();
        
        bService.attachContext(context);
        System.gc();
        return bService;
    }
    
    public ContentsManager getContentsManager() {
        return new ContentsManager(mContext);
    }
    
    /**
     * @param context Application context
     * @return SDK setting instance
     */
    public SpcmsSdkSetting getSetting(Context context) {
        // Returns the process-wide singleton. The context matters only if no instance exists yet.
        return SpcmsSdkSetting.getInstance(context);
    }
    
    
    /**
     * Will be Support device.<br>
     * If you want to confirm supported billing, <br>
     * use BillingServiceManager#checkBillingSupported(BillingItemType type)
     * @param type billing type.
     * @return true is will be supported, if un-supported return false.
     * @see BillingItemType
     * @see BillingServiceManager#checkBillingSupported(BillingItemType)
     */
    public boolean isSupportMaket(BillingItemType type) {
        // Reads only the stored preference, which is false until setSupportedItemType has stored
        // true for this type.
        boolean isSupport = sSetting.isSupported(type);
        
        return isSupport;
    }
}
