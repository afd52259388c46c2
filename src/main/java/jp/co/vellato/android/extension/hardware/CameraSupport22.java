/*
 * Covers the gap between the multi-camera API and devices at FROYO or below, where only the
 * no-argument Camera.open exists. Each method checks SDK_INT; on older devices it answers as if
 * there were a single rear camera. CameraInfo22 carries the facing value in place of
 * Camera.CameraInfo, so callers use one type on every API level.
 */
package jp.co.vellato.android.extension.hardware;

import android.hardware.Camera;
import android.os.Build;

/**
 * 複数カメラAPI(GINGERBREAD以降)と、それ以前(FROYO以前)の端末の差を吸収するクラス。
 * FROYO以前の端末はリアカメラ1台だけとして扱う。
 */
public class CameraSupport22 {

	private static CameraSupport22 sInstance;

	private CameraSupport22() {
	}

	/**
	 * インスタンスを取得する
	 */
	public static CameraSupport22 getInstance() {
		// Created lazily with no locking; the instance has no fields, so any extra copy behaves
		// the same.
		if (sInstance == null) {
			sInstance = new CameraSupport22();
		}
		return sInstance;
	}

	/**
	 * カメラの台数を返す (FROYO以前は1台)
	 */
	public int getNumberOfCameras() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			return Camera.getNumberOfCameras();
		}
		return 1;
	}

	/**
	 * 指定したIDのカメラを開く (FROYO以前はデフォルトのカメラ)
	 */
	public Camera openWithCameraID(int cameraId) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			// On newer devices the id is passed through; on older ones it is ignored and
			// Camera.open() opens the rear camera.
			return Camera.open(cameraId);
		}
		return Camera.open();
	}

	/**
	 * カメラ情報を入れる空のインスタンスを生成する
	 */
	public CameraInfo22 createCameraInfo22() {
		return new CameraInfo22();
	}

	/**
	 * 指定したIDのカメラ情報をinfoに入れる (FROYO以前はリアカメラ)
	 */
	public void getCameraInfo(int cameraId, CameraInfo22 info) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, cameraInfo);
			info.facing = cameraInfo.facing;
		} else {
			// Older devices report rear-facing, which matches getNumberOfCameras returning 1.
			info.facing = CameraInfo22.CAMERA_FACING_BACK;
		}
	}

	/**
	 * カメラの向きを返す (Camera.CameraInfo.CAMERA_FACING_BACK:0 / CAMERA_FACING_FRONT:1)
	 */
	public int getDirectionOfCameraInfo(CameraInfo22 info) {
		return info.facing;
	}

	/**
	 * Camera.CameraInfoの代わりになるカメラ情報 (FROYO以前の端末でも使える)
	 */
	public static class CameraInfo22 {
		/** リアカメラ (Camera.CameraInfo.CAMERA_FACING_BACKと同じ値) */
		public static final int CAMERA_FACING_BACK = 0;

		/** カメラの向き */
		public int facing = CAMERA_FACING_BACK;
	}
}
