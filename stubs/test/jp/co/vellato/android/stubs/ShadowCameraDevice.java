/*
 * Stand-in for the camera device (android.hardware.Camera), which can't be had here: a
 * Robolectric shadow that hands over real JPEGs and reports faces (see the class comment).
 */
package jp.co.vellato.android.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the camera device (android.hardware.Camera) under Robolectric. Robolectric's
 * ShadowCamera opens the cameras added with ShadowCamera.addCameraInfo, but its takePicture hands
 * over no image and it detects no faces. This shadow (register it with
 * {@code @Config(shadows = ShadowCameraDevice.class)}) adds:
 * - takePicture: the JPEG callback gets a real JPEG of the picture size set in the parameters,
 *   showing the scene in front of the lens ({@link #setScene}, sensor orientation), posted to the
 *   main looper as a device does;
 * - face detection: startFaceDetection works when the parameters report
 *   max-num-detected-faces-hw above 0, and {@link #reportFace} hands a face (camera coordinates
 *   -1000..1000) to the listener the app set while detection runs;
 * - {@link #failPreview}: the next setPreviewDisplay or startPreview calls fail, as on a device
 *   whose preview can't start.
 */
@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {

	private static Bitmap sScene;
	private static ShadowCameraDevice sLastOpened;
	private static int sDisplayFailures, sStartFailures;

	@RealObject private Camera mCamera;
	private Camera.FaceDetectionListener mFaceListener;
	private boolean mDetecting;

	/** What the lens sees, in the sensor's (landscape) orientation; null is a plain gray scene. */
	public static void setScene(Bitmap scene) {
		sScene = scene;
	}

	/** The next displays calls of setPreviewDisplay (IOException) and starts of startPreview fail. */
	public static void failPreview(int displays, int starts) {
		sDisplayFailures = displays;
		sStartFailures = starts;
	}

	@Implementation
	@Override
	protected void setPreviewDisplay(SurfaceHolder holder) {
		if (sDisplayFailures > 0) {
			sDisplayFailures--;
			ShadowCameraDevice.<RuntimeException>throwUnchecked(new IOException("setPreviewDisplay failed"));
		}
		super.setPreviewDisplay(holder);
	}

	@Implementation
	@Override
	protected void startPreview() {
		if (sStartFailures > 0) {
			sStartFailures--;
			throw new RuntimeException("startPreview failed");
		}
		super.startPreview();
	}

	/** Throws the checked IOException that the real setPreviewDisplay declares. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/** The device opened last. */
	public static ShadowCameraDevice getLastOpened() {
		return sLastOpened;
	}

	@Implementation
	protected static Camera open(int cameraId) {
		Camera camera = ShadowCamera.open(cameraId);
		sLastOpened = Shadow.extract(camera);
		return camera;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		if (sScene == null) {
			picture.eraseColor(Color.GRAY);
		} else {
			new Canvas(picture).drawBitmap(sScene, null, new Rect(0, 0, size.width, size.height), null);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
		final byte[] data = out.toByteArray();
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					jpeg.onPictureTaken(data, mCamera);
				}
			});
		}
	}

	@Implementation
	protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
		mFaceListener = listener;
	}

	@Implementation
	protected void startFaceDetection() {
		if (getParameters().getMaxNumDetectedFaces() <= 0) {
			throw new IllegalArgumentException("face detection is not supported");
		}
		if (mDetecting) {
			throw new RuntimeException("Face detection is already running");
		}
		mDetecting = true;
	}

	@Implementation
	protected void stopFaceDetection() {
		mDetecting = false;
	}

	/** Detects one face at rect (camera coordinates); false when no detection is running. */
	public boolean reportFace(Rect rect) {
		if (!mDetecting || mFaceListener == null) {
			return false;
		}
		Camera.Face face = new Camera.Face();
		face.rect = rect;
		face.score = 100;
		mFaceListener.onFaceDetection(new Camera.Face[] { face }, mCamera);
		return true;
	}
}
