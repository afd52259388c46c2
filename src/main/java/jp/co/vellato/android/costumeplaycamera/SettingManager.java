/*
 * Wraps the app's default SharedPreferences with one key per setting. Each setter writes its key
 * and commits synchronously; each getter returns a fixed default when the key was never written.
 * Instances hold nothing but the preferences handle.
 */
package jp.co.vellato.android.costumeplaycamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * アプリの設定 (SharedPreferencesに保存)
 */
public class SettingManager {
	private static final String KEY_PREMIUM = "purchased_premium";
	private static final String KEY_CAMERA_ID = "camera_id";
	private static final String KEY_BACK_CAMERA = "available_back_camera";
	private static final String KEY_FRONT_CAMERA = "available_front_camera";
	private static final String KEY_SCREEN_RATIO = "device_screen_ratio";

	private final SharedPreferences mPref;

	private SettingManager(Context context) {
		// The application context is used, so the instance keeps no reference to an Activity
		// passed in.
		mPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/** Every instance reads and writes the same preferences. */
	public static SettingManager getInstance(Context context) {
		// Returns a new object on each call; all share the default preferences, so a write through
		// one is seen by the others.
		return new SettingManager(context);
	}

	public boolean hasPurchasedPremium() {
		return mPref.getBoolean(KEY_PREMIUM, false);
	}

	public void setPurchasePremium(boolean purchased) {
		// commit stores the value synchronously before returning.
		mPref.edit().putBoolean(KEY_PREMIUM, purchased).commit();
	}

	/** 0: リアカメラ, 1: フロントカメラ */
	public int getCameraId() {
		// Defaults to 0, the rear camera, when never set.
		return mPref.getInt(KEY_CAMERA_ID, 0);
	}

	public void setCameraId(int cameraId) {
		mPref.edit().putInt(KEY_CAMERA_ID, cameraId).commit();
	}

	/** 0: 未確認, 1: 使える, 2: 使えない */
	public int isAvailableBackCamera() {
		// Defaults to 0, not yet checked, when never written.
		return mPref.getInt(KEY_BACK_CAMERA, 0);
	}

	public void setAvailableBackCamera(int state) {
		mPref.edit().putInt(KEY_BACK_CAMERA, state).commit();
	}

	/** 0: 未確認, 1: 使える, 2: 使えない */
	public int isAvailableFrontCamera() {
		return mPref.getInt(KEY_FRONT_CAMERA, 0);
	}

	public void setAvailableFrontCamera(int state) {
		mPref.edit().putInt(KEY_FRONT_CAMERA, state).commit();
	}

	/**
	 * Only written here; no getter in this class reads the screen ratio.
	 */
	public void setDeviceScreenRatio(float ratio) {
		mPref.edit().putFloat(KEY_SCREEN_RATIO, ratio).commit();
	}
}
