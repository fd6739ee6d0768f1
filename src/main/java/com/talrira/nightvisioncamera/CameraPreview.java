package com.talrira.nightvisioncamera;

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
    int cameraOrientation = 90;

    boolean previewing = false;
    boolean zooming = false;
    boolean focusing = false;

    int previewWidth = 0;
    int previewHeight = 0;
    int cameraCount = 0;
    int cameraIndex = 0;
    int tiltCompensation = 0;
    int displayRotation = 90;

    float zoomLevel = 0.0f;
    String flashMode = "";

    CameraPreview(CameraActivity activity, Camera.PictureCallback pictureCallback, Camera.PreviewCallback previewCallback) {
        super(activity);
        this.activity = activity;
        this.pictureCallback = pictureCallback;
        this.previewCallback = previewCallback;
        if (Build.VERSION.SDK_INT >= 9) {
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
     * Picks the size whose aspect ratio is within 0.1 of i/j and whose height is closest to j.
     * Example: for 480x800 rotated to 800x480 (ratio 1.667), 800x480 matches exactly, while
     * 640x480 (1.333) is rejected. If no size matches the ratio, it falls back to the closest
     * height alone. It returns null only for a null or empty list.
     */
    private Camera.Size chooseSize(int i, int j, List list) {
        double d = (double)i / (double)j;
        double d1 = 1.7976931348623157E+308D;
        Camera.Size size = null;
        if (list != null) {
            for (Iterator iterator = list.iterator(); iterator.hasNext();) {
                Camera.Size size2 = (Camera.Size)iterator.next();
                if (! (Math.abs((double)size2.width / (double)size2.height - d) > 0.10000000000000001D) && Math.abs(size2.height - j) < d1) {
                    size = size2;
                    d1 = Math.abs(size2.height - j);
                }
            }

            if (size == null) {
                d1 = 1.7976931348623157E+308D;
                Camera.Size size1 = null;
                for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
                    Camera.Size size3 = (Camera.Size)iterator1.next();
                    if (Math.abs(size3.height - j) < d1) {
                        size1 = size3;
                        d1 = Math.abs(size3.height - j);
                    }
                }

                size = size1;
            }
        }
        return size;
    }

    private void configureParameters(int i, int j) {
        Camera.Parameters cparams = camera.getParameters();
        if (cparams.getFlashMode() != null && cparams.getFlashMode().length() > 1) {
            hasFlash = true;
        }
        // Sensor-mounted cameras report landscape sizes, so a portrait view's width and height are
        // swapped before matching.
        if (cameraOrientation == 90 || cameraOrientation == 270) {
            int i1 = i;
            i = j;
            j = i1;
        }
        cparams.setPictureFormat(256);
        cparams.setJpegQuality(100);
        cparams.setRotation(90);
        previewSizes = cparams.getSupportedPreviewSizes();
        pictureSizes = cparams.getSupportedPictureSizes();
        System.out.println("Acme: query preview sizes");
        previewSize = chooseSize(i, j, previewSizes);
        // Throws if chooseSize returned null.
        previewWidth = previewSize.width;
        previewHeight = previewSize.height;
        System.out.println("Acme: query picture sizes");
        pictureSize = chooseSize(i, j, pictureSizes);
        System.out.println((new StringBuilder("Acme: ViewSize ")).append(getWidth() / 2).append("x").append(getHeight() / 2).toString());
        System.out.println((new StringBuilder("Acme: Suggested preview size ")).append(previewSize.width).append("x").append(previewSize.height).toString());
        cparams.setPreviewSize(previewSize.width, previewSize.height);
        System.out.println((new StringBuilder("Acme: Suggested picture size ")).append(pictureSize.width).append("x").append(pictureSize.height).toString());
        cparams.setPictureSize(pictureSize.width, pictureSize.height);
        try {
            camera.setParameters(cparams);
        }
        catch (Exception e) {
            Toast toast = Toast.makeText(activity, "Warning: Unable to initialize camera properly. Your device might be incompatible or your device needs a reboot.", Toast.LENGTH_LONG);
            toast.show();
            // Zero preview dimensions make onPreviewFrame skip decoding until a later configure
            // succeeds.
            previewHeight = 0;
            previewWidth = 0;
            activity.getCameraView().postInvalidate();
            return;
        }
        System.out.println("Acme: Camera parameter init ok\n");
        // Night scene mode is applied only after the parameters were accepted.
        setSceneMode("night");
    }

    /**
     * The order is stop, detach callback, release, so no frame callback arrives on a released
     * camera.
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

    public void setExposure(final float f) {
        if(camera != null) {
            final Camera.Parameters param = this.camera.getParameters();

            final float min = (float) param.getMinExposureCompensation();
            final float max = (float) param.getMaxExposureCompensation();

            // Both bounds at 0 means exposure compensation is unsupported, so nothing is changed.
            if(min != 0 || max != 0) {
                // f scales towards max when positive and towards min when negative; e.g. f = 0.5
                // with max 12 gives 6.
                if(f > 0) {
                    param.setExposureCompensation((int)(max * f));
                } else if(f < 0) {
                    param.setExposureCompensation((int)(min * -f));
                }
                try { this.camera.setParameters(param); } catch(Exception e) {}
            }
        }
    }
    /**
     * f is a fraction of the maximum zoom. Example: maxzoom 10, f 0.5 gives (int)(10.499*0.5) = 5.
     * Math.min caps the result for f slightly above 1.
     */
    public void setZoom(final float f, final boolean flag) {
        zoomLevel = f;
        final Camera.Parameters cparams = camera.getParameters();
        if(cparams.isZoomSupported()) {
            int maxzoom = cparams.getMaxZoom();
            int zoom = (int) ((0.499f + (float) maxzoom) * f);
            cparams.setZoom(Math.min(zoom, maxzoom));
            try {
                camera.setParameters(cparams);
            }
            catch (Exception e) {
            }
        }
    }

    public void startPreview(Camera.PreviewCallback pc) {
        try {
            this.previewCallback = pc;
            // Stops the preview first, because preview size changes are applied while the camera
            // is stopped.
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

    public boolean openCamera(int cameraid) {
        boolean success = true;
        System.out.println((new StringBuilder( "Acme: Opening camera ")).append(cameraid).toString());
        // Only one camera may be open, so the current one is released before another is opened.
        if (camera != null) {
            releaseCamera();
        }
        try {
            if (Build.VERSION.SDK_INT >= 9) {
                camera = Camera.open(cameraid);
                Camera.CameraInfo camerainfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraid, camerainfo);
                if (camerainfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    frontFacing = false;
                    // The back camera is treated as mounted at 90 degrees and the front camera at
                    // 270; configureParameters relies on this to swap dimensions.
                    cameraOrientation = 90;
                }
                else {
                    frontFacing = true;
                    cameraOrientation = 270;
                }
            }
            else {
                // Before API 9 there is one camera, with no facing info, so parameters are
                // configured here directly.
                camera = Camera.open();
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
        return success;
    }

    public boolean setFlashMode(String s) {
        Camera camera1 = camera;
        try {
            if (camera1 != null) {
                // Turning flash off restores night scene mode; any other flash mode switches to
                // auto.
                if (s.equals("off")) {
                    setSceneMode("night");
                }
                else {
                    setSceneMode("auto");
                }
                Camera.Parameters cparams = camera.getParameters();
                cparams.setFlashMode(s);
                camera.setParameters(cparams);
                flashMode = s;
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

    public void setSceneMode(String s) {
        Camera.Parameters camerparams = camera.getParameters();
        // A null scene mode means the device has no scene support, so the call is skipped.
        if (camerparams.getSceneMode() != null) {
            camerparams.setSceneMode(s);
            try {
                camera.setParameters(camerparams);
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
        boolean flag = false;
        if (camera != null) {
            Camera.Parameters cparams = camera.getParameters();
            if (cparams.getFlashMode() != null) {
                flag = true;
            }
        }
        return flag;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public boolean isZoomSupported2() {
        boolean flag = false;
        if (camera != null) {
            flag = camera.getParameters().isZoomSupported();
        }
        return flag;
    }

    public void onAutoFocus(boolean flag, Camera camera1) {
        if (autoFocusCallback != null) {
            autoFocusCallback.onAutoFocus(flag, camera1);
        }
        // Cleared after the callback, so isFocusing stays true while the callback runs.
        focusing = false;
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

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
        if (cameraCount >= 2) {
            // Wraps around, e.g. with 2 cameras the index goes 0, 1, 0.
            cameraIndex++;
            if (cameraIndex >= cameraCount) {
                cameraIndex = 0;
            }
            if (openCamera(cameraIndex)) {
                // The new camera starts with no stored flash mode.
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

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        // Only the surface's new width and height (j, k) are used for sizing.
        displayRotation = ((WindowManager)activity.getSystemService("window")).getDefaultDisplay().getRotation();
        if (camera != null) {
            configureParameters(j, k);
            startPreview(previewCallback);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder) {
        displayRotation = ((WindowManager)activity.getSystemService("window")).getDefaultDisplay().getRotation();
        // Failing to open the camera ends the activity, since it cannot work without one.
        if (!openCamera(cameraIndex)) {
            Toast toast = Toast.makeText(activity, "Unable to initialize camera, make sure no other camera apps are running or try rebooting your phone.", Toast.LENGTH_LONG);
            toast.show();
            activity.finish();
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        releaseCamera();
    }

}
