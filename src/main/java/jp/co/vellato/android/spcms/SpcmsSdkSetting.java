/*
 * Stores SDK flags in the private SharedPreferences file "spcms_config" behind a singleton created
 * on first use. Every accessor is synchronized, and each write commits synchronously before
 * returning. Billing support is kept per item type under the type's itemStr() key, and a separate
 * key with a "complete_" prefix records that the check for that type has finished.
 */
package jp.co.vellato.android.spcms;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.vellato.android.spcms.billing.BillingItemType;

/**
 * Manage setting for in application billing.<br>
 * Store preferences for SP-CMS SDK.
 * 
 *
 */
public final class SpcmsSdkSetting {

    private static SpcmsSdkSetting sConfig = null;
    private SharedPreferences mPreference;

    public static synchronized SpcmsSdkSetting getInstance(Context context) {
        if (sConfig == null) {
            // Only the first caller's Context is used to open the preferences. Contexts passed on
            // later calls are ignored.
            sConfig = new SpcmsSdkSetting(context);
        }
        
        return sConfig;
    }
    
    SpcmsSdkSetting(Context context) {
        mPreference = context.getSharedPreferences("spcms_config", Context.MODE_PRIVATE);
    }
    
    /**
     * 
     * @param isComplete whether the transaction restore has completed
     */
    public synchronized void setRestoreComplete(final boolean isComplete) {
        mPreference.edit().putBoolean("restore_transaction_complete", isComplete).commit();
    }
    
    /**
     * @return True if restore completed, if not return false;
     */
    public synchronized boolean isRestoreCompleted() {
        boolean isComplete = mPreference.getBoolean("restore_transaction_complete", false);
        return isComplete;
    }
    
    public synchronized void setSupportedItemType(BillingItemType type, boolean isSupport) {
        mPreference.edit().putBoolean(type.itemStr(), isSupport).commit();
    }
    
    public synchronized boolean isSupported(BillingItemType type) {
        // A type that was never checked also reads false, so use isSupportedCheckComplete to tell
        // "unsupported" from "unknown".
        return mPreference.getBoolean(type.itemStr(), false);
    }
    
    public synchronized boolean isSupportedCheckComplete(BillingItemType type) {
        return mPreference.getBoolean("complete_" + type.itemStr(), false);
    }
    
    public synchronized void setSupportedCheckComplete(BillingItemType type, boolean isComplete) {
        mPreference.edit().putBoolean("complete_" + type.itemStr(), isComplete).commit();
    }
}
