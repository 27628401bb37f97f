/*
 * Shows a camera preview whose lifecycle follows its surface. surfaceCreated probes every camera
 * for its resolutions into cameraInfos, then opens the camera the listener selects. surfaceChanged
 * and resizeToAspect apply the listener's chosen resolution and rotation mode only when they
 * differ from what is set, restarting the preview and scaling the view to fit. surfaceDestroyed
 * releases the camera. The camera, currentInfo, resolutions, rotation and displayOrientation
 * fields carry state between these calls.
 */
package app.dialog;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Camera info plus the resolution list read for that camera in surfaceCreated.
	 */
	public static class CameraInfoEx extends CameraInfo {
		public List<Util.CameraResolution> resolutions;
	}
	/**
	 * Implemented by the activity passed to the constructor. A getFlashMode of 1 makes closeCamera
	 * switch an active flash off.
	 */
	public interface CameraControl {
		int getResolutionIndex(); //Index into the resolution list
		int getRotationMode();    //0 : display orientation  1 : display orientation + 90
		int getCameraIndex();     //Camera id passed to Camera.open
		int getFlashMode();

		void lockOrientation();
		void onPreviewChanged();
		void turnOffFlash();
	}
	/**
	 * Indexed by camera id and filled in surfaceCreated before openCamera checks its length.
	 */
	public CameraInfoEx cameraInfos[] = null;
	public Camera camera = null;
	public CameraInfoEx currentInfo = null;
	public SurfaceHolder holder = null;
	public CameraControl listener = null;
	public List<Util.CameraResolution> resolutions;
	/**
	 * Rotation mode last applied. openCamera sets it to -1 so the next check for modes 0 or 1 sees
	 * a mismatch and reapplies the parameters.
	 */
	public int rotation = -1;
	/**
	 * JPEG rotation computed in openCamera, used as the base for setRotation in applyParameters.
	 */
	public int displayOrientation = 0;
	@SuppressWarnings("deprecation")
	public CameraPreview(CameraActivity activity) {
		super(activity);
		listener = activity;

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * Same check-and-apply as surfaceChanged, but for a given available area, without the surface
	 * checks, lockOrientation or onPreviewChanged.
	 */
	public void resizeToAspect(int width, int height) {
		if (resolutions == null) return;
		int resolution_index = listener.getResolutionIndex();
		// An index past the end of the list leaves the camera unchanged.
		if (resolution_index >= resolutions.size()) return;
		Util.CameraResolution resolution = resolutions.get(resolution_index);
		Parameters params = camera.getParameters();
		Size oldPictureSize = params.getPictureSize();
		Size oldPreviewSize = params.getPreviewSize();
		int rotationMode = listener.getRotationMode();
		// Parameters are applied only when a size or the rotation mode changed, since applying
		// them stops and restarts the preview.
		if((oldPictureSize.width != resolution.pictureSize.width) ||
				(oldPictureSize.height != resolution.pictureSize.height) ||
				(oldPreviewSize.width != resolution.previewSize.width) ||
				(oldPreviewSize.height != resolution.previewSize.height) ||
				(rotation != rotationMode))
		{
			applyParameters(params, rotationMode, resolution, holder);
			LayoutParams layoutParams = getLayoutParams();
			// Fits the preview inside the area while keeping its aspect. For a 640x480 preview in
			// 1080x1920, the scale is min(1.6875, 4) = 1.6875, giving 1080x810.
			float scale = Math.min((float)width / (float)resolution.previewSize.width,
					(float)height / (float)resolution.previewSize.height);
			int w = Math.round((float)resolution.previewSize.width * scale);
			int h = Math.round((float)resolution.previewSize.height * scale);
			// Layout is requested only when the size actually changes.
			if(w != layoutParams.width || h != layoutParams.height) {
				layoutParams.width = w;
				layoutParams.height = h;
				setLayoutParams(layoutParams);
			}
		}
	}

	public Camera getCamera() throws IOException {
		if(camera == null) throw new IOException("Camera is null object.");
		return camera;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Returns early without a camera or surface. lockOrientation runs even when no resolution
		// can be applied.
		if(camera == null) return;
		if(holder.getSurface() == null) return;
		listener.lockOrientation();
		if(resolutions == null) return;
		int resolution_index = listener.getResolutionIndex();
		if(resolution_index >= resolutions.size()) return;
		Util.CameraResolution resolution = resolutions.get(resolution_index);
		Parameters params = camera.getParameters();
		Size oldPictureSize = params.getPictureSize();
		Size oldPreviewSize = params.getPreviewSize();
		int rotationMode = listener.getRotationMode();
		if((oldPictureSize.width != resolution.pictureSize.width) ||
				(oldPictureSize.height != resolution.pictureSize.height) ||
				(oldPreviewSize.width != resolution.previewSize.width) ||
				(oldPreviewSize.height != resolution.previewSize.height) ||
				(rotation != rotationMode))
		{
			applyParameters(params, rotationMode, resolution, holder);
			LayoutParams layoutParams = getLayoutParams();
			float scale = Math.min((float)width / (float)resolution.previewSize.width,
					(float)height / (float)resolution.previewSize.height);
			int w = Math.round((float)resolution.previewSize.width * scale);
			int h = Math.round((float)resolution.previewSize.height * scale);
			if(w != layoutParams.width || h != layoutParams.height) {
				layoutParams.width = w;
				layoutParams.height = h;
				setLayoutParams(layoutParams);
			}
			// The listener is told only after new parameters were applied.
			listener.onPreviewChanged();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		// Each camera is opened briefly to load its resolutions and released before the next is
		// probed, so none is still held when openCamera opens the chosen one.
		int nCamera = Camera.getNumberOfCameras();
		cameraInfos = new CameraInfoEx[nCamera];
		for(int i=0;i<nCamera;i++)
		{
			cameraInfos[i] = new CameraInfoEx();
			Camera.getCameraInfo(i, cameraInfos[i]);
			Camera camera = Camera.open(i);
			if(camera != null)
			{
				cameraInfos[i].resolutions = Util.loadCameraResolution(camera);
				camera.release();
			}
		}
		openCamera(holder, listener.getCameraIndex());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
		this.holder = null;
	}

	/**
	 * Returns false if a camera is already open, the id is out of range, opening fails, or the
	 * preview display cannot be attached; in that last case, the camera is released again. Preview
	 * starts later, in applyParameters.
	 */
	public final boolean openCamera(SurfaceHolder holder, int cameraId) {
		if(camera != null) return false;
		if(cameraId >= cameraInfos.length) {
			Toast.makeText(getContext(), R.string.unavailable_camera, Toast.LENGTH_LONG).show();
			return false;
		}
		try {
			CameraInfoEx info = cameraInfos[cameraId];
			camera = Camera.open(cameraId);
			currentInfo = info;
			WindowManager windowMgr = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowMgr.getDefaultDisplay();
			int degrees = 0;
			// Converts the display's rotation constant into degrees for the orientation math
			// below.
			switch(display.getRotation()) {
			case Surface.ROTATION_0: degrees = 0; break;
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			}
			// Front cameras are mirrored, so the display rotation is added; back cameras subtract
			// it. Example: back camera at 90 with display at 90 gives 0. The result is the JPEG
			// rotation; a front camera's preview is flipped first, so it is shown at 360 - result.
			int result;
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				result = (info.orientation + degrees) % 360;
			} else {  // back-facing
				result = (info.orientation - degrees + 360) % 360;
			}
			camera.setDisplayOrientation(info.facing == CameraInfo.CAMERA_FACING_FRONT ? (360 - result) % 360 : result);
			displayOrientation = result;

			// Switches to this camera's resolutions and forces the next size check to reapply
			// them.
			resolutions = info.resolutions;
			rotation = -1;
		} catch (RuntimeException e) {
			Toast.makeText(getContext(), R.string.unavailable_camera, Toast.LENGTH_LONG).show();
			return false;
		}
		try {
			camera.setPreviewDisplay(holder);
			return true;
		} catch (IOException e) {
			camera.release();
			camera = null;
			currentInfo = null;
			return false;
		}
	}
	/**
	 * Stops preview, sets sizes, JPEG rotation and focus mode, then restarts preview. rotationMode 0
	 * uses the display orientation, 1 adds 90 (plus 180 more for front cameras), anything else
	 * uses 0. Failures are only shown as a toast.
	 */
	public final void applyParameters(Parameters params, int rotationMode, Util.CameraResolution resolution, SurfaceHolder holder) {
		try {
			camera.stopPreview();
			params.setPictureSize(resolution.pictureSize.width, resolution.pictureSize.height);
			params.setPreviewSize(resolution.previewSize.width, resolution.previewSize.height);
			// Example: with displayOrientation 90 and mode 1, a front camera gets (90 + 90 + 180)
			// % 360 = 0 and a back camera gets 180.
			switch (rotationMode) {
			case 0  : params.setRotation(displayOrientation); break;
			case 1  : 
				if(currentInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					params.setRotation((displayOrientation + 90 + 180) % 360);
				} else {
					params.setRotation((displayOrientation + 90 ) % 360);
				}
				break;
			default : params.setRotation(0); break;
			}
			// Prefers continuous-picture focus, then auto, and leaves the focus mode unchanged if
			// neither is supported.
			List<String> modes = params.getSupportedFocusModes();
			if(modes != null) {
				if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
			camera.setParameters(params);
			// Recorded only after setParameters succeeds, so after a failure the next check still
			// sees a mismatch and tries again.
			rotation = rotationMode;
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch(Exception e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Stops preview, turns off an active torch or flash when the flash mode is 1, and releases the camera;
	 * does nothing when no camera is open.
	 */
	public final void closeCamera() {
		if (camera == null) return;
		camera.stopPreview();
		if(listener.getFlashMode() == 1) {
			Camera.Parameters params = camera.getParameters();
			String mode = params.getFlashMode();
			if(mode != null) {
				if(mode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
					listener.turnOffFlash();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				} else if(mode.compareTo(Camera.Parameters.FLASH_MODE_ON) == 0) {
					listener.turnOffFlash();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(params);
				}
			}
		}
		// Clearing the fields lets openCamera open a camera again, since it refuses while one is
		// held.
		camera.release();
		camera = null;
		currentInfo = null;
	}
}
