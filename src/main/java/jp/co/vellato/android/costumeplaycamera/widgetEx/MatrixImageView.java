/*
 * Shows a costume bitmap through one Matrix, mMatrix, which drawCanvas also uses, so the drawn
 * costume matches what is on screen. resetMatrix fits the whole image centred; setValues maps the
 * costume's face point and width onto a face given as view fractions; touch gestures change the
 * same matrix. A resetMatrix call before layout is deferred through isResetPending and run from
 * onSizeChanged.
 */
package jp.co.vellato.android.costumeplaycamera.widgetEx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 衣装画像を行列で移動・拡大縮小して表示するView。
 * 有効(enabled)な間は、1本指のドラッグで移動、2本指のピンチで拡大縮小する。
 */
public class MatrixImageView extends ImageView {

	/**
	 * Set by setImageProperty and freed by release; most methods do nothing while it is null.
	 */
	private Bitmap mBitmap;
	/** 衣装画像内の顔の中心 (画像の幅・高さに対する割合) */
	private float mFaceX, mFaceY;
	/** 衣装画像内の顔の幅 (画像のピクセル) */
	private int mFaceWidth;

	/**
	 * The single transform used for display and for drawCanvas.
	 */
	private Matrix mMatrix = new Matrix();
	/** サイズが決まる前にresetMatrixが呼ばれた場合、サイズ確定時に初期位置にする */
	private boolean isResetPending = false;

	// タッチ操作
	private Matrix mSavedMatrix = new Matrix();
	/**
	 * Gesture anchor: the first finger's down point for a drag, the midpoint of two fingers for a
	 * pinch.
	 */
	private float mStartX, mStartY;
	private float mStartDistance;
	private boolean isPinching = false;

	public MatrixImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * 衣装画像と、画像内の顔の位置・幅を設定する
	 *
	 * @param imageRid 画像のリソースID
	 * @param faceX 顔の中心x (画像の幅に対する割合)
	 * @param faceY 顔の中心y (画像の高さに対する割合)
	 * @param faceWidth 顔の幅 (画像のピクセル)
	 */
	public void setImageProperty(int imageRid, float faceX, float faceY, int faceWidth) {
		// 顔の幅は画像ファイルのピクセルなので、密度による拡大はしない
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		mBitmap = BitmapFactory.decodeResource(getResources(), imageRid, opt);
		mFaceX = faceX;
		mFaceY = faceY;
		mFaceWidth = faceWidth;
		// The previous matrix stays in effect until resetMatrix or setValues is called.
		setImageBitmap(mBitmap);
	}

	/**
	 * 衣装を初期位置 (Viewに収まる大きさで中央) に戻す
	 */
	public void resetMatrix() {
		if (mBitmap == null) {
			return;
		}
		// Before layout the size is 0, so the fit waits for onSizeChanged.
		if (getWidth() == 0 || getHeight() == 0) {
			isResetPending = true;
			return;
		}
		isResetPending = false;
		// Example: a 1080x1920 view and an 800x1200 bitmap give scale min(1.35, 1.6) = 1.35, an
		// image of 1080x1620 and an offset of (0, 150).
		float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
				(float) getHeight() / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2f,
				(getHeight() - mBitmap.getHeight() * scale) / 2f);
		setImageMatrix(mMatrix);
	}

	/**
	 * 衣装の顔を検出した顔に合わせる
	 *
	 * @param x 顔の中心x (Viewの幅に対する割合)
	 * @param y 顔の中心y (Viewの高さに対する割合)
	 * @param faceSize 顔の幅 (Viewの幅に対する割合)
	 */
	public void setValues(float x, float y, float faceSize) {
		// A face width of 0 would divide by zero in the scale below.
		if (mBitmap == null || mFaceWidth == 0) {
			return;
		}
		// Clears a pending reset so a later onSizeChanged does not overwrite this placement.
		isResetPending = false;
		// Example: faceSize 0.3, view width 1000 and mFaceWidth 100 give scale 3; with bitmap
		// width 400, mFaceX 0.5 and x 0.4, the x shift is 400 - 0.5*400*3 = -200, putting the face
		// centre at 400.
		float scale = faceSize * getWidth() / mFaceWidth;
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(x * getWidth() - mFaceX * mBitmap.getWidth() * scale,
				y * getHeight() - mFaceY * mBitmap.getHeight() * scale);
		setImageMatrix(mMatrix);
	}

	/**
	 * 現在の行列で衣装をcanvas(Viewと同じ大きさ)に描く
	 */
	public void drawCanvas(Canvas canvas) {
		if (mBitmap != null) {
			// A filtered Paint smooths the scaled bitmap.
			canvas.drawBitmap(mBitmap, mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		}
	}

	/**
	 * 画像のメモリを開放する
	 */
	public void release() {
		// The view lets go of the bitmap before it is recycled.
		setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (isResetPending) {
			resetMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 無効な間 (顔あわせ中など) は動かさない
		if (!isEnabled() || mBitmap == null) {
			// The event is not consumed, so the view takes no part in the gesture.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture applies its change to this snapshot, not to the previous move's result.
			mSavedMatrix.set(mMatrix);
			mStartX = event.getX();
			mStartY = event.getY();
			isPinching = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mStartDistance = distance(event);
				// A pinch starts only when the fingers are more than 10 px apart, keeping the
				// later division by mStartDistance away from tiny values; otherwise the drag goes
				// on.
				if (mStartDistance > 10f) {
					mSavedMatrix.set(mMatrix);
					mStartX = (event.getX(0) + event.getX(1)) / 2f;
					mStartY = (event.getY(0) + event.getY(1)) / 2f;
					isPinching = true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			mMatrix.set(mSavedMatrix);
			// While pinching with fewer than two pointers neither branch runs, so the matrix stays
			// at the snapshot.
			if (isPinching && event.getPointerCount() >= 2) {
				// 2本指の中点を中心に拡大縮小
				float scale = distance(event) / mStartDistance;
				// Example: fingers 100 px apart at the start and 150 now scale by 1.5 about the
				// starting midpoint.
				mMatrix.postScale(scale, scale, mStartX, mStartY);
			} else if (!isPinching) {
				// 1本指で移動
				mMatrix.postTranslate(event.getX() - mStartX, event.getY() - mStartY);
			}
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// 指が1本になったら、その位置から移動をやり直す
			int remain = (event.getActionIndex() == 0) ? 1 : 0;
			// Re-anchoring at the remaining finger keeps the image from jumping when the drag
			// resumes.
			mSavedMatrix.set(mMatrix);
			mStartX = event.getX(remain);
			mStartY = event.getY(remain);
			isPinching = false;
			break;
		}
		return true;
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
