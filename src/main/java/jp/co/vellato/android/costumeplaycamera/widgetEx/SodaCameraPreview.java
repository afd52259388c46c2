/*
 * Wraps an Android camera in a SurfaceView. The constructor opens the camera whose facing matches
 * the requested value and caches its supported preview and picture sizes. The SurfaceHolder
 * callbacks then attach the display, choose sizes, resize the view and start the preview. Each
 * surface change stops the preview, picks the first present size from a fixed 4:3 ladder, scales
 * the view to fit, and may defer camera setup to the next surface change when the layout had to
 * change. Readiness and errors go to an optional PreviewReadyCallback. Once the camera is
 * released, only the constructor opens one again, and the preview, shooting and flash methods
 * check for null and return without acting.
 */
package jp.co.vellato.android.costumeplaycamera.widgetEx;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.FaceDetectionListener;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.hardware.CameraSupport22;
import jp.co.vellato.android.extension.hardware.CameraSupport22.CameraInfo22;

/**
 * カメラプレビュークラス。
 */

public class SodaCameraPreview extends SurfaceView implements
    SurfaceHolder.Callback {

    /**
     * サポート用クラス.
     */
    public static CameraSupport22 mSupport = CameraSupport22.getInstance();

    /**
     * Key and values for the camera parameter that sets orientation on platforms older than Froyo,
     * where setDisplayOrientation is not used.
     */
    private static final String CAMERA_PARAM_ORIENTATION = "orientation";
    private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
    private static final String CAMERA_PARAM_PORTRAIT = "portrait";

    /**
     * Null once closeCamera has run; surfaceChanged and most public methods test this before
     * touching the camera.
     */
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Used for the screen configuration in isPortrait and for the display rotation in
     * configureCameraParameters.
     */
    protected Activity mActivity;
    /**
     * Last size computed by adjustSurfaceLayoutSize, passed to onPreviewReady as the view's
     * laid-out size.
     */
    private int mLayoutHeight;
    private int mLayoutWidth;
    /**
     * The -1 here means no center has been set, so adjustSurfaceLayoutSize leaves the margins
     * alone until setCenterPosition gives a non-negative x.
     */
    private int mCenterPosX = -1;
    private int mCenterPosY;
    /**
     * Holds a facing value only briefly, while getCameraId reads it as the facing to look for;
     * after the constructor it holds the index of the open camera.
     */
    private int mCameraId;

    //Cached values
    protected List<Size> mPreviewSizeList;
    /**
     * Both size lists are read once in the constructor; the preview list also shrinks when a size
     * fails in startPreview, so it can differ from getSupportPreviewSizes.
     */
    protected List<Size> mPictureSizeList;
    protected Size mPreviewSize;
    protected Size mPictureSize;
    /**
     * Set only by setOnFaceDetectionListener, so removeFaceDetectionListener calls
     * stopFaceDetection only after a start that did not throw.
     */
    private boolean isDetectingFace = false;
    /**
     * プレビュー準備ができていれば呼び出される.
     *
     */
    public interface PreviewReadyCallback {
        /**
         * プレビュー準備ができたら呼び出される.
         *
         * @param w The width.
         * @param h The height.
         */
        void onPreviewReady(final int w, final int h);

        /**
         * エラーが発生した場合に呼び出される.
         *
         * @param ex 発生した例外.
         */
        void onError(final Exception ex);
    };

    /**
     * May stay null; every call site tests it before reporting ready or an error.
     */
    PreviewReadyCallback mPreviewReadyCallback = null;
    /**
     * True while a layout change is pending: the next doSurfaceChanged skips size selection and
     * configures the camera with the cached mPreviewSize and mPictureSize.
     */
    protected boolean mSurfaceConfiguring = false;
    /**
     * Counts nested surfaceChanged calls: 1 for a call from the holder, 2 or more for the retry
     * made after a failed startPreview.
     */
    private int mSurfaceChangedCallDepth = 0;

    /**
     * コンストラクタ.
     *
     * @param activity ActivityContext.
     * @param cameraId カメラの向き.
     * @throws RuntimeException カメラを開けない場合.
     */
    public SodaCameraPreview(final Activity activity, final int cameraId)
        throws RuntimeException {

        // The Activity is both the view's context and the source of the configuration and display
        // read later.
        super(activity);
        mActivity = activity;

        // Registering this view as the holder's callback makes the surface lifecycle drive the
        // camera through surfaceCreated, surfaceChanged and surfaceDestroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push-buffer type marks the surface as fed by the camera; newer platforms set this
        // themselves and ignore the call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mCameraId = cameraId;
        // getCameraId reads mCameraId as a facing, so the requested facing must be stored first;
        // the result replaces it with a camera index, or -1 when no camera has that facing.
        mCameraId = getCameraId();

        // Example: a request for the front facing on a device with only a back camera yields -1
        // and takes this branch.
        if (mCameraId == -1) {
            // With no camera of the wanted facing, the default camera (the first back-facing one)
            // is opened and mCameraId becomes its index.
            mCamera = Camera.open();
            // Again a facing is stored first so getCameraId can turn it into an index.
            mCameraId = CameraInfo.CAMERA_FACING_BACK;
            mCameraId = getCameraId();
        } else {
            // The camera is opened by index through the support helper; an open failure surfaces
            // as the RuntimeException declared above.
            mCamera = mSupport.openWithCameraID(mCameraId);
        }
        // Both lists are cached here, so the size pickers and the isAvailable checks never query
        // the camera again.
        Camera.Parameters cameraParams = mCamera.getParameters();
        mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
        mPictureSizeList = cameraParams.getSupportedPictureSizes();

    }

    /**
     * 顔認識APIが使えるかを返す.
     *
     * @return true:使える / false:使えない.
     */
    public boolean isAvailableFaceDetection() {
        // Face detection needs Ice Cream Sandwich or later; on older platforms the answer is false
        // without querying the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            // A maximum of 0 means the camera cannot detect faces.
            int max = mCamera.getParameters().getMaxNumDetectedFaces();
            if (max == 0) {
                Logger.d("max:" + max);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 顔認識用リスナを設定する.
     *
     * @param l 顔認識のリスナ.
     *
     * @return true:設定可能です / false:設定できません.
     */
    public boolean setOnFaceDetectionListener(final FaceDetectionListener l) {
        // A camera with no face detection gets no listener and reports false.
        int max = mCamera.getParameters().getMaxNumDetectedFaces();
        if (max == 0) {
            Logger.d("max:" + max);
            isDetectingFace  = false;
            return isDetectingFace;
        }
        // The listener is installed before detection starts, so it is in place for the first
        // results.
        mCamera.setFaceDetectionListener(l);

        // A start that throws leaves isDetectingFace false, so the return value tells whether
        // detection is really running.
        try {
            mCamera.startFaceDetection();
            isDetectingFace = true;
        } catch (IllegalArgumentException e) {
            Logger.d("IllegalArgumentException " + e.getMessage());
            isDetectingFace = false;
        } catch (RuntimeException e) {
            Logger.d("the method fails or the face detection is already"
                    + " running." + e.getMessage());
            isDetectingFace = false;
        }
        return isDetectingFace;
    }

    /**
     * 顔認識リスナを削除します.
     */
    public void removeFaceDetectionListener() {
        // Stopping is skipped when detection never started; the registered listener itself is left
        // in place.
        if (isDetectingFace) {
            mCamera.stopFaceDetection();
        }
        isDetectingFace = false;
    }

    /**
     * カメラの情報を取得します.
     *
     * @return カメラの情報クラス.
     */
    public CameraInfo getCameraInfo() {
        // The info is filled for mCameraId, so it describes the camera opened by the constructor.
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    /**
     * 指定したカメラが有効かを返す.
     *
     * @param which カメラのID.
     *
     * @return true:カメラ有効 / false:カメラ無効.
     */
    public boolean isAvailableCamera(final int which) {
        // getCameraId looks up the facing in mCameraId, so the index of the open camera is put
        // back afterwards. True when any camera faces which.
        int openCameraId = mCameraId;
        // Example: with camera 0 open, isAvailableCamera(CAMERA_FACING_FRONT) stores that facing,
        // looks up the front camera's index, restores 0, and returns whether the lookup found any
        // camera.
        mCameraId = which;
        int cameraId = getCameraId();
        mCameraId = openCameraId;

        // -1 is getCameraId's "no camera with that facing" result.
        if (cameraId != -1) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * プレビューサイズが有効かを返す.
     *
     * @return true:有効です / false:無効です.
     */
    public boolean isAvailablePreviewSize() {
        // True as soon as either 640x480 or 320x240 is in the cached preview list; an empty list
        // gives false.
        boolean isExistPreviewSize = false;
        // Entries must match exactly; a 640x360 size, for example, does not count.
        for (Camera.Size sz : mPreviewSizeList) {
            if (sz.width == 640 && sz.height == 480) {
                isExistPreviewSize = true;
                break;
            }
            if (sz.width == 320 && sz.height == 240) {
                isExistPreviewSize = true;
                break;
            }
        }
        return isExistPreviewSize;
    }

    /**
     * 写真サイズが有効かを返す.
     *
     * @return true:有効です / false:無効です.
     */
    public boolean isAvailablePictureSize() {
        // True when any of the four 4:3 sizes that determinePictureSize2 looks for is supported;
        // an empty list gives false.
        boolean isExistPictureSize = false;
        for (Camera.Size sz : mPictureSizeList) {
            if (sz.width == 640 && sz.height == 480) {
                isExistPictureSize = true;
                break;
            }
            if (sz.width == 800 && sz.height == 600) {
                isExistPictureSize = true;
                break;
            }
            if (sz.width == 1280 && sz.height == 960) {
                isExistPictureSize = true;
                break;
            }
            if (sz.width == 1600 && sz.height == 1200) {
                isExistPictureSize = true;
                break;
            }
        }
        return isExistPictureSize;
    }

    /**
     * Only attaches the display; sizes and the preview start are handled in surfaceChanged.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            // The mHolder field is attached rather than the argument; both come from this view's
            // getHolder.
            mCamera.setPreviewDisplay(mHolder);
        } catch (IOException e) {
            // If attaching the display fails, the camera is released, mCamera becomes null and
            // the error is reported; surfaceChanged then does nothing.
            closeCamera();
            if (null != mPreviewReadyCallback) {
                mPreviewReadyCallback.onError(e);
            }
        }
    }

    /**
     * Called by the holder after creation and on each size change, and again by doSurfaceChanged
     * itself as a retry after a failed preview start.
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format,
        final int width, final int height) {

        // Skips all work after the camera has been released, for example when surfaceCreated could
        // not attach the display.
        if (mCamera == null) {
            return;
        }
        // The depth tells doSurfaceChanged whether this is a first call or a retry; it is
        // decremented after the work so nesting unwinds correctly.
        mSurfaceChangedCallDepth++;
        doSurfaceChanged(width, height);
        mSurfaceChangedCallDepth--;
    }

    /**
     * Order of work: stop the preview, choose the sizes, resize the view, then set the parameters
     * and start the preview. When the view had to be resized on a first-level call, it returns
     * early with the preview stopped and mSurfaceConfiguring set, so the next call finishes with
     * the cached sizes.
     */
    private void doSurfaceChanged(final int width, final int height) {

        // Parameters such as the preview size are changed only while the preview is stopped.
        mCamera.stopPreview();

        Camera.Parameters cameraParams = mCamera.getParameters();
        // Orientation comes from the screen configuration, not from the width and height passed
        // in.
        boolean portrait = isPortrait();

        // When a layout change is pending, the sizes chosen last time are kept and this block is
        // skipped.
        if (!mSurfaceConfiguring) {
            // The picture size is chosen from the fixed ladder; the orientation argument does not
            // change the result.
            Size pictureSize = determinePictureSize2(portrait);

            if (pictureSize == null) {
                return;
            }

            // The preview size is chosen from its own ladder and is not matched to the picture
            // size.
            Size previewSize = determinePreviewSize2();
            if (previewSize == null) {
                return;
            }

            Logger.d(getClass().getSimpleName()
                + " doSurfaceChanged w:" + width + ", h:" + height);

            // These are stored before the layout step because configureCameraParameters reads the
            // fields, not locals.
            mPreviewSize = previewSize;
            mPictureSize = pictureSize;

            // Returns true only when the view's width or height had to change, in which case new
            // layout params have been set.
            mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, portrait
                , width, height);

            // A first-level call waits for the layout change to finish. A retry at depth 2 or more
            // goes on, so the retry does not stall after a resize.
            if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
                return;
            }
        }

        // Applies rotation and the stored sizes, then clears the pending flag so the next surface
        // change chooses sizes again.
        configureCameraParameters(cameraParams, portrait);
        mSurfaceConfiguring = false;

        // If the start fails, the failed preview size is dropped from the cached list and the
        // sizes are chosen again, until the list is empty.
        try {
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.d(getClass().getSimpleName()
                + " Failed to start preview: "
                + e.getMessage());
            //Remove failed size
            //サイズを削除
            mPreviewSizeList.remove(mPreviewSize);
            // Example: if 1600x1200 fails and the list still holds 1280x960, the nested
            // surfaceChanged picks 1280x960 because mSurfaceConfiguring is already false.
            mPreviewSize = null;

            // Reconfigure
            if (mPreviewSizeList.size() > 0) {
                // A null holder and format 0 are passed since surfaceChanged reads only the width
                // and height.
                surfaceChanged(null, 0, width, height);
            } else {
                Logger.d(
                    getClass().getSimpleName() +
                    " Gave up starting preview");
                if (null != mPreviewReadyCallback) {
                    mPreviewReadyCallback.onError(e);
                }
            }
            // The retry above has reported ready or the error itself.
            return;
        }
        // Reports the size the view was laid out to, which can be smaller than the surface size
        // passed in.
        if (null != mPreviewReadyCallback) {
            //Give the opportunity for subclass to handle that.
            //サブクラスに処理するための機会を与えます。
            mPreviewReadyCallback.onPreviewReady(mLayoutWidth, mLayoutHeight);
        }
    }

/*
* @param isPortrait
* @param surfaceWidth
* @param surfaceHeight
* @return Size
*/
    protected Size determinePreviewSize(final boolean isPortrait,
        final int surfaceWidth, final int surfaceHeight) {
        // Meassure will occur with portrait orientation.
        // PreviewSize/PictureSize will have Landscape orientation.
        int reqPreviewWidth = 0;
        // The requested size is in the camera's landscape axes, so portrait swaps the surface
        // sides. Example: a 1080x1920 portrait surface asks for 1920x1080.
        int reqPreviewHeight = 0;

        // Orientation comes from the caller here, not from isPortrait.
        if (isPortrait) {
            reqPreviewWidth = surfaceHeight;
            reqPreviewHeight = surfaceWidth;
        } else {
            reqPreviewWidth = surfaceWidth;
            reqPreviewHeight = surfaceHeight;
        }

//カメラがサポートするプレビューサイズを取得
        Logger.d("Listing all supported preview sizes");
        for (Camera.Size size :
        mPreviewSizeList) {
            Logger.d("  w:"
                + size.width
                + ", h:"
                + size.height
                + ", ratio:"
                + (float) size.width / size.height);
        }
//カメラがサポートする写真サイズを取得
        Logger.d("Listing all supported picture sizes");
        for (Camera.Size size :
        mPictureSizeList) {
            Logger.d("  w:"
                + size.width
                + ", h:"
                + size.height
                + ", ratio:"
                + (float) size.width / size.height);
        }

        // Picks the supported preview size whose width/height ratio is closest to the request.
        // Example: a ratio of 1.78 against 640x480 (1.33) and 1280x720 (1.78) picks 1280x720.
        float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
        float curRatio = 0.0f;
        float deltaRatio = 0.0f;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;

        // On equal distances, the earlier entry stays because the comparison is strict.
        for (Camera.Size size
        : mPreviewSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);

            // The first size always wins this test against Float.MAX_VALUE, so the result is null
            // only for an empty list.
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        // The chosen size comes from the cached list and may include sizes that once failed in
        // startPreview only if they were never removed.
        return retSize;
    }

    /**
     * カメラサイズを設定する.
     * @return PreviewSize
     */
    protected Size determinePreviewSize2() {

        // 1600x1200を探す
        for (Camera.Size size
        : mPreviewSizeList) {
            // Sizes are tried from largest to smallest, and the first exact match in the list is
            // returned.
            if (size.width == 1600 && size.height == 1200) {
                return size;
            }
        }

        // 1280x960を探す
        for (Camera.Size size
        : mPreviewSizeList) {
            if (size.width == 1280 && size.height == 960) {
                return size;
            }
        }

        // 800x600を探す
        for (Camera.Size size
        : mPreviewSizeList) {
            if (size.width == 800 && size.height == 600) {
                return size;
            }
        }

        // 640x480を探す
        for (Camera.Size size
        : mPreviewSizeList) {
            if (size.width == 640 && size.height == 480) {
                return size;
            }
        }

        // 320x240を探す
        for (Camera.Size size
        : mPreviewSizeList) {
            if (size.width == 320 && size.height == 240) {
                return size;
            }
        }

        // When none of the five sizes is supported, the first entry in the list is used; an empty
        // list throws here.
        return mPreviewSizeList.get(0);
    }

    /**
     * カメラサイズを設定する.
     * @param isPortrait 縦向きの場合.
     * @return PictureSize
     */
    protected Size determinePictureSize2(final boolean isPortrait) {

        // 1600x1200を探す
        for (Camera.Size size
        : mPictureSizeList) {
            // Same largest-first ladder as for the preview, without 320x240.
            if (size.width == 1600 && size.height == 1200) {
                return size;
            }
        }

        // 1280x960を探す
        for (Camera.Size size
        : mPictureSizeList) {
            if (size.width == 1280 && size.height == 960) {
                return size;
            }
        }

        // 800x600を探す
        for (Camera.Size size
        : mPictureSizeList) {
            if (size.width == 800 && size.height == 600) {
                return size;
            }
        }

        // 640x480を探す
        for (Camera.Size size
        : mPictureSizeList) {
            if (size.width == 640 && size.height == 480) {
                return size;
            }
        }

        // Fallback when none of the four sizes exists; the list order decides which size is used.
        return mPictureSizeList.get(0);
    }

    /**
     * Prefers a picture size equal to the preview size; otherwise picks the one with the closest
     * aspect ratio.
     */
    protected Size determinePictureSize(final Size previewSize) {
        Size retSize = null;
        for (Size size
        : mPictureSizeList) {
            // Size.equals compares width and height, so an equal-sized entry is found even if it
            // is a different object.
            if (size.equals(previewSize)) {
                return size;
            }
        }

        //プレビューに同じPictureSizeが見つかりません
        Logger.d("Same picture size not found.");

        //同じアスペクト比を見つけ、その候補を見つけようとしました。
        float reqRatio = ((float) previewSize.width) / previewSize.height;
        // Example: for a 1280x720 preview (1.78) with 1600x1200 (1.33) and 1920x1080 (1.78) as
        // picture sizes, 1920x1080 is chosen.
        float curRatio = 0.0f;
        float deltaRatio = 0.0f;
        float deltaRatioMin = Float.MAX_VALUE;

        // On equal distances the earlier entry is kept; an empty list leaves the result null.
        for (Size size
        : mPictureSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }
        return retSize;
    }

/*
* @param previewSize
* @param isPortrait
* @param surfaceWidth
* @param surfaceHeight
* @return boolean
*/
    protected boolean adjustSurfaceLayoutSize(final Size previewSize,
        final boolean isPortrait,
        final int availableWidth, final int availableHeight) {

        // The preview size is in landscape axes, so in portrait its width becomes the view's
        // height.
        float tmpLayoutHeight, tmpLayoutWidth;
        // Example: a 640x480 preview in portrait gives a 480-wide, 640-tall target.
        if (isPortrait) {
            tmpLayoutHeight = previewSize.width;
            tmpLayoutWidth = previewSize.height;
        } else {
            tmpLayoutHeight = previewSize.height;
            tmpLayoutWidth = previewSize.width;
        }

        // Float division keeps fractional scale factors.
        float factH, factW, fact;
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth / tmpLayoutWidth;

        // The smaller factor fits both sides inside the available area. Example: 1080x1920
        // available for 480x640 gives factH 3.0 and factW 2.25, so 2.25 is used and the view
        // becomes 1080x1440.
        if (factH < factW) {
            fact = factH;
        } else {
            fact = factW;
        }
        // The cast requires the view's parent to be a FrameLayout; any other layout params throw
        // ClassCastException here.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)
            this.getLayoutParams();

        // Truncation can make the size one pixel smaller than the exact product.
        mLayoutHeight = (int) (tmpLayoutHeight * fact);
        mLayoutWidth = (int) (tmpLayoutWidth * fact);

        boolean layoutChanged;
        // Compares against the current measured size; an unchanged size returns false, so
        // doSurfaceChanged goes straight on to start the preview.
        if ((mLayoutWidth != getWidth()) || (mLayoutHeight != getHeight())) {
            layoutParams.height = mLayoutHeight;
            layoutParams.width = mLayoutWidth;
            // Margins center the view on the chosen point. Example: center 540,960 with a
            // 1080x1440 view gives topMargin 240 and leftMargin 0.
            if (0 <= mCenterPosX) {
                layoutParams.topMargin = mCenterPosY - (mLayoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (mLayoutWidth / 2);
            }
            // Setting the params triggers a new layout, which leads to the next surfaceChanged
            // that completes the pending configuration.
            this.setLayoutParams(layoutParams);
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }

        return layoutChanged;
    }

    /**
     * センターポジションを設定します.
     * @param x positionX.
     * @param y positionY.
     */
    public void setCenterPosition(final int x, final int y) {
        // Takes effect at the next layout change; a negative x turns centering off again.
        mCenterPosX = x;
        mCenterPosY = y;
    }

/*
*
* @param cameraParams
* @param isPortrait
*/
    protected void configureCameraParameters(
        final Camera.Parameters cameraParams,
        final boolean isPortrait) {
        // From Froyo on, the preview is rotated with setDisplayOrientation; older platforms get
        // the orientation string parameter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        // 画面の回転に合わせてカメラの表示向きを設定
            int angle;
            Display display =
                mActivity.getWindowManager().getDefaultDisplay();
            // Maps the display rotation to the preview rotation. Example: ROTATION_90, a landscape
            // screen, gives 0 degrees and ROTATION_0 gives 90. An unexpected value falls back to
            // the natural orientation's 90.
            switch (display.getRotation()) {
            case Surface.ROTATION_0: // This is display orientation
                angle = 90; // This is camera orientation
                break;
            case Surface.ROTATION_90:
                angle = 0;
                break;
            case Surface.ROTATION_180:
                angle = 270;
                break;
            case Surface.ROTATION_270:
                angle = 180;
                break;
            default:
                angle = 90;
                break;
            }

            Logger.d(getClass().getSimpleName() + " configureCameraParame"
                + "ters() angle:"
                + angle);
            // The facing of the camera is not taken into account here; the same table is used for
            // every camera.
            mCamera.setDisplayOrientation(angle);

        } else { // back-compatibility
            // The portrait flag is used only on this older path.
            if (isPortrait) {
                cameraParams.set(CAMERA_PARAM_ORIENTATION,
                    CAMERA_PARAM_PORTRAIT);
            } else {
                cameraParams.set(CAMERA_PARAM_ORIENTATION,
                    CAMERA_PARAM_LANDSCAPE);
            }
        }

        // Requires mPreviewSize and mPictureSize to be set, which doSurfaceChanged does before
        // calling here.
        cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);

        Logger.d(getClass().getSimpleName()
            + " configureCameraParameters() "
            + "Picked PictureSize w:"
            + mPictureSize.width
            + " h:"
            + mPictureSize.height
            + " ratio:"
            + (float) mPictureSize.width / mPictureSize.height);

        Logger.d(getClass().getSimpleName()
            + " configureCameraParameters() "
            + "Picked PreviewSize w:"
            + mPreviewSize.width
            + " h:"
            + mPreviewSize.height
            + " ratio:"
            + (float) mPreviewSize.width / mPreviewSize.height);

        // Every change above, including the legacy orientation, takes effect only when the
        // parameters are written back here.
        mCamera.setParameters(cameraParams);
    }

    /**
     * Releases the camera when the surface goes away, so surfaceChanged and the camera methods
     * become no-ops afterwards.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        stop();
    }

    /**
     * カメラを開放する.
     */
    public void stop() {
        // The preview is stopped before release; after this mCamera is null.
        if (mCamera != null) {
            mCamera.stopPreview();
            closeCamera();
        }
    }

    /**
     * 画面が縦向きかを返します.
     * @return true:縦向き / false:それ以外
     */
    public boolean isPortrait() {
        // Only ORIENTATION_PORTRAIT counts; landscape and undefined both give false.
        return (mActivity.getResources().getConfiguration().orientation
            == Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * 一度だけ呼ばれるプレビューコールバックを設定します.
     * @param cb callBack
     */
    public void setOneShotPreviewCallback(final PreviewCallback cb) {
        // Set on the camera directly, so it lasts only while this camera stays open.
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(cb);
        }
    }

    /**
     * プレビューコールバックを設定します.
     * @param cb PreviewCallback
     */
    public void setPreviewCallback(final PreviewCallback cb) {
        if (mCamera != null) {
            mCamera.setPreviewCallback(cb);
        }
    }

    /**
     * 現在のプレビューサイズを取得します。
     * @return mPreviewSize プレビューサイズ
     */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * プレビュー準備が出来たコールバックを設定します。
     * @param cb PreviewReadyCallback
     */
    public void setOnPreviewReady(final PreviewReadyCallback cb) {
        // The callback receives later ready and error reports only; events from before it was set
        // are not replayed.
        mPreviewReadyCallback = cb;
    }

    /**
     * オートフォーカスします。<br>
     * フォーカス後、シャッターが押された処理が走り、写真が撮影されます。<br>
     *
     * @param jpeg JpegCallback
     * @param shutterCallback shutterCallback
     */
    public void autoFocus(final PictureCallback jpeg,
        final Camera.ShutterCallback shutterCallback) {
        // Does nothing when the camera is closed, so neither callback is ever called.
        if (mCamera != null) {
            // カメラID 1 はオートフォーカスせずに撮影
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The test compares the stored camera index with the front-facing constant's
                // value, so the camera at index 1 shoots without focusing.
                mCamera.takePicture(shutterCallback, null, jpeg);
            } else {
                try {
                    // The picture is taken in the focus callback whether focusing succeeded or
                    // not.
                    mCamera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(
                            final boolean success,
                            final Camera camera) {
                            camera.takePicture(
                                shutterCallback, null, jpeg);
                        }
                    });
                } catch (RuntimeException e) {
                    // 何もしない
                }
            }
        }
    }

    /**
     * 写真を撮影します.
     * @param jpeg PictureCallback
     */
    public void takePicture(final PictureCallback jpeg) {
        if (mCamera != null) {
            // No shutter or raw callback is passed, so only the JPEG data is delivered.
            mCamera.takePicture(null, null, jpeg);
        }
    }

    /**
     * False when the camera reports no flash modes at all, which getSupportedFlashModes signals
     * with null.
     */
    private boolean isEnableSupportFlashMode(
        final String replaceFlashMode, final Camera.Parameters params) {
        // Matching is exact and case-sensitive through String.equals.
        List<String> flashModeList = params.getSupportedFlashModes();
        if (flashModeList != null) {
            for (String flashMode : flashModeList) {
                if (flashMode.equals(replaceFlashMode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same check as for flash modes, against the supported scene modes.
     */
    @SuppressWarnings("unused")
    private boolean isEnableSupportSceneMode(
        final String replaceMode, final Camera.Parameters params) {
        List<String> sceneModeList = params.getSupportedSceneModes();
        if (sceneModeList != null) {
            for (String sceneMode : sceneModeList) {
                if (sceneMode.equals(replaceMode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * プレビューを開始します.
     * @throws java.io.IOException プレビューの開始に失敗した場合.
     */
    public void startPreview() throws IOException {
        // Does nothing when the camera is closed; the holder must already have a surface for the
        // attach to succeed.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                Logger.d(getClass().getSimpleName()
                    + " Failed to start Preview");
                // After a failed attach the camera is released before the exception is rethrown,
                // so the caller cannot retry on this instance.
                closeCamera();
                throw e;
            }
        }
    }

    /**
     * プレビューを停止します.
     */
    public void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    /**
     * カメラを閉じます.
     */
    public void closeCamera() {
        // Release is done once; a second call finds null and returns.
        if (mCamera != null) {
            mCamera.release();
            // Clearing the field is what every null check in this class relies on.
            mCamera = null;
        }
    }

    /**
     * フラッシュモードを取得します.
     * @return フラッシュモード
     */
    public String getFlashMode() {
        // Null means the camera is closed; the camera may also return null when it has no flash.
        if (mCamera == null) {
            return null;
        }
        return mCamera.getParameters().getFlashMode();
    }

    /**
     * フラッシュモードを設定します.
     * @param flashMode フラッシュモード
     * @return true 正常終了<br>
     *         false　カメラかフラッシュモードがNull、もしくは未対応のFlashモードです
     */
    public boolean setFlashMode(final String flashMode) {
        // A null mode or a closed camera gives false without reading parameters.
        if ((mCamera == null) || (flashMode == null)) {
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();
        // Only supported modes are written; an unsupported one leaves the parameters untouched and
        // returns false.
        if (isEnableSupportFlashMode(flashMode, params)) {
            params.setFlashMode(flashMode);
            mCamera.setParameters(params);
            return true;
        }
        return false;
    }

    /**
     * カメラの数を返す.
     * @return カメラの台数.
     */
    public int getNumberOfCameras() {
        // The count is read from the shared static helper, not from the open camera.
        return mSupport.getNumberOfCameras();
    }

    /**
     * Returns the index of the first camera whose facing equals the value held in mCameraId, or -1
     * when none matches.
     */
    private int getCameraId() {
        int cameraId = -1;

        // One info object is reused and refilled for each index.
        CameraInfo22 info = mSupport.createCameraInfo22();
        int numberOfCameras = mSupport.getNumberOfCameras();
        // A count of 0 leaves the loop unrun, so the result is -1.
        for (int i = 0; i < numberOfCameras; ++i) {
            mSupport.getCameraInfo(i, info);
            // The facing is compared with mCameraId, so callers must store the wanted facing there
            // first.
            if (mSupport.getDirectionOfCameraInfo(info) == mCameraId) {
                cameraId = i;
                break;
            }
        }

        // Logging only; the caller decides what -1 means.
        if (cameraId == -1) {
            Logger.d(getClass().getSimpleName()
                + " Camera id is -1, no direction");
        } else {

            Logger.d(getClass().getSimpleName() + "Camera Id :" + cameraId);
        }
        return cameraId;
    }

    /**
     * サポートするカメラプレビューサイズを返します.
     * @return プレビューサイズ
     */
    public List<Size> getSupportPreviewSizes() {
        // Queried from the camera each time, so failed sizes removed from the cached list still
        // appear; the camera must be open.
        return mCamera.getParameters().getSupportedPreviewSizes();
    }

    /**
     * サポートするカメラピクチャーサイズを返します.
     * @return ピクチャーサイズ
     */
    public List<Size> getSupportPictureSizes() {
        // Also read fresh from the open camera; the cached mPictureSizeList is not consulted.
        return mCamera.getParameters().getSupportedPictureSizes();
    }
}
