/*
 * Owns the hardware camera behind a SurfaceView. surfaceCreated opens the camera at cameraIndex,
 * surfaceChanged picks sizes for the new surface and starts the preview, and surfaceDestroyed
 * releases the camera. configureParameters runs before each preview start and ends by selecting
 * the night scene mode. When opening, configuring or starting the camera fails, the code shows a
 * toast and sets the preview size to 0 by 0, which CameraActivity treats as having no frames.
 * Zoom, exposure, flash and scene changes each read Camera.Parameters, change them and write them
 * back, and autofocus results are forwarded to autoFocusCallback.
 */
package com.talrira.nightvisioncamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

class CameraPreview extends SurfaceView implements Camera.AutoFocusCallback, SurfaceHolder.Callback {

    Camera camera;
    SurfaceHolder surfaceHolder;
    CameraActivity activity;
    Camera.PictureCallback pictureCallback;
    Camera.PreviewCallback previewCallback;
    Camera.AutoFocusCallback autoFocusCallback;
    Camera.Size pictureSize;
    Camera.Size previewSize;

    List pictureSizes;
    List previewSizes;
    boolean hasFlash = false;
    boolean frontFacing = false;
    /**
     * 90 for a back camera and 270 for a front one, as set in openCamera; before Gingerbread it
     * stays 90.
     */
    int cameraOrientation = 90;

    boolean previewing = false;
    boolean zooming = false;
    boolean focusing = false;

    /**
     * Width and height of the chosen preview size; 0 means no usable preview.
     */
    int previewWidth = 0;
    int previewHeight = 0;
    int cameraCount = 0;
    /**
     * Index of the open camera. switchCamera cycles it through 0 to cameraCount - 1.
     */
    int cameraIndex = 0;
    int tiltCompensation = 0;
    /**
     * Holds the value from Display.getRotation(), one of the Surface.ROTATION_* constants.
     */
    int displayRotation = 90;

    /**
     * The last fraction passed to setZoom, stored even when zoom is unsupported.
     */
    float zoomLevel = 0.0f;
    String flashMode = "";

    /**
     * cameraCount comes from Camera.getNumberOfCameras() on API 9 and later, and is 1 otherwise.
     * The push-buffer surface type is needed for camera preview on old platform versions and is
     * ignored on newer ones.
     */
    CameraPreview(CameraActivity activity, Camera.PictureCallback pictureCallback, Camera.PreviewCallback previewCallback) {
        super(activity);
        this.activity = activity;
        this.pictureCallback = pictureCallback;
        this.previewCallback = previewCallback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            cameraCount = Camera.getNumberOfCameras();
        }
        else {
            cameraCount = 1;
        }
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Picks the size whose aspect ratio is within 0.1 of width/height and whose height is closest
     * to height.
     * Example: for 480x800 rotated to 800x480 (ratio 1.667), 800x480 matches exactly, while
     * 640x480 (1.333) is rejected. If no size matches the ratio, it falls back to the closest
     * height alone. It returns null only for a null or empty list.
     */
    private Camera.Size chooseSize(int width, int height, List list) {
        double targetRatio = (double)width / height;
        double bestDiff = Double.MAX_VALUE;
        Camera.Size size = null;
        if (list != null) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Camera.Size size2 = (Camera.Size)iterator.next();
                // A size replaces the current best only when its height difference is strictly
                // smaller, so among equal candidates the first one in list order wins.
                if (! (Math.abs((double)size2.width / size2.height - targetRatio) > 0.1D) && Math.abs(size2.height - height) < bestDiff) {
                    size = size2;
                    bestDiff = Math.abs(size2.height - height);
                }
            }

            if (size == null) {
                bestDiff = Double.MAX_VALUE;
                Camera.Size size1 = null;
                for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
                    Camera.Size size3 = (Camera.Size)iterator1.next();
                    if (Math.abs(size3.height - height) < bestDiff) {
                        size1 = size3;
                        bestDiff = Math.abs(size3.height - height);
                    }
                }

                size = size1;
            }
        }
        return size;
    }

    /**
     * Camera sizes are landscape, so a portrait view is swapped first. Example: a 720x1280 view
     * becomes 1280x720 (ratio 1.778). A 1280x720 size matches exactly, while 1920x1080 has the
     * same ratio but a height 360 away. Scene mode is set in its own later setParameters call, so
     * a rejected scene mode cannot undo the sizes already applied.
     */
    private void configureParameters(int width, int height) {
        Camera.Parameters cparams = camera.getParameters();
        // hasFlash needs a flash mode string longer than one character; isFlashSupported only
        // checks for non-null.
        if (cparams.getFlashMode() != null && cparams.getFlashMode().length() > 1) {
            hasFlash = true;
        }
        if (cameraOrientation == 90 || cameraOrientation == 270) {
            int swap = width;
            width = height;
            height = swap;
        }
        cparams.setPictureFormat(ImageFormat.JPEG);
        cparams.setJpegQuality(100);
        // Every JPEG is tagged with a fixed 90-degree rotation, whichever camera is used.
        cparams.setRotation(90);
        previewSizes = cparams.getSupportedPreviewSizes();
        pictureSizes = cparams.getSupportedPictureSizes();
        System.out.println("Acme: query preview sizes");
        previewSize = chooseSize(width, height, previewSizes);
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        System.out.println("Acme: query picture sizes");
        pictureSize = chooseSize(width, height, pictureSizes);
        System.out.println("Acme: ViewSize " + getWidth() / 2 + "x" + getHeight() / 2);
        System.out.println("Acme: Suggested preview size " + previewSize.width + "x" + previewSize.height);
        cparams.setPreviewSize(previewSize.width, previewSize.height);
        System.out.println("Acme: Suggested picture size " + pictureSize.width + "x" + pictureSize.height);
        cparams.setPictureSize(pictureSize.width, pictureSize.height);
        try {
            camera.setParameters(cparams);
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(activity, "Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG);
            toast.show();
            previewHeight = 0;
            previewWidth = 0;
            activity.getCameraView().postInvalidate();
            // Returns before setting the scene mode, leaving the 0 by 0 size so frames are
            // ignored.
            return;
        }
        System.out.println("Acme: Camera parameter init ok\n");
        setSceneMode("night");
    }

    /**
     * Stops the preview, removes the callback and then releases the camera. The field is set to
     * null so the null checks in other methods see that no camera is open.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    /**
     * Scales f onto the device range. With max 12, f = 1.0 gives 12 and f = 0.5 gives 6; with min
     * -12, f = -0.5 gives -6. f = 0 changes nothing, and a range of 0 to 0 means unsupported.
     * Errors are ignored because this runs on every frame.
     */
    public void setExposure(final float f) {
        if(camera != null) {
            final Camera.Parameters param = this.camera.getParameters();

            final float min = param.getMinExposureCompensation();
            final float max = param.getMaxExposureCompensation();

            if(min != 0 || max != 0) {
                if(f > 0) {
                    param.setExposureCompensation((int)(max * f));
                } else if(f < 0) {
                    param.setExposureCompensation((int)(min * -f));
                }
                try { this.camera.setParameters(param); } catch(Exception e) {}
            }
        }
    }
    public void setZoom(final float f, final boolean flag) {
        zoomLevel = f;
        final Camera.Parameters cparams = camera.getParameters();
        if(cparams.isZoomSupported()) {
            int maxzoom = cparams.getMaxZoom();
            // Example: with maxzoom 30, f = 0.5 gives (int)15.2495 = 15 and f = 1.0 gives
            // (int)30.499 = 30. The min keeps larger f within range.
            int zoom = (int) ((0.499f + (float) maxzoom) * f);
            cparams.setZoom(Math.min(zoom, maxzoom));
            try {
                camera.setParameters(cparams);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * The preview is stopped first because Android requires that before the preview size can
     * change. focusing stays true until onAutoFocus clears it. Any failure leaves the size at 0 by
     * 0.
     */
    public void startPreview(Camera.PreviewCallback pc) {
        try {
            this.previewCallback = pc;
            this.camera.stopPreview();
            this.configureParameters(this.getWidth(), this.getHeight());
            this.camera.setPreviewCallback(pc);
            this.camera.startPreview();
            previewing = true;
            focusing = true;
            this.camera.autoFocus(this);
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(activity, "Warning: Unable to start preview properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG);
            toast.show();
            previewHeight = 0;
            previewWidth = 0;
            activity.getCameraView().postInvalidate();
        }
    }

    /**
     * Any open camera is released first, since one client holds a camera at a time. Returns false
     * only when opening fails; a setPreviewDisplay error is just logged. The display orientation
     * is 90 for both front and back cameras.
     */
    public boolean openCamera(int cameraid) {
        System.out.println("Acme: Opening camera " + cameraid);
        if (camera != null) {
            releaseCamera();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camera = Camera.open(cameraid);
                Camera.CameraInfo camerainfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraid, camerainfo);
                if (camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    frontFacing = false;
                    cameraOrientation = 90;
                }
                else {
                    frontFacing = true;
                    cameraOrientation = 270;
                }
            }
            else {
                camera = Camera.open();
                // Before Gingerbread there is no facing information, so parameters are configured
                // right after opening.
                configureParameters(getWidth(), getHeight());
            }
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(activity, "Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG);
            toast.show();
            previewHeight = 0;
            previewWidth = 0;
            return false;
        }
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        return true;
    }

    /**
     * "off" selects the night scene and any other mode the auto scene, before the flash is set.
     * flashMode is updated only after setParameters succeeds. A null mode throws inside the try
     * and returns false, as does having no open camera.
     */
    public boolean setFlashMode(String mode) {
        try {
            if (camera != null) {
                if (mode.equals("off")) {
                    setSceneMode("night");
                }
                else {
                    setSceneMode("auto");
                }
                Camera.Parameters cparams = camera.getParameters();
                cparams.setFlashMode(mode);
                camera.setParameters(cparams);
                flashMode = mode;
                return true;
            }
        }
        catch (Exception e) {
        }
        return false;
    }

    public int getCameraCount() {
        return cameraCount;
    }

    /**
     * Expects an open camera. A null scene mode means the device does not support scene modes, and
     * then nothing is written.
     */
    public void setSceneMode(String mode) {
        Camera.Parameters cparams = camera.getParameters();
        if (cparams.getSceneMode() != null) {
            cparams.setSceneMode(mode);
            try {
                camera.setParameters(cparams);
            }
            catch (Exception e) {
            }
        }
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public boolean isFocusing() {
        return focusing;
    }

    public boolean isFlashSupported() {
        boolean supported = false;
        if (camera != null) {
            Camera.Parameters cparams = camera.getParameters();
            if (cparams.getFlashMode() != null) {
                supported = true;
            }
        }
        return supported;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public boolean isZoomSupported() {
        boolean supported = false;
        if (camera != null) {
            supported = camera.getParameters().isZoomSupported();
        }
        return supported;
    }

    /**
     * Forwards the result first and then clears focusing, so the flag stays true while the
     * listener runs.
     */
    public void onAutoFocus(boolean success, Camera camera1) {
        if (autoFocusCallback != null) {
            autoFocusCallback.onAutoFocus(success, camera1);
        }
        focusing = false;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Reapplies the parameters and callback after onPause stopped the preview. If no camera is
     * open yet, nothing happens here; surfaceChanged starts the preview once the surface exists.
     */
    public void resumePreview() {
        if (camera != null) {
            configureParameters(getWidth(), getHeight());
            camera.setPreviewCallback(previewCallback);
            try {
                camera.startPreview();
            }
            catch (Exception e) {
                previewHeight = 0;
                previewWidth = 0;
                activity.getCameraView().postInvalidate();
            }
        }
    }

    public boolean switchCamera() {
        boolean switchOk = false;
        // Needs at least two cameras. With two, the index goes 0 to 1 and back to 0. flashMode is
        // cleared because the new camera starts with its own settings.
        if (cameraCount >= 2) {
            cameraIndex++;
            if (cameraIndex >= cameraCount) {
                cameraIndex = 0;
            }
            if (openCamera(cameraIndex)) {
                flashMode = "";
                configureParameters(getWidth(), getHeight());
                startPreview(previewCallback);
                previewing = true;
                System.out.println("Acme: cameraSwitch ok");
                switchOk = true;
            }
        }
        return switchOk;
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // Only the surface's new width and height are used for sizing.
        displayRotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // The preview starts only if surfaceCreated managed to open the camera.
        if (camera != null) {
            configureParameters(width, height);
            startPreview(previewCallback);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        displayRotation = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // If the camera cannot be opened, the activity is closed rather than left with an empty
        // preview.
        if (!openCamera(cameraIndex)) {
            Toast toast = Toast.makeText(activity, "Unable to initialize camera, make sure no other camera apps are running or try rebooting your phone.", Toast.LENGTH_LONG);
            toast.show();
            activity.finish();
        }
    }

    /**
     * Frees the camera as soon as the surface goes away, so other apps can open it.
     */
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        releaseCamera();
    }

}
