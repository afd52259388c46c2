/*
 * Runs the camera screen: it shows a live preview with a movable overlay image, takes one photo,
 * merges the overlay into it and hands off to ActivityShare. onResume builds the views and starts
 * the preview, and the preview-ready callback enables the buttons. The capture callback normalises
 * the photo and writes it to mTmpFile, and the next button later reads that file back, draws the
 * overlay on it and overwrites it. isCameraInit guards against starting the camera twice, and
 * isTakingPicture blocks clicks and back presses while a capture is running. onPause closes the
 * camera, and onStop releases the overlay.
 */
package jp.co.vellato.android.costumeplaycamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import jp.adlantis.android.AdlantisView;
import jp.co.imobile.android.AdView;
import jp.co.vellato.android.costumeplaycamera.widgetEx.MatrixImageView;
import jp.co.vellato.android.costumeplaycamera.widgetEx.SodaCameraPreview;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;

public class ActivityCamera extends SherlockActivity {

	private ToggleButton mBtnAuto;
	private FrameLayout mCameraContainer;
	private SodaCameraPreview mPreview;
	private View mBtnTakePicture,mBtnDirection, mBtnNext;
	private MatrixImageView mOverlayImageView;
	/**
	 * Width ratio from the preview layout to 480 pixels, stored in SettingManager.
	 */
	private float mRatio;
	private int mImageIndex;
	private Activity mThis = this;
	private SettingManager mSettingManager;
	private boolean isAvailableFaceDetect;
	private GuiHelper mGuiHelper = new GuiHelper(this);
	/** 保存先ファイル */
	private File mTmpFile;

	private boolean isCameraInit = false;
	private boolean isTakingPicture = false;

	/**
	 * 初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		setContentView(R.layout.activity_camera);

		mSettingManager = SettingManager.getInstance(this);
		mTmpFile = new File(FileEx.getDefaultStoragePath(this, false), "temp.jpg");
		// Picks the AppConfig.IMAGE_PROPERTY row that startCamera uses for the overlay.
		mImageIndex = getIntent().getExtras().getInt("item_index");
	}

	@Override
	public void onResume() {
		super.onResume();

		initViews();

		mGuiHelper.setBackLightAlwaysOn(true);
		startCamera();

		// The listener is set on every resume because it removes itself when tapped.
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the listener first stops a second tap from saving and opening the next
				// screen again.
				v.setOnClickListener(null);
				saveMergedImage();
				showNextActivity();
			}
		});
	}

	@Override
	public void onPause() {
		mGuiHelper.setBackLightAlwaysOn(false);
		closeCamera();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mPreview = null;
		if(mOverlayImageView != null){
			mOverlayImageView.release();
			mOverlayImageView = null;
		}

		super.onStop();
	}

	/**
	 * Viewの初期化
	 */
	private void initViews(){
		mCameraContainer = (FrameLayout) findViewById(R.id.cameraContainer);
		mBtnTakePicture = findViewById(R.id.buttonTakePicture);
		mBtnDirection = findViewById(R.id.buttonDirection);
		mBtnAuto = (ToggleButton) findViewById(R.id.buttonAuto);

		// ボタンを表示
		mBtnTakePicture.setVisibility(View.VISIBLE);
		mBtnDirection.setVisibility(View.VISIBLE);
		mBtnAuto.setVisibility(View.VISIBLE);

		mBtnAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If real-time detection is not supported, checking the toggle is undone.
				// setChecked(false) fires this listener again with false, and that pass does
				// nothing.
				if(!isAvailableFaceDetect){
					if(isChecked){
						setAutoDetect(false);
						buttonView.setChecked(false);
						mGuiHelper.raiseToast(Build.MODEL + "\n" +
								getString(R.string.toast_no_support_realtime_facedetection));
					}
				}else{
					if(isChecked){
						setAutoDetect(true);
					}else{
						setAutoDetect(false);
					}
				}
			}
		});

		AdlantisView adlantis = (AdlantisView) findViewById(R.id.adView);
		AdView iMobile = (AdView) findViewById(R.id.ad);

		// Uses exact equality with ja_JP, so a plain "ja" locale or another Japanese region takes
		// the non-Japanese branch.
		if(Locale.getDefault().equals(Locale.JAPAN)){//日本語圏
			adlantis.setVisibility(View.GONE);
			iMobile.setVisibility(View.VISIBLE);
		} else {//日本語圏以外
			adlantis.setVisibility(View.VISIBLE);
			iMobile.setVisibility(View.GONE);
		}

	}

	/**
	 * 自動顔検知のON/OFF
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private boolean setAutoDetect(boolean auto){
		boolean ret = true;
		if(auto){
			// The preview reports whether the listener could be registered, and that result
			// chooses between the two branches below.
			if(mPreview.setOnFaceDetectionListener(new Camera.FaceDetectionListener() {
				@Override
				public void onFaceDetection(Camera.Face[] faces, Camera camera) {
					boolean mirror = (mSettingManager.getCameraId() == 1) ? true : false;
					if (mPreview != null) {
						int detectedCount = faces.length;
						if (detectedCount > 0) {
							// 顔の座標は -1000～1000 の範囲
							Rect faceRect = faces[0].rect;
							float y;
							// The overlay's x comes from the face's vertical centre and its y from
							// the horizontal centre. For example, centerY 500 gives x = 1 -
							// 1500/2000 = 0.25.
							float x = 1.0f - (faceRect.centerY() + 1000.0f) / 2000.0f;
							if(mirror){
								// For camera 1 the axis is flipped: centerX -500 gives 0.75 here
								// and 0.25 in the other branch.
								y = 1.0f - (faceRect.centerX() + 1000.0f) / 2000.0f;
							}else{
								y = (faceRect.centerX() + 1000.0f) / 2000.0f;
							}
							// The size is the width as a share of the 2000-unit range, so a width
							// of 400 gives 0.2.
							float faceSize = faceRect.width() / 2000f;
							Logger.d("x:" + x + " y:" + y + " size:" + faceSize + " toStr:" + faces[0].toString());
							Logger.d("w:" + faceRect.width() + " left:" + faceRect.left + " right:" + faceRect.right + " top:" + faceRect.top + " btm:" + faceRect.bottom);
							mOverlayImageView.setValues(x, y, faceSize);
						}
					}
				}
			})) {
				// The overlay is disabled while detection is positioning it.
				mOverlayImageView.setEnabled(false);

			} else {
				isAvailableFaceDetect = false;
				mGuiHelper.raiseToast(Build.MODEL + "\n" +
						getString(R.string.toast_no_support_realtime_facedetection));
				ret = false;
			}
		}else{
			// Turning detection off re-enables the overlay and restores full opacity and the
			// default matrix.
			mOverlayImageView.setEnabled(true);
			mOverlayImageView.setAlpha(255);
			mOverlayImageView.resetMatrix();
			mPreview.removeFaceDetectionListener();
		}

		return ret;
	}


	public void startCamera(){
		// isCameraInit turns true only in onPreviewReady and is cleared by closeCamera or
		// changeDirection, so this blocks a second start while a preview is open.
		if(!isCameraInit){
			getSupportActionBar().hide();

			mCameraContainer.removeAllViews();

			try{
				mPreview = new SodaCameraPreview(mThis, mSettingManager.getCameraId());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT,
						Gravity.CENTER);
				mCameraContainer.addView(mPreview, params);

				mPreview.setOnPreviewReady(mPreviewReadyCallback);

				// お絵かき用のview
				mOverlayImageView = new MatrixImageView(mThis);
				mOverlayImageView.setEnabled(false);
				// Columns 1 and 2 of the table are stored as percentages and converted to
				// fractions here.
				mOverlayImageView.setImageProperty(
						AppConfig.IMAGE_PROPERTY[mImageIndex][0],
						AppConfig.IMAGE_PROPERTY[mImageIndex][1]/100f,
						AppConfig.IMAGE_PROPERTY[mImageIndex][2]/100f,
						AppConfig.IMAGE_PROPERTY[mImageIndex][3]);
				mCameraContainer.addView(mOverlayImageView, params);
				mOverlayImageView.resetMatrix();
			}catch(RuntimeException e){
				// A RuntimeException while opening the preview shows an error dialog, and the
				// activity finishes when it is dismissed.
				showErrorDialog(R.string.camera_error);
			}
		}
	}

	SodaCameraPreview.PreviewReadyCallback mPreviewReadyCallback = new SodaCameraPreview.PreviewReadyCallback() {
		// プレビューが準備できたら
		@Override
		public void onPreviewReady(int layoutWidth, int layoutHeight) {
			Logger.d(getClass().getSimpleName() + " onPreviewReady() w:" + layoutWidth + " h:" + layoutHeight);
			isCameraInit = true;

			// カメラが使えるかどうか
			if( mSettingManager.getCameraId() == 0 &&
					mSettingManager.isAvailableBackCamera() == 0) {
				// リアカメラを最初に使ったとき
				if(mPreview.isAvailablePictureSize() && mPreview.isAvailablePreviewSize()){
					// 使える
					mSettingManager.setAvailableBackCamera(1);
				}else{
					// 使えない
					mSettingManager.setAvailableBackCamera(2);
					mGuiHelper.raiseToast(getString(R.string.camera_not_fit));
					// Switches the saved camera to the other one, so the next start does not pick
					// the unusable camera.
					mSettingManager.setCameraId(1);
					finish();
				}
			}else if(mSettingManager.getCameraId() == 1 &&
					mSettingManager.isAvailableFrontCamera() == 0){
				// フロントカメラを最初に使ったとき
				if(mPreview.isAvailablePictureSize() && mPreview.isAvailablePreviewSize()){
					// 使える
					mSettingManager.setAvailableFrontCamera(1);
				}else{
					// 使えない
					mSettingManager.setAvailableFrontCamera(2);
					mGuiHelper.raiseToast(getString(R.string.camera_not_fit));
					mSettingManager.setCameraId(0);
					finish();
				}
			}

			// For example, a layout width of 960 gives a ratio of 0.5.
			mRatio = 480.0f / layoutWidth;
			mSettingManager.setDeviceScreenRatio(mRatio);
			Logger.d(getClass().getSimpleName() + " onPreviewReady() mRatio:" + mRatio);

			// ボタン制御
			Handler handler = new Handler();
			// The buttons are wired 100 ms later. The null check covers a camera closed in that
			// gap.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mPreview != null){
						// カメラボタン再設定
						setCameraDirectionButtonStatus();

						// 撮影ボタン有効化
						mBtnTakePicture.setEnabled(true);
						mBtnTakePicture.setOnClickListener(onClickButtonListener);

						// 顔あわせボタン制御
						isAvailableFaceDetect = mPreview.isAvailableFaceDetection();
						if(mBtnAuto.isChecked()){
							setAutoDetect(true);
						}else{
							setAutoDetect(false);
						}
					}
				}
			}, 100);
		}
		@Override
		public void onError(Exception e){
			Dialog dialog = mGuiHelper.createAlertDialogWithSingleButton("","failed to start preview");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mThis.finish();
				}
			});
			dialog.show();
		}
	};

	/**
	 * Posted with runOnUiThread so that callers off the UI thread can use it too.
	 */
	private void showErrorDialog(final int msgRid){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog dialog = mGuiHelper.createAlertDialogWithSingleButton("",getString(msgRid));
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mThis.finish();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * リアカメラ、フロントカメラの切り替えボタンの表示非表示、アイコン制御
	 */
	private void setCameraDirectionButtonStatus() {
		// Skipped on FROYO (API level 8).
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO){
			// The switch button appears only on devices with more than one camera whose front
			// camera has not been marked unusable (2).
			if(mPreview.getNumberOfCameras() > 1
					&& mSettingManager.isAvailableFrontCamera() != 2) {
				// 複数カメラ搭載
				mBtnDirection.setVisibility(View.VISIBLE);
				mBtnDirection.setEnabled(true);
				// This re-attaches the listener that changeDirection cleared.
				mBtnDirection.setOnClickListener(onClickButtonListener);

				// 使用中のカメラに応じたアイコン
				if(mSettingManager.getCameraId() == 0){
					((ImageView)mBtnDirection).setImageResource(R.drawable.tool_icon_direction_back);
				}else{
					((ImageView)mBtnDirection).setImageResource(R.drawable.tool_icon_direction_front);
				}

			}else{
				// フロントカメラを使わないので非表示
				mBtnDirection.setEnabled(false);
				mBtnDirection.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * カメラをクローズ
	 */
	private void closeCamera(){
		if(mPreview != null){
			mPreview.stopPreview();
			mPreview.closeCamera();
			mCameraContainer.removeAllViews();
			mPreview = null;
			isCameraInit = false;
		}
	}

	/**
	 * カメラ切り替えボタンタップ処理
	 */
	private void changeDirection(){
		if(mPreview != null){
			// The direction listener is cleared until the new preview is ready, which blocks
			// repeated switching.
			mBtnDirection.setOnClickListener(null);
			mPreview.stopPreview();
			mPreview.closeCamera();
			isCameraInit = false;
			mPreview = null;
			startCamera();
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are ignored while a capture is running.
		if(!isTakingPicture)
			super.onBackPressed();
	}

	/**
	 * 画像をテンポラリとして保存
	 */
	private void saveMergedImage(){
		Bitmap bm = createMergedBitmap();
		try {
			// Overwrites the raw photo in mTmpFile with the merged image at JPEG quality 100.
			FileEx.writeBitmapAsJpeg(bm, mTmpFile.getAbsolutePath(), 100);
			bm.recycle();
		} catch (FileNotFoundException e) {
			mGuiHelper.raiseToast("FileNotFoundException");
			e.printStackTrace();
		} catch (IOException e) {
			mGuiHelper.raiseToast("IOException");
			e.printStackTrace();
		}
	}

	/**
	 * 一時ファイルを読み込み、そこにお絵かきを一体化したBitmapを生成する
	 */
	private Bitmap createMergedBitmap(){
		// 写真読み込み
		Bitmap bm = BitmapFactory.decodeFile(mTmpFile.getAbsolutePath());
		// The photo is scaled to the preview's size so the overlay lines up, then copied as
		// mutable ARGB_8888 because Canvas needs a mutable bitmap.
		bm = Bitmap.createScaledBitmap(bm, mPreview.getWidth(), mPreview.getHeight(), true).copy(Bitmap.Config.ARGB_8888, true);

		// canvas生成
		Canvas canvas = new Canvas(bm);
		mOverlayImageView.drawCanvas(canvas);

		return bm;
	}

	private void initActionBar(){
		// ActionBar設定 (オーバーレイ)
		requestWindowFeature((long) Window.FEATURE_ACTION_BAR_OVERLAY);
		setTheme(R.style.Theme_Sherlock_Light);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.abs__cab_background_top_holo_light));
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setSubtitle(getString(R.string.subtitle_activitycamera));

		mBtnNext = LayoutInflater.from(this).inflate(R.layout.btn_next, null);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(android.view.Gravity.RIGHT);
		actionbar.setCustomView(mBtnNext, params);
		actionbar.setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, not only the home button.
		return true;
	}

	private void showNextActivity(){
		Intent intent = new Intent(mThis, ActivityShare.class);
		startActivity(intent);
	}

	private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 // All button clicks are ignored while a capture is running.
			 if(!isTakingPicture){
				 if(v == mBtnTakePicture){
					 // 撮影開始
					 isTakingPicture = true;
					 // 連打防止
					 mBtnTakePicture.setEnabled(false);
					 //  撮影
					 if(mPreview == null){
						finish();
					 }else{
						mPreview.takePicture(takenPictureListener);
					 }
				 }else if(v == mBtnDirection){
					 // カメラ切り替え
					 if(mSettingManager.getCameraId() == 0){
						 // Camera id 0 is treated as the back camera and 1 as the front camera.
						 // The new id is saved before the restart so startCamera opens it.
						 mSettingManager.setCameraId(1);
					 }else{
						 mSettingManager.setCameraId(0);
					 }
					 changeDirection();
				 }
			 }
		}
	};

	/**
	 * 写真を撮影
	 */
	private Camera.PictureCallback takenPictureListener = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// カメラID
				boolean mirror = (mSettingManager.getCameraId() == 1) ? true : false;

				// bitmap取得
				Bitmap bm = null;
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// A bounds-only decode reads the width without loading the pixels.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				// All sizes end up 640 pixels wide. 640 is kept as is, and 800 is scaled down to
				// 640x480. 1280 is subsampled by 2 to reach 640, and 1600 is subsampled to 800 and
				// then scaled to 640x480.
				switch (opt.outWidth) {
					case 640:
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						break;
					case 800:
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
						bm = Bitmap.createScaledBitmap(bm, 640, 480, true);
						break;
					case 1280:
						opt.inSampleSize = 2;
						opt.inJustDecodeBounds = false;
						bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
						break;
					case 1600:
						opt.inSampleSize = 2;
						opt.inJustDecodeBounds = false;
						bm = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
						bm = Bitmap.createScaledBitmap(bm, 640, 480, true);
						break;
				}

				// フロントカメラは回転方向逆にしておく
				Bitmap rotated = BitmapEx.rotateBitmap(bm, mirror ? -90.0f : 90.0f);

				bm.recycle();
				bm = null;

				if (mirror) {
					Matrix matrix = new Matrix();
					matrix.postScale(-1, 1);
					// A horizontal flip is applied after the rotation so the front-camera image is
					// mirrored.
					rotated = Bitmap.createBitmap(rotated, 0, 0, rotated.getWidth(), rotated.getHeight(), matrix, true);
				}

				// Enabling the overlay after capture lets the user position it on the still photo.
				mOverlayImageView.setEnabled(true);

				// ボタン非表示
				mBtnTakePicture.setVisibility(View.GONE);
				mBtnDirection.setVisibility(View.GONE);
				mBtnAuto.setVisibility(View.GONE);
				// アクションバー表示
				getSupportActionBar().show();

				// ファイル保存
				try {
					FileEx.writeBitmapAsJpeg(rotated, mTmpFile.getAbsolutePath(), 100);
				} catch (FileNotFoundException e) {
					mGuiHelper.raiseToast("FileNotFoundException");
					e.printStackTrace();
					// If the file cannot be written, the activity ends, because the next step
					// reads this file.
					finish();
				} catch (IOException e) {
					mGuiHelper.raiseToast("IOException");
					e.printStackTrace();
					finish();
				}

				rotated.recycle();
				rotated = null;

				// Cleared only on the success path. An OutOfMemoryError leaves it set and finishes
				// the activity instead.
				isTakingPicture = false;

			} catch (OutOfMemoryError e) {
				mGuiHelper.raiseToast(getString(R.string.out_of_memory));
				System.gc();
				finish();
			}
		}
	};
}
