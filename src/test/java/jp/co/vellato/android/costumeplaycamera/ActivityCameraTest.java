/*
 * Robolectric tests that drive the camera screen against a shadowed camera device and check the
 * costume overlay, face fitting, camera switching, preview failures and the saved photos. setUp
 * registers a back camera at index 0 and a front camera at index 1 and resets the device's scene
 * and preview failures. start() builds the activity for one costume, and surface() plays the
 * surface callbacks the way a device would, idling the main looper so the preview can start. The
 * tests then read the overlay's image matrix, the shared SettingManager, toasts and dialogs, and
 * the temp.jpg file the screen writes.
 */
package jp.co.vellato.android.costumeplaycamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.io.File;
import java.time.Duration;

import jp.co.vellato.android.costumeplaycamera.widgetEx.MatrixImageView;
import jp.co.vellato.android.costumeplaycamera.widgetEx.SodaCameraPreview;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.stubs.ShadowCameraDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowCameraDevice.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityCameraTest {
	/**
	 * The shared settings singleton, which the activity also writes: the tests read the camera id
	 * and each facing's availability code from it.
	 */
	private SettingManager mSettings;

	@Before
	public void setUp() {
		// Tests that need a different camera set call ShadowCamera.clearCameraInfo() and add their
		// own cameras.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		mSettings = SettingManager.getInstance(RuntimeEnvironment.getApplication());
		// Puts the device back to no scene and failPreview(0, 0), the state each test starts from;
		// a test that wants a scene or preview failures sets it after this.
		ShadowCameraDevice.setScene(null);
		ShadowCameraDevice.failPreview(0, 0);
	}

	private static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** The camera's parameters (kept by the device for later opens). */
	private static Camera.Parameters params(int id) {
		// Opening and releasing the camera here lets a test change its parameters before start(),
		// so the activity sees them when it opens the camera.
		Camera camera = Camera.open(id);
		Camera.Parameters p = camera.getParameters();
		camera.release();
		return p;
	}

	private static void idle(int ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due by then,
		// including posted delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the camera screen as the list does, and lets the device create and size the surface. */
	private static ActivityCamera start(int itemIndex) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityCamera.class)
				.putExtra("item_index", itemIndex);
		// setup() takes the activity through create, start and resume, but the preview surface
		// still needs surface() before the camera previews.
		ActivityCamera activity = Robolectric.buildActivity(ActivityCamera.class, intent).setup().get();
		surface(activity);
		return activity;
	}

	private static SodaCameraPreview surface(ActivityCamera activity) {
		FrameLayout box = (FrameLayout) activity.findViewById(R.id.cameraContainer);
		SodaCameraPreview preview = (SodaCameraPreview) box.getChildAt(0);
		FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// The first pass reports the container's size, since the preview view may not have its own
		// size yet.
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, PixelFormat.OPAQUE, box.getWidth(), box.getHeight());
		}
		// The 10 ms idle lets the preview lay out at the size it picked, and the second pass
		// reports that size so the preview can start at its final dimensions.
		idle(10);
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
		}
		// The 200 ms idle gives the delayed work that starts the preview and shows the costume
		// time to run.
		idle(200);
		return preview;
	}

	private static SodaCameraPreview preview(ActivityCamera activity) {
		return (SodaCameraPreview) ((FrameLayout) activity.findViewById(R.id.cameraContainer)).getChildAt(0);
	}

	private static MatrixImageView overlay(ActivityCamera activity) {
		// The overlay is the container's second child, above the preview at index 0.
		return (MatrixImageView) ((FrameLayout) activity.findViewById(R.id.cameraContainer)).getChildAt(1);
	}

	/** A scene that is green with a red top-left quadrant, as the sensor sees it. */
	private static void redCornerScene() {
		// The bitmap is 40x30, wider than tall like a sensor frame, and clipRect limits the red
		// fill to the 20x15 top-left quarter.
		Bitmap scene = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.GREEN);
		Canvas canvas = new Canvas(scene);
		canvas.clipRect(0, 0, 20, 15);
		canvas.drawColor(Color.RED);
		ShadowCameraDevice.setScene(scene);
	}

	/** The strongest channel at (fx, fy) as fractions of the bitmap: 'R', 'G' or 'B'. */
	private static char color(Bitmap b, float fx, float fy) {
		int c = b.getPixel((int) (fx * b.getWidth()), (int) (fy * b.getHeight()));
		int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
		// Example: pure red (255, 0, 0) gives 'R', and a pixel where red equals green gives 'G',
		// because red must beat both channels; a tie between green and blue gives 'B'.
		return r > g && r > bl ? 'R' : g > bl ? 'G' : 'B';
	}

	private static Bitmap tempJpg() {
		String dir = FileEx.getDefaultStoragePath(RuntimeEnvironment.getApplication(), false);
		// BitmapFactory.decodeFile returns null if temp.jpg is missing or can't be decoded, so a
		// later getWidth() throws.
		return BitmapFactory.decodeFile(new File(dir, "temp.jpg").getAbsolutePath());
	}

	private static Bitmap takePicture(ActivityCamera activity) {
		activity.findViewById(R.id.buttonTakePicture).performClick();
		// The 10 ms idle lets the capture callback run and write temp.jpg before it is read.
		idle(10);
		return tempJpg();
	}

	/** A touch with one pointer per (x, y) pair. */
	private static void touch(View v, int action, float... xy) {
		// Pointer i gets id i and the position (xy[2i], xy[2i+1]); an odd trailing value is
		// ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, precision is 1 on both axes, and the other fields are 0,
		// which is enough for the view's own touch handling.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(MatrixImageView v) {
		float[] m = new float[9];
		// Read the results with the Matrix index constants, such as MSCALE_X and MTRANS_X.
		v.getImageMatrix().getValues(m);
		return m;
	}

	/** Where the costume's face centre (AppConfig columns 1 and 2) is in the view. */
	private static float[] costumeFace(MatrixImageView v, int itemIndex) {
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		// Columns 1 and 2 are percentages of the bitmap's size: for example, 50 on a 240 px wide
		// bitmap gives x = 120, before the matrix maps the point into view pixels.
		float[] p = { AppConfig.IMAGE_PROPERTY[itemIndex][1] / 100f * b.getWidth(),
				AppConfig.IMAGE_PROPERTY[itemIndex][2] / 100f * b.getHeight() };
		v.getImageMatrix().mapPoints(p);
		return p;
	}

	@Test
	public void previewShowsTheCostumeThatTouchMovesAndScales() {
		ActivityCamera activity = start(1);
		// The device's lastly opened camera must be previewing after start(), so the surface
		// passes reached the preview.
		assertTrue(ShadowCameraDevice.getLastOpened().isPreviewing());
		MatrixImageView costume = overlay(activity);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		Bitmap expected = BitmapFactory.decodeResource(activity.getResources(), R.drawable.costume_02, opt);
		// The overlay's bitmap is compared with costume_02 decoded without density scaling, since
		// the drawable's bitmap is at its pixel size.
		assertTrue(((BitmapDrawable) costume.getDrawable()).getBitmap().sameAs(expected));
		// starts fitted into the preview (315x420), centred
		assertEquals(315f / 240, values(costume)[Matrix.MSCALE_X], 1e-4);

		// A one-finger drag from (100, 100) to (130, 150) must shift the translation by exactly
		// (30, 50) and leave the scale unchanged.
		float[] before = values(costume);
		touch(costume, MotionEvent.ACTION_DOWN, 100, 100);
		touch(costume, MotionEvent.ACTION_MOVE, 130, 150);
		touch(costume, MotionEvent.ACTION_UP, 130, 150);
		float[] after = values(costume);
		assertEquals(30, after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X], 1e-3);
		assertEquals(50, after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y], 1e-3);

		touch(costume, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer's index goes in the bits above ACTION_POINTER_INDEX_SHIFT. The
		// fingers start 100 px apart and move to 200 px apart, so the scale must double.
		touch(costume, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		touch(costume, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		assertEquals(2 * after[Matrix.MSCALE_X], values(costume)[Matrix.MSCALE_X], 1e-4);
	}

	@Test
	public void faceFitPutsTheCostumeFaceOnTheDetectedFace() {
		// Setting this parameter on the back camera is what makes face detection count as
		// supported for this test.
		params(0).set("max-num-detected-faces-hw", 3);
		ActivityCamera activity = start(1);
		MatrixImageView costume = overlay(activity);
		float[] start = values(costume);
		activity.findViewById(R.id.buttonAuto).performClick();
		// While face fit is on, the overlay is disabled, so touch can't move the costume.
		assertFalse(costume.isEnabled());

		// centre (-100, 300), width 400 of -1000..1000; the preview is turned 90 degrees
		assertTrue(ShadowCameraDevice.getLastOpened().reportFace(new Rect(-300, 100, 100, 500)));
		// Trace: the face's centre is x = -100 and y = 300 in the -1000..1000 space. With the 90
		// degree turn, y = 300 gives (300 + 1000) / 2000 = 0.65, and the view x is 1 - 0.65 =
		// 0.35; x = -100 gives 0.45 down the view.
		float[] face = costumeFace(costume, 1);
		assertEquals(0.35f * 315, face[0], 0.01);
		assertEquals(0.45f * 420, face[1], 0.01);
		// face width 0.2 of the view over the costume's face width (100 px)
		assertEquals(0.2f * 315 / 100, values(costume)[Matrix.MSCALE_X], 1e-4);

		// Turning face fit off enables the overlay again, restores the matrix it had before, and
		// stops face reports from being delivered.
		activity.findViewById(R.id.buttonAuto).performClick();
		assertTrue(costume.isEnabled());
		assertArrayEquals(start, values(costume), 1e-4f);
		assertFalse(ShadowCameraDevice.getLastOpened().reportFace(new Rect(-300, 100, 100, 500)));
	}

	@Test
	public void faceFitWithoutDetectionTurnsOffWithToast() {
		// No camera sets the face-detection parameter here, so face fit is unsupported.
		ActivityCamera activity = start(1);
		ToggleButton auto = (ToggleButton) activity.findViewById(R.id.buttonAuto);
		auto.performClick();
		// The toggle goes back to unchecked, and the toast starts with the device model.
		assertFalse(auto.isChecked());
		assertEquals(Build.MODEL + "\n" + activity.getString(R.string.toast_no_support_realtime_facedetection),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void directionSwitchesCameraAndIcon() {
		ActivityCamera activity = start(1);
		ImageView direction = (ImageView) activity.findViewById(R.id.buttonDirection);
		assertEquals(View.VISIBLE, direction.getVisibility());
		// The icon shows which facing is in use: back at first, front after a switch.
		assertEquals(R.drawable.tool_icon_direction_back, shadowOf(direction.getDrawable()).getCreatedFromResId());

		direction.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// After a switch a new preview is built, so its surface must be played again before its
		// icon and settings change.
		surface(activity);
		assertEquals(R.drawable.tool_icon_direction_front, shadowOf(direction.getDrawable()).getCreatedFromResId());
		assertEquals(1, mSettings.getCameraId());
		// Once each camera has been opened, both facings are stored with code 1.
		assertEquals(1, mSettings.isAvailableBackCamera());
		assertEquals(1, mSettings.isAvailableFrontCamera());

		direction.performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		surface(activity);
		assertEquals(R.drawable.tool_icon_direction_back, shadowOf(direction.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void unfitCameraIsRecordedAndSwitchedAndClosesTheScreen() {
		// none of 640x480, 800x600, 1280x960, 1600x1200
		params(0).set("picture-size-values", "320x240");
		ActivityCamera activity = start(1);
		// The back camera is stored with code 2 and the front one with 0, the stored camera id
		// becomes the front camera's, and the screen closes with the camera_not_fit toast.
		assertEquals(2, mSettings.isAvailableBackCamera());
		assertEquals(0, mSettings.isAvailableFrontCamera());
		assertEquals(1, mSettings.getCameraId());
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.camera_not_fit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewThatCannotStartReportsOnlyTheError() {
		// no preview size starts
		ShadowCameraDevice.failPreview(0, 99);
		start(1);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The failure shows only the error dialog, and the back camera's code stays 0, so it isn't
		// marked unfit.
		assertEquals("failed to start preview", shadowOf(error).getMessage());
		assertEquals(0, mSettings.isAvailableBackCamera());
		// the display can't be attached: the same error, and the surface changes that follow pass
		ShadowCameraDevice.failPreview(1, 0);
		start(1);
		// A new dialog proves the second failure was reported too, and because start() returned,
		// the surface changes after the failure ran without throwing.
		assertNotSame(error, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, mSettings.isAvailableBackCamera());
	}

	@Test
	public void cameraLookupGoesByFacing() {
		// the back camera at index 1 is found by its facing and stays the open one
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		// The cameras are looked up by their facing, not by their index.
		SodaCameraPreview preview = preview(start(1));
		assertTrue(preview.isAvailableCamera(Camera.CameraInfo.CAMERA_FACING_BACK));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraInfo().facing);
		// the front camera asked for on a device with only a back one: the back one opens
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		// Stored id 1 asks for the front camera, which doesn't exist here, so the lookup falls
		// back to the back camera.
		mSettings.setCameraId(1);
		preview = preview(start(1));
		assertFalse(preview.isAvailableCamera(Camera.CameraInfo.CAMERA_FACING_FRONT));
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, preview.getCameraInfo().facing);
	}

	@Test
	public void oneCameraHidesTheDirectionButton() {
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
		ActivityCamera activity = start(1);
		// With a single camera there is nothing to switch to, so the direction button is removed
		// from the layout.
		assertEquals(View.GONE, activity.findViewById(R.id.buttonDirection).getVisibility());
	}

	@Test
	public void photoIsUprightSavedAndBackWaitsForIt() {
		redCornerScene();
		ActivityCamera activity = start(1);
		// The action bar is hidden while previewing and shown once a photo has been taken.
		assertFalse(activity.getSupportActionBar().isShowing());
		activity.findViewById(R.id.buttonTakePicture).performClick();
		// A back press while the capture is still being handled must not close the screen.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		idle(10);

		Bitmap photo = tempJpg();
		// The 40x30 landscape frame is saved upright as a 480x640 portrait picture.
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		// the sensor's top-left is the photo's top-right
		assertEquals("RGGG", "" + color(photo, .75f, .25f) + color(photo, .25f, .25f)
				+ color(photo, .25f, .75f) + color(photo, .75f, .75f));
		// After the shot the shutter, direction and face-fit buttons are removed.
		for (int id : new int[] { R.id.buttonTakePicture, R.id.buttonDirection, R.id.buttonAuto }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertTrue(activity.getSupportActionBar().isShowing());
		// The second back press, once the photo is done, closes the screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void everyPictureWidthBecomes480x640() {
		// Each pass sets the only picture size before opening a new screen, and every size must
		// come out as 480x640.
		for (String size : new String[] { "640x480", "1280x960", "1600x1200" }) {
			params(0).set("picture-size-values", size);
			Bitmap photo = takePicture(start(1));
			assertEquals(size, 480, photo.getWidth());
			assertEquals(size, 640, photo.getHeight());
		}
	}

	@Test
	public void frontCameraMirrorsThePhotoAndTheFace() {
		redCornerScene();
		mSettings.setCameraId(1);
		// The front camera is at index 1, so its parameters get the face-detection setting.
		params(1).set("max-num-detected-faces-hw", 3);
		ActivityCamera activity = start(1);
		activity.findViewById(R.id.buttonAuto).performClick();
		ShadowCameraDevice.getLastOpened().reportFace(new Rect(-300, 100, 100, 500));
		float[] face = costumeFace(overlay(activity), 1);
		assertEquals(0.35f * 315, face[0], 0.01);
		// The front camera is mirrored, so the 0.45 from the back-camera trace becomes 1 - 0.45 =
		// 0.55 down the view.
		assertEquals(0.55f * 420, face[1], 0.01);

		Bitmap photo = takePicture(activity);
		// turned the other way (top-left to bottom-left), then flipped
		assertEquals("RGGG", "" + color(photo, .75f, .75f) + color(photo, .25f, .75f)
				+ color(photo, .25f, .25f) + color(photo, .75f, .25f));
	}

	@Test
	public void nextMergesTheCostumeOntoThePhotoAndOpensShare() {
		redCornerScene();
		ActivityCamera activity = start(1);
		MatrixImageView costume = overlay(activity);
		// After the shot the costume fills the 315x420 view, so a 100 px drag to the right
		// uncovers the left 100 px.
		takePicture(activity);
		// after the photo the costume (filling the view) is moved 100 px right
		touch(costume, MotionEvent.ACTION_DOWN, 100, 100);
		touch(costume, MotionEvent.ACTION_MOVE, 200, 100);
		touch(costume, MotionEvent.ACTION_UP, 200, 100);
		// The action bar's custom view is the button that goes on to the next screen.
		activity.getSupportActionBar().getCustomView().performClick();

		Bitmap merged = tempJpg();
		// The merged image has the view's 315x420 size, not the photo's 480x640.
		assertEquals(315, merged.getWidth());
		assertEquals(420, merged.getHeight());
		// At 0.8 of the width the costume still covers the photo and reads blue. At 0.1 (31.5 px),
		// inside the uncovered 100 px, the photo's green shows through.
		assertEquals('B', color(merged, 0.8f, 0.5f));
		assertEquals('G', color(merged, 0.1f, 0.5f));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityShare.class.getName(), next.getComponent().getClassName());
	}
}
