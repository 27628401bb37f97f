/*
 * Runs a full-screen camera screen that shows a live preview with a movable caption board on top,
 * and saves one shot as a JPEG to the path given in the intent. onCreate reads the saved settings,
 * parses the intent's table contents into cellTable and builds the preview, four icon buttons and
 * the board overlay. The preview calls back through the CameraControl methods to read the camera
 * index, rotation, resolution and flash state, and to report layout changes in lockOrientation and
 * onPreviewChanged. A capture goes from capture() to takePicture, either at once or through
 * countdownHandler; pictureCallback then writes the file, has it scanned and either finishes or,
 * in continuous mode, gets the next path from BoardActivity. The board position is kept as
 * percentages in positionX and positionY, and onPreviewChanged and the touch handler turn them
 * into layout margins.
 */
package kr.belvarex.dsanapps;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.CameraPreview;
import app.dialog.CameraReadmeClickListener;
import app.dialog.CameraResolutionListener;
import app.dialog.CameraSettingsListener;
import app.dialog.CameraSettingsSaveListener;
import app.dialog.FontManager;
import app.dialog.FontSizeSeekBarListener;
import app.dialog.PositionHelpClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Methods marked as overrides that are not Activity callbacks implement
 * CameraPreview.CameraControl; cameraPreview reaches them through its listener field, as
 * rotatePreviewViews does with getRotationMode.
 */
public class CameraActivity extends Activity implements CameraPreview.CameraControl {
    public ImageView settingsButton;
    public ImageView captureButton;
    public ImageView flashButton;
    public ImageView rotateButton;
    public BoardOverlayView boardView;
    public CameraPreview cameraPreview;
    public CountdownView countdownView;

    /**
     * Caption font size, loaded from the "fontSize" preference. The default of 21 is also the
     * reference size in computeBoardSize, where a size of 21 scales text by exactly the preview
     * ratio.
     */
    public int fontSize = 21;
    /**
     * Board position as a percentage (0 to 100) of the free space left around the board in the
     * preview. Unrotated, positionX runs from left to right and positionY from bottom to top,
     * because the top margin uses 100 - positionY; (0,0) is therefore the bottom-left corner, the
     * one the board dialog shows as posLB.
     */
    public int positionX = 0, positionY = 0;
    /**
     * Board style used by BoardOverlayView.onDraw (0, 1 or 2) and also an index into
     * FontManager.colorRadioIds in the board dialog, so it has to stay within that array.
     */
    public int colorInfo = 0;
    public Typeface typeface = null;
    /**
     * Key into FontManager.fontMap naming the caption font file; getTypeface resolves it once and
     * caches the result in typeface.
     */
    public String fontInfo = null;

    /**
     * Output image size. The settings spinners can only preselect 1024, 2048, 3072 or 4096; any
     * other stored value leaves their selection at the default.
     */
    public int imageSize = 2048;
    /**
     * How the capture button and volume keys behave, in the order of the settings list: 0 single
     * shot, 1 continuous shooting, 2 a 3-second countdown, 3 a 5-second countdown.
     */
    public int captureMode = 0;
    /**
     * Index into cameraPreview.cameraInfos; the settings dialog also uses it as the id of the
     * matching radio button.
     */
    public int cameraId = 0;
    public boolean flashOn = false;
    /**
     * True while an autofocus request started by takePicture is pending; takePicture refuses to
     * start another shot until the focus callback clears it.
     */
    public boolean focusing = false;
    /**
     * Finger distance and camera zoom level recorded when a second finger goes down; ACTION_MOVE
     * measures zoom changes relative to both.
     */
    public float pinchStartDistance = 0;
    public int zoomAtPinchStart = 0;
    /**
     * Whether the overlay is drawn turned by 90 degrees. The rotate button toggles it and stores
     * it under "RotatedInfo", and it swaps how positionX and positionY map to margins.
     */
    public boolean rotated = false;
    /**
     * Index into cameraPreview.resolutions. A stored value of -1 is replaced by 0 in onCreate
     * before it is used as a spinner selection.
     */
    public int resolutionIndex = 0;
    /**
     * One-shot flag for onWindowFocusChanged, so a saved rotation is applied to the icons only on
     * the first focus gain.
     */
    public boolean needsRotationOnFocus = true;

    /**
     * Table parsed from the intent's "contents" extra; computeBoardSize lays it out to size the
     * board.
     */
    public Util.Sheet cellTable;
    /**
     * Target file for the next JPEG. It starts as the intent's "path" extra and is replaced after
     * each shot in continuous mode.
     */
    public String savePath;
    public LocationManager locationManager;
    public LocationListener locationListener;
    /**
     * Best fix known so far, used for the JPEG's GPS tags. The listener keeps the most accurate
     * update, while updateLastLocation keeps the newest last-known fix.
     */
    public Location lastLocation = null;
    public ArrayList<String> pendingDownloads = null;

    // Message 1 shows the countdown, message 2 ticks it down once per second.
    public final Handler countdownHandler = new Handler() {
        // Tracing startCountdown(3): message 1 arrives after 300 ms and shows "3", each message 2
        // one second apart shows "2" and then "1", and the third message 2 drops the count to 0,
        // hides the view and takes the picture, about 3.3 seconds after the call.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1:
                    countdownView.setVisibility(View.VISIBLE);
                    countdownHandler.sendEmptyMessageDelayed(2, 1000);
                    break;
                case 2:
                    // text always holds the decimal number set by startCountdown or by the
                    // previous tick, so parseInt reads the current count.
                    int number = Integer.parseInt(countdownView.text);
                    number -= 1;
                    if (number > 0) {
                        countdownView.text = Integer.toString(number);
                        countdownView.invalidate();
                        countdownHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    else {
                        countdownView.setVisibility(View.GONE);
                        takePicture();
                    }
                    break;
            }
        }
    };

    /**
     * Restarts the countdown from number. The overlay view is created on the first call and added
     * over the whole content, so later calls only hide it until message 1 shows it again.
     */
    public final void startCountdown(int number) {
        if (countdownView == null) {
            countdownView = new CountdownView(this);
            countdownView.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addContentView(countdownView, params);
        }
        else {
            countdownView.setVisibility(View.GONE);
        }
        countdownView.text = Integer.toString(number);
        // Dropping both pending message types first means a second press restarts the count
        // instead of running two countdowns that would each take a picture.
        countdownHandler.removeMessages(1);
        countdownHandler.removeMessages(2);
        countdownHandler.sendEmptyMessageDelayed(1, 300);
    }

    /**
     * Lets Util.updateBaseContextLocale replace the base context before the activity uses it, so
     * resources and getString calls in this activity resolve through the returned context.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(Util.updateBaseContextLocale(base));
    }

    /**
     * Only clears the flag and resets the icon; the camera's flash parameters are not changed
     * here.
     */
    @Override
    public void turnOffFlash() {
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.light_off);
        }
    }

    /**
     * Records the top offset and size of the window's visible frame. statusBarTop shifts the board
     * hit test in onTouchEvent, and screenWidth and screenHeight centre the preview in every
     * margin calculation and scale pinch zoom.
     */
    @Override
    public void lockOrientation() {
        Rect r = new Rect();
        View contentView = getWindow().getDecorView();
        contentView.getWindowVisibleDisplayFrame(r);

        statusBarTop = r.top;
        screenWidth = r.width();
        screenHeight = r.height();
    }

    @Override
    public int getCameraIndex() {
        return cameraId;
    }

    /**
     * The preview maps this to JPEG rotation in rotatePreviewViews; 1 means rotated and 0 means
     * upright.
     */
    @Override
    public int getRotationMode() {
        if (rotated)
            return 1;
        else
            return 0;
    }

    @Override
    public int getResolutionIndex() {
        return resolutionIndex;
    }

    @Override
    public int getFlashMode() {
        if (flashOn)
            return 1;
        else
            return 0;
    }

    /**
     * Turns each icon's image 90 degrees about its own centre and then restarts the preview with a
     * matching JPEG rotation. Turns build up on the image matrix, so calls must alternate: rotated
     * set to true adds 90 degrees and false takes them back off, which is why the rotate button
     * toggles rotated before calling this.
     */
    public final void rotatePreviewViews() {
        {
            int width = settingsButton.getWidth();
            int height = settingsButton.getHeight();
            Matrix matrix = settingsButton.getImageMatrix();
            // The pivot is half the view's current size, so the views must already be laid out;
            // onWindowFocusChanged calls this for a saved rotation only once the window has focus.
            matrix.postRotate(rotated ? -90f : 90f, width/2, height/2);
            // The image matrix is only honoured in MATRIX scale mode, so the mode is switched
            // before the rotated matrix is applied.
            settingsButton.setScaleType(ImageView.ScaleType.MATRIX);
            settingsButton.setImageMatrix(matrix);
            settingsButton.invalidate();
        }
        if (flashButton!=null) {
            int width = flashButton.getWidth();
            int height = flashButton.getHeight();
            Matrix matrix = flashButton.getImageMatrix();
            matrix.postRotate(rotated ? -90f : 90f, width/2, height/2);
            flashButton.setScaleType(ImageView.ScaleType.MATRIX);
            flashButton.setImageMatrix(matrix);
            flashButton.invalidate();
        }
        {
            int width = captureButton.getWidth();
            int height = captureButton.getHeight();
            Matrix matrix = captureButton.getImageMatrix();
            matrix.postRotate(rotated ? -90f : 90f, width/2, height/2);
            captureButton.setScaleType(ImageView.ScaleType.MATRIX);
            captureButton.setImageMatrix(matrix);
            captureButton.invalidate();
        }
        {
            int width = rotateButton.getWidth();
            int height = rotateButton.getHeight();
            Matrix matrix = rotateButton.getImageMatrix();
            matrix.postRotate(rotated ? -90f : 90f, width/2, height/2);
            rotateButton.setScaleType(ImageView.ScaleType.MATRIX);
            rotateButton.setImageMatrix(matrix);
            rotateButton.invalidate();
        }

        // Restart the preview with the JPEG rotation matching the new orientation.
        CameraPreview cp = cameraPreview;
        if (cp.camera != null) {
            try {
                cp.camera.stopPreview();
                Camera.Parameters params = cp.camera.getParameters();
                // getRotationMode returns 1 when rotated, otherwise 0, so the default branch is never
                // reached from this activity.
                int rotation = cp.listener.getRotationMode();
                int degrees;
                switch (rotation) {
                    case 0:
                        degrees = cp.displayOrientation;
                        break;
                    case 1:
                    {
                        // For example, with a displayOrientation of 90 a rotated back camera gets
                        // (90 + 90) % 360 = 180, while a front camera adds another 180 to get 0,
                        // which compensates for the front sensor's opposite facing.
                        if (cp.currentInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            degrees = (cp.displayOrientation + 90 + 180) % 360;
                        } else {
                            degrees = (cp.displayOrientation + 90) % 360;
                        }
                    }
                    break;
                    default:
                        degrees = 0;
                        break;
                }
                // setRotation affects the orientation written into the JPEG, not the preview, so
                // the preview is stopped and restarted around the parameter change.
                params.setRotation(degrees);
                cp.camera.setParameters(params);
                cp.camera.startPreview();
            } catch (Exception e1) {
                Toast.makeText(cp.getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the preview's layout parameters rather than its measured size. onCreate starts them
     * as MATCH_PARENT, so the board maths depends on them holding pixel sizes by the time it runs.
     */
    public final Util.IntPair getPreviewSize() {
        ViewGroup.LayoutParams params = cameraPreview.getLayoutParams();
        return new Util.IntPair(params.width, params.height);
    }

    /**
     * Resolves the caption typeface lazily: fontInfo is looked up in FontManager.fontMap and the
     * file it points to is loaded. Once set, the cached value is returned even if fontInfo
     * changes, so a new font only takes effect after typeface is reset to null.
     */
    public Typeface getTypeface() {
        if (typeface != null)
            return typeface;

        if (fontInfo != null) {
            HashMap<String, String> fontMap = FontManager.fontMap;
            if (fontMap != null) {
                String path = fontMap.get(fontInfo);
                if (path != null)
                    typeface = Typeface.createFromFile(path);
            }
        }
        // A key with no map entry, or a missing map, falls back to the system default typeface.
        if (typeface == null)
            typeface = Typeface.DEFAULT;
        return typeface;
    }

    /**
     * Tries the last known fix of the network provider and then of the GPS provider, and keeps a
     * fix only if it reports accuracy and is newer than the one held. A SecurityException from a
     * missing location permission is only printed, which leaves lastLocation as it was.
     */
    public final void updateLastLocation() {
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (l != null && l.hasAccuracy()) {
                    // Compares fix times, so a newer network fix can replace an older but more
                    // precise one here.
                    if (lastLocation == null || lastLocation.getTime() < l.getTime())
                        lastLocation = l;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (l != null && l.hasAccuracy()) {
                    if (lastLocation == null || lastLocation.getTime() < l.getTime())
                        lastLocation = l;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the capture button and the volume keys. Modes 0 and 1 shoot at once, and modes 2
     * and 3 start a 3- or 5-second countdown that ends in takePicture; any other stored value does
     * nothing.
     */
    public void capture() {
        switch(captureMode) {
            case 0:
            case 1:
                takePicture();
                break;
            case 2:
                startCountdown(3);
                break;
            case 3:
                startCountdown(5);
                break;
        }
    }

    /**
     * Tags the shot with GPS data and then fires the camera according to its focus mode.
     * Continuous-picture focus shoots at once, auto focus shoots from the focus callback whatever
     * the focus result, and any other mode, or a failure in the first two paths, falls through to
     * a direct shot. The IOException catch covers errors from getCamera.
     */
    public final void takePicture() {
        if (focusing) {
            Toast.makeText(this, R.string.auto_focus_on, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Camera camera = cameraPreview.getCamera();
            Camera.Parameters params = camera.getParameters();
            String focusMode = params.getFocusMode();
            // Tag the picture with the best known location.
            params.removeGpsData();
            // The GPS timestamp is in seconds, hence the division of milliseconds by 1000; it
            // starts as the current time and is replaced by the fix time when a fix is available.
            params.setGpsTimestamp(System.currentTimeMillis()/1000);
            // Only asks for last-known fixes when the listener has not delivered one yet, so a fix
            // from a running listener is kept.
            if (lastLocation == null)
                updateLastLocation();
            if (lastLocation != null) {
                params.setGpsLatitude(lastLocation.getLatitude());
                params.setGpsLongitude(lastLocation.getLongitude());
                params.setGpsAltitude(lastLocation.getAltitude());
                params.setGpsTimestamp(lastLocation.getTime()/1000);
                params.setGpsProcessingMethod(lastLocation.getProvider().toUpperCase());
                // setParameters is only called here, so when there is no location none of the GPS
                // parameter changes above reach the camera.
                camera.setParameters(params);
            }

            if (focusMode != null) {
                if (focusMode.compareTo(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)==0) {
                    try {
                        // The early return keeps the fallback shot below from firing too; if this
                        // call throws, the error is shown and execution falls through to that
                        // second attempt.
                        camera.takePicture(shutterCallback, null, pictureCallback);
                        return;
                    }
                    catch (RuntimeException e) {
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (focusMode.compareTo(Camera.Parameters.FOCUS_MODE_AUTO)==0) {
                    focusing = true;
                    try {
                        // focusing stays true until the callback has tried to shoot, which blocks
                        // repeated presses during focusing.
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            public void onAutoFocus(boolean success, Camera camera) {
                                try {
                                    camera.takePicture(shutterCallback, null, pictureCallback);
                                }
                                catch (RuntimeException e) {
                                    Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                // Cleared after the shot attempt, whether or not it threw, so a
                                // failed capture does not lock out later ones.
                                focusing = false;
                            }
                        });
                        return;
                    }
                    catch (RuntimeException e) {
                        Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                        focusing = false;
                    }
                }
            }
            // Reached for focus modes other than continuous-picture and auto, for a null focus
            // mode, and after a failed first attempt in either of those two modes.
            try {
                camera.takePicture(shutterCallback, null, pictureCallback);
            }
            catch (RuntimeException e) {
                Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        catch(IOException e) {
            Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered as the JPEG callback of takePicture (the raw callback is null), so data holds the
     * encoded image bytes. A failed write cancels the activity. After a successful write the file
     * is handed to the media scanner, and then the activity either finishes with RESULT_OK or, in
     * continuous mode, prepares the next shot.
     */
    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            File file = new File(savePath);
            // try-with-resources closes the stream on both success and failure; the new file
            // replaces any existing file at savePath.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            catch (Exception e) {
                // Any write error ends the activity as cancelled, so the caller receives no image
                // from this session.
                Toast.makeText(CameraActivity.this, String.format("%s : ", getString(R.string.fail_jpg_save)) + e.getMessage(), Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            String path;
            try {
                // getCanonicalPath can throw IOException; the absolute path is the fallback so
                // that the scan request still gets a path.
                path = file.getCanonicalPath();
            } catch (IOException e1) {
                path = file.getAbsolutePath();
            }
            // The scan result is only logged; nothing waits for it before the activity finishes or
            // continues.
            MediaScannerConnection.scanFile(CameraActivity.this, new String[]{path}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.v("MediaScanWork", "file " + path + " was scanned successfully: " + uri);
                        }
                    });

            // In continuous mode, move on to the next picture and keep the preview running.
            if (captureMode == 1) {
                // In continuous mode the board captions the shot just saved and the next shot goes to
                // the board's next file name. A null path ends the activity as cancelled.
                BoardActivity.instance.loadCapturedImage();
                // nextFileName is read after loadCapturedImage, so the board has handled the saved
                // file before a new path is chosen.
                savePath = BoardActivity.instance.nextFileName();
                if (savePath == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }
                if (cameraPreview.camera != null) {
                    try {
                        // The Camera API stops the preview after a picture is taken, so continuous
                        // mode has to restart it before the next shot.
                        cameraPreview.camera.startPreview();
                    }
                    catch (Exception e1) {
                        Toast.makeText(cameraPreview.getContext(), e1.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Single and countdown modes end after one successful picture and report RESULT_OK
                // to the caller.
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    /**
     * Empty shutter callback handed to every takePicture call.
     */
    public Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Builds the screen in code: settings are loaded from the default preferences, the intent
     * supplies the save path and the table contents, and a FrameLayout stacks the preview, four
     * icon buttons and the board overlay. Views added later are drawn above earlier ones, so the
     * board sits on top of everything.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView runs further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        fontSize = pref.getInt("fontSize", fontSize);
        resolutionIndex = pref.getInt("Resolution", resolutionIndex);
        imageSize = pref.getInt("ImageSize", imageSize);
        positionX = pref.getInt("positionX", positionX);
        positionY = pref.getInt("positionY", positionY);
        colorInfo = pref.getInt("colorInfo", colorInfo);
        // fontInfo defaults to an empty key here instead of null, so getTypeface always performs
        // the map lookup.
        fontInfo = pref.getString("fontInfoS", "");
        rotated = pref.getBoolean("RotatedInfo", false);
        captureMode = pref.getInt("howto_capture", captureMode);
        cameraId = pref.getInt("CameraID", cameraId);

        // -1 is mapped to the first resolution so that spinner selections and the resolutions list
        // get a valid index.
        if (resolutionIndex==-1)
            resolutionIndex = 0;

        savePath = getIntent().getStringExtra("path");
        String contents = getIntent().getStringExtra("contents");
        typeface = getTypeface();

        // Parsing happens once, before any view is built; computeBoardSize reuses cellTable on
        // every layout change.
        cellTable = Util.createTable(contents, false);
        Display d = getWindowManager().getDefaultDisplay();
        // Button geometry is in units of one percent of the display height. For example, a
        // 1080-pixel-tall display gives unit 10, so each button is 150 pixels square, 80 pixels
        // from the right edge, at tops of 80, 310, 540 and 770 pixels.
        int unit = d.getHeight()/100;

        FrameLayout fl = new FrameLayout(this);
        FrameLayout.LayoutParams fl_lp;
        cameraPreview = new CameraPreview(this);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl_lp.gravity = Gravity.CENTER;
        fl.addView(cameraPreview, fl_lp);
        settingsButton = new ImageView(this);
        settingsButton.setImageResource(R.drawable.ic_menu_preferences);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl_lp.gravity = Gravity.RIGHT | Gravity.TOP;
        fl_lp.rightMargin = unit * 8;
        fl_lp.topMargin = unit * 8;
        fl_lp.width = unit * 15;
        fl_lp.height = unit * 15;
        fl.addView(settingsButton, fl_lp);
        flashButton = new ImageView(this);
        flashButton.setImageResource(R.drawable.light_off);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl_lp.gravity = Gravity.RIGHT | Gravity.TOP;
        fl_lp.rightMargin = unit * 8;
        fl_lp.topMargin = unit * 31;
        fl_lp.width = unit * 15;
        fl_lp.height = unit * 15;
        fl.addView(flashButton, fl_lp);
        captureButton = new ImageView(this);
        captureButton.setImageResource(R.drawable.ic_menu_camera);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl_lp.gravity = Gravity.RIGHT | Gravity.TOP;
        fl_lp.rightMargin = unit * 8;
        fl_lp.topMargin = unit * 54;
        fl_lp.width = unit * 15;
        fl_lp.height = unit * 15;
        fl.addView(captureButton, fl_lp);
        rotateButton = new ImageView(this);
        rotateButton.setImageResource(R.drawable.ic_menu_rotate);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        fl_lp.gravity = Gravity.RIGHT | Gravity.TOP;
        fl_lp.rightMargin = unit * 8;
        fl_lp.topMargin = unit * 77;
        fl_lp.width = unit * 15;
        fl_lp.height = unit * 15;
        fl.addView(rotateButton, fl_lp);
        // The board starts at zero size; onPreviewChanged sets its real size and margins once the
        // preview reports its dimensions.
        boardView = new BoardOverlayView(this);
        fl_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fl_lp.gravity = Gravity.LEFT | Gravity.TOP;
        fl_lp.width = 0;
        fl_lp.height = 0;
        fl.addView(boardView, fl_lp);
        fl.setBackgroundColor(Color.BLACK);
        setContentView(fl);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Unlike updateLastLocation, this listener keeps the update with the smallest accuracy
        // radius, not the newest, and ignores updates that report no accuracy. Updates only arrive
        // between onResume and onPause.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (!location.hasAccuracy())
                    return;
                if (lastLocation == null || lastLocation.getAccuracy() > location.getAccuracy())
                    lastLocation = location;
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };

        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.imageViewClickEffect(v, event, R.drawable.ic_menu_preferences, R.drawable.ic_menu_preferences_d);
                // Returning false leaves the event unconsumed, so the pressed-image effect runs
                // and the click listener still receives the click.
                return false;
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final CameraActivity activity = CameraActivity.this;
                CameraPreview.CameraInfoEx[] cameraInfos = cameraPreview.cameraInfos;
                // cameraInfos stays null when no camera could be enumerated; the dialog depends on
                // it, so the click only shows a message.
                if (cameraInfos == null) {
                    Toast.makeText(activity, R.string.unavailable_camera, Toast.LENGTH_LONG).show();
                    return;
                }

                LinearLayout settingsView = (LinearLayout) View.inflate(activity, R.layout.activity_camera_op, null);
                Spinner resolution = settingsView.findViewById(R.id.setCamResolution);
                Spinner imageResolution = settingsView.findViewById(R.id.setImgResolution);
                Spinner howtoCapture = settingsView.findViewById(R.id.setHowtoCapture);
                final RadioGroup cameraIdGroup = settingsView.findViewById(R.id.camFace);
                // Resolution labels come from the preview's list in the same order, which keeps
                // the spinner position equal to resolutionIndex.
                ArrayList<String> resList = buildSizeLabels(cameraPreview.resolutions);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(CameraActivity.this, android.R.layout.simple_spinner_item, resList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                resolution.setAdapter(adapter);
                resolution.setSelection(resolutionIndex);

                ArrayList<String> imgList = new ArrayList<String>();
                imgList.add("1024");
                imgList.add("2048");
                imgList.add("3072");
                imgList.add("4096");
                ArrayAdapter<String> imgAdapter = new ArrayAdapter<String> (CameraActivity.this, android.R.layout.simple_spinner_item, imgList);
                imgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                imageResolution.setAdapter(imgAdapter);

                // Maps the stored pixel size to a spinner position in the same order as imgList;
                // any other value leaves the default selection.
                switch(imageSize){
                    case 1024:
                        imageResolution.setSelection(0);
                        break;
                    case 2048:
                        imageResolution.setSelection (1);
                        break;
                    case 3072:
                        imageResolution.setSelection (2);
                        break;
                    case 4096:
                        imageResolution.setSelection(3);
                        break;
                }

                ArrayList<String> howtoList = new ArrayList<String>();
                howtoList.add(getString(R.string.basic_shooting));
                howtoList.add(getString(R.string.continuous_shooting));
                howtoList.add(getString(R.string.after_3s_shooting));
                howtoList.add(getString(R.string.after_5s_shooting));
                ArrayAdapter<String> howtoAdapter = new ArrayAdapter<String> (CameraActivity.this, android.R.layout.simple_spinner_item, howtoList);
                howtoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                howtoCapture.setAdapter(howtoAdapter);
                // The four labels follow captureMode's numbering, so the stored mode doubles as
                // the spinner position.
                howtoCapture.setSelection(captureMode);

                // Per-camera remembered resolution positions, handed to CameraResolutionListener
                // for use when the camera choice changes. Only the current camera starts with
                // resolutionIndex; every other camera starts at 0.
                int[] resIndexes = new int[cameraInfos.length];
                RadioGroup.LayoutParams cidglp = new RadioGroup.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT);
                cidglp.weight = 1;
                for (int i=0; i<cameraInfos.length; i++) {
                    Camera.CameraInfo ci = cameraInfos[i];
                    RadioButton rb = new RadioButton(activity);
                    switch(ci.facing) {
                        case Camera.CameraInfo.CAMERA_FACING_BACK:
                            rb.setText(R.string.back_face);
                            break;
                        case Camera.CameraInfo.CAMERA_FACING_FRONT:
                            rb.setText(R.string.front_face);
                            break;
                        default:
                            rb.setText("CAM" + Integer.toString(i+1));
                            break;
                    }
                    // The radio id is the camera's index in cameraInfos, so the checked id maps
                    // straight to a camera index.
                    rb.setId(i);
                    cameraIdGroup.addView(rb, cidglp);
                    resIndexes[i] = 0;
                }
                // A stored cameraId beyond the present cameras leaves no radio button checked and
                // keeps every remembered index at 0.
                if (cameraId < resIndexes.length) {
                    cameraIdGroup.check(cameraId);
                    resIndexes[cameraId] = resolutionIndex;
                }
                // Attached after the initial check, so preselecting the current camera does not
                // fire the listener.
                cameraIdGroup.setOnCheckedChangeListener(new CameraResolutionListener(
                        activity, cameraInfos, resolution, resIndexes));

                // Cancel discards the dialog without touching any setting; OK hands the four
                // controls to CameraSettingsSaveListener.
                new AlertDialog.Builder(activity).setView(settingsView)
                        .setPositiveButton(android.R.string.ok,
                                new CameraSettingsSaveListener(activity, resolution, imageResolution, howtoCapture, cameraIdGroup))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        captureButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.imageViewClickEffect(v, event, R.drawable.ic_menu_camera, R.drawable.ic_menu_camera_d);
                return false;
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capture();
            }
        });

        if (flashButton != null) {
            flashButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(flashOn){
                        Util.imageViewClickEffect(v, event, R.drawable.light_on, R.drawable.light_on_d);
                    }
                    else{
                        Util.imageViewClickEffect(v, event, R.drawable.light_off, R.drawable.light_off_d);
                    }
                    return false;
                }
            });

            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (flashButton == null)
                        return;

                    Activity activity = CameraActivity.this;
                    try {
                        Camera camera = cameraPreview.getCamera();
                        Camera.Parameters params = camera.getParameters();
                        List<String> flashModes = params.getSupportedFlashModes();
                        // A camera that reports no supported flash modes or no current flash mode
                        // has no flash control, so the button only shows a message.
                        if (flashModes == null) {
                            Toast.makeText(activity, R.string.not_support_flash, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String flashMode = params.getFlashMode();
                        if (flashMode == null) {
                            Toast.makeText(activity, R.string.not_support_flash, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Prefers torch mode, which lights continuously during the preview;
                        // pressing toggles between torch and off and keeps the icon and flashOn in
                        // step with the mode set.
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                            if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                flashOn = false;
                                flashButton.setImageResource(R.drawable.light_off);
                            }
                            else {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                flashOn = true;
                                flashButton.setImageResource(R.drawable.light_on);
                            }
                            camera.setParameters(params);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                            if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_ON) == 0) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                flashOn = false;
                                flashButton.setImageResource(R.drawable.light_off);
                            }
                            else {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                flashOn = true;
                                flashButton.setImageResource(R.drawable.light_on);
                            }
                            camera.setParameters(params);
                        } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            if (flashMode.compareTo(Camera.Parameters.FLASH_MODE_TORCH) == 0) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                flashOn = false;
                                flashButton.setImageResource(R.drawable.light_off);
                            }
                            else {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                flashOn = true;
                                flashButton.setImageResource(R.drawable.light_on);
                            }
                            camera.setParameters(params);
                        }
                    }
                    catch(IOException e) {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    catch(RuntimeException e) {
                        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        rotateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Util.imageViewClickEffect(v, event, R.drawable.ic_menu_rotate, R.drawable.ic_menu_rotate_d);
                return false;
            }
        });
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rotated is flipped first because rotatePreviewViews and onPreviewChanged both
                // read the new value. commit writes the preference synchronously so the next
                // launch starts in the same orientation.
                rotated = !rotated;
                rotatePreviewViews();
                onPreviewChanged();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(CameraActivity.this).edit();
                editor.putBoolean("RotatedInfo", rotated);
                editor.commit();
            }
        });
    }

    /**
     * Both volume keys act as a shutter and are consumed, so they do not change the volume on this
     * screen; other keys keep their normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                capture();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Stops location updates while the activity is not in the foreground; onResume registers them
     * again.
     */
    @Override
    public void onPause() {
        locationManager.removeUpdates(locationListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                // Asks for updates at most once per second and after at least one metre of
                // movement from each enabled provider; providers disabled at resume time are not
                // registered until the next resume.
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 1, locationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Touch state for the board: the touch-down point, whether the touch started on the board, and
     * whether it has moved far enough to count as a drag.
     */
    public float touchDownX = 0;
    public float touchDownY = 0;
    public boolean dragging = false;
    public boolean touchOnBoard = false;

    /**
     * Handles touches that reach the activity: a touch that starts on the board either drags it
     * or, when released without dragging, opens the board settings dialog, and two fingers
     * elsewhere pinch-zoom the camera. Every event is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Masking the action separates ACTION_POINTER_DOWN for a second finger from the pointer
        // index bits packed into the same value.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX(0);
                float y = event.getY(0);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardView.getLayoutParams();
                int left = params.leftMargin;
                int top = params.topMargin;
                int right = left + params.width;
                // The board's bounds come from its margins and layout size; statusBarTop shifts
                // the vertical bounds so they are compared in the same frame as the touch
                // coordinates.
                int bottom = top + params.height + statusBarTop;


                // The bounds are strict, so a touch exactly on the board's edge counts as outside.
                if (left < x && x < right && top + statusBarTop < y && y < bottom) {
                    touchDownX = x;
                    touchDownY = y;
                    dragging = false;
                    touchOnBoard = true;
                    boardView.pressed = true;
                    boardView.invalidate();
                } else {
                    touchOnBoard = false;
                }
                pinching = false;
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (event.getPointerCount() > 1) {
                    // The finger gap is truncated to whole pixels before the distance is taken;
                    // zoomAtPinchStart is only updated when the camera supports zoom.
                    int dx = (int)(event.getX(0) - event.getX(1));
                    int dy = (int)(event.getY(0) - event.getY(1));
                    pinchStartDistance = (float)Math.sqrt(dx*dx + dy*dy);
                    pinching = true;

                    try {
                        Camera.Parameters params = cameraPreview.getCamera().getParameters();
                        if (params.isZoomSupported()) {
                            zoomAtPinchStart = params.getZoom();
                        }
                    }
                    catch(IOException e) {
                    }
                }
            }
            break;
            case MotionEvent.ACTION_UP: {
                float x = event.getX(0);
                float y = event.getY(0);
                // Only a gesture that began on the board ends here; releases elsewhere, including
                // the end of a pinch, do nothing.
                if (touchOnBoard) {
                    if (dragging) {
                        Util.IntPair ps = getPreviewSize();
                        int previewWidth = ps.first;
                        int previewHeight = ps.second;
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardView.getLayoutParams();
                        float dx = x - touchDownX;
                        float dy = y - touchDownY;
                        // The preview is centred in the visible frame, so half the spare width and
                        // height are added to every margin.
                        int horizontalMargin = (screenWidth - previewWidth) / 2;
                        int verticalMargin = (screenHeight - previewHeight) / 2;
                        if (!rotated) {
                            // The drag distance becomes a percentage of the board's free travel.
                            // For example, a preview 1000 pixels wide with a board 200 wide leaves
                            // 800 pixels of travel, so a 200-pixel drag to the right adds 25 to
                            // positionX. Dragging up makes dy negative and raises positionY,
                            // because positionY counts from the bottom.
                            positionX += dx*100 / (previewWidth - params.width);
                            positionY -= dy*100 / (previewHeight - params.height);
                            if (positionX < 0)
                                positionX = 0;
                            if (positionX > 100)
                                positionX = 100;
                            if (positionY < 0)
                                positionY = 0;
                            if (positionY > 100)
                                positionY = 100;
                            params.leftMargin = horizontalMargin + positionX * (previewWidth - params.width)/100;
                            params.topMargin = verticalMargin + (100 - positionY) * (previewHeight - params.height)/100;
                        }
                        else {
                            // In rotated mode the board's axes are turned: dragging down lowers
                            // positionX and dragging right lowers positionY, matching the margins
                            // below, which place higher values toward the top and left.
                            positionX -= (int)(dy*100 / (previewHeight - params.height));
                            positionY -= (int)(dx*100 / (previewWidth - params.width));
                            if (positionX < 0)
                                positionX = 0;
                            if (positionX > 100)
                                positionX = 100;
                            if (positionY < 0)
                                positionY = 0;
                            if (positionY > 100)
                                positionY = 100;
                            params.leftMargin = horizontalMargin + (100 - positionY) * (previewWidth - params.width)/100;
                            params.topMargin = verticalMargin + (100 - positionX) * (previewHeight - params.height)/100;
                        }
                        // The new position is applied and saved so that onPreviewChanged and the
                        // next launch start from it.
                        boardView.setLayoutParams(params);
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = pref.edit();
                        if (editor != null) {
                            editor.putInt("positionX", positionX);
                            editor.putInt("positionY", positionY);
                            editor.commit();
                        }
                    }
                    else {
                        // A tap on the board opens its settings dialog.
                        LinearLayout boardOpView = (LinearLayout) View.inflate(this, R.layout.activity_board_op, null);
                        // A tap rather than a drag opens the board settings dialog, with controls
                        // for font size, resolution, image size, board style, font and position,
                        // all filled from the current fields.
                        SeekBar seekBar = boardOpView.findViewById(R.id.seekScale);
                        Spinner resolution = boardOpView.findViewById(R.id.setResolution);
                        Spinner resolution2 = boardOpView.findViewById(R.id.setResolution2);
                        TextView scaleView = boardOpView.findViewById(R.id.scale);
                        RadioGroup backGroup = boardOpView.findViewById(R.id.backGroup);
                        RadioGroup fontGroup = boardOpView.findViewById(R.id.fontGroup);
                        RadioGroup positionGroup = boardOpView
                                .findViewById(R.id.positionGroup);
                        Button userButton = boardOpView.findViewById(R.id.posUser);
                        LinearLayout resolutionRow = boardOpView.findViewById(R.id.resolution_row);

                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        RadioButton radio = new RadioButton(this);
                        radio.setText(R.string.system_basic);
                        radio.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        // The system font has radio id 0, and fonts from FontManager.fontMap take
                        // ids 1, 2 and so on in the map's iteration order; checkedId picks the
                        // entry whose key equals fontInfo.
                        radio.setId(0);
                        fontGroup.addView(radio, llp);

                        int checkedId = 0;
                        HashMap<String, String> fontMap = FontManager.fontMap;
                        if (fontMap != null) {
                            int inx = 1;
                            for (String key: fontMap.keySet()) {
                                String path = fontMap.get(key);
                                if (key.compareTo(fontInfo)==0)
                                    checkedId = inx;
                                radio = new RadioButton(this);
                                radio.setText(key);
                                radio.setTypeface(Typeface.createFromFile(path));
                                radio.setId(inx);
                                fontGroup.addView(radio, llp);
                                inx++;
                            }
                        }

                        // The font-install button sits inside the font radio group after the font
                        // entries, so it appears at the end of the list.
                        Button readmeButton = new Button(this);
                        readmeButton.setText(R.string.install_additional_fonts);
                        readmeButton.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                        fontGroup.addView(readmeButton, llp);

                        // The bar's progress holds fontSize minus 15 on a 0 to 20 scale; the
                        // default size 21 appears as 6.
                        seekBar.setMax(20);
                        seekBar.setProgress(fontSize-15);
                        scaleView.setText(String.format("%s(%d)", getString(R.string.font_size), fontSize));
                        // colorInfo picks the style radio through FontManager.colorRadioIds, so
                        // the stored value has to index that array.
                        backGroup.check(FontManager.colorRadioIds[colorInfo]);
                        fontGroup.check(checkedId);

                        // Only the four corner positions preselect a position radio; any other
                        // position leaves the group unchecked.
                        if (positionX == 0 && positionY == 0) {
                            positionGroup.check(R.id.posLB);
                        }
                        else if (positionX == 0 && positionY == 100) {
                            positionGroup.check(R.id.posLT);
                        }
                        else if (positionX == 100 && positionY == 0) {
                            positionGroup.check(R.id.posRB);
                        }
                        else if (positionX == 100 && positionY == 100) {
                            positionGroup.check(R.id.posRT);
                        }
                        seekBar.setOnSeekBarChangeListener(new FontSizeSeekBarListener(this, scaleView));
                        ArrayList<String> resList = buildSizeLabels(cameraPreview.resolutions);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        resolution.setAdapter(adapter);
                        resolution.setSelection(resolutionIndex);

                        ArrayList<String> imgList = new ArrayList<String>();
                        imgList.add("1024");
                        imgList.add("2048");
                        imgList.add("3072");
                        imgList.add("4096");
                        ArrayAdapter<String> imgAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imgList);
                        imgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        resolution2.setAdapter(imgAdapter);

                        switch(imageSize){
                            case 1024:
                                resolution2.setSelection(0);
                                break;
                            case 2048:
                                resolution2.setSelection (1);
                                break;
                            case 3072:
                                resolution2.setSelection (2);
                                break;
                            case 4096:
                                resolution2.setSelection(3);
                                break;
                        }
                        userButton.setOnClickListener(new PositionHelpClickListener(this));

                        // The dialog reference is kept because the font-install button's listener
                        // receives it along with this activity.
                        AlertDialog configDialog = new AlertDialog.Builder(this).setView(boardOpView)
                                .setPositiveButton(android.R.string.ok,
                                        new CameraSettingsListener(this, seekBar,
                                                resolutionRow, resolution, resolution2, positionGroup, backGroup, fontGroup))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        readmeButton.setOnClickListener(new CameraReadmeClickListener(this, configDialog));
                    }
                    // Both branches end the press: the highlight is cleared and the drag state
                    // reset for the next touch.
                    boardView.pressed = false;
                    boardView.invalidate();
                    touchOnBoard = false;
                    dragging = false;
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // A touch that did not begin on the board is only used for pinch zoom;
                // single-finger moves elsewhere are ignored.
                if (!touchOnBoard) {
                    // Pinch with two fingers to zoom the camera.
                    if (event.getPointerCount() > 1) {
                        float x0 = event.getX(0);
                        float y0 = event.getY(0);
                        float x1 = event.getX(1);
                        float y1 = event.getY(1);
                        float dx = x0-x1;
                        float dy = y0-y1;
                        float distance = (float)Math.sqrt(dx*dx + dy*dy);
                        try {
                            Camera camera = cameraPreview.getCamera();
                            Camera.Parameters params = camera.getParameters();
                            if (params.isZoomSupported()) {
                                int maxZoom = params.getMaxZoom();
                                // The zoom change is proportional to how far the finger gap
                                // changed relative to the screen height. For example, with maxZoom
                                // 60 and screenHeight 1000, spreading the fingers from 200 to 700
                                // pixels adds 500 * 60 / 1000 = 30 to the starting zoom, clamped
                                // to 0..maxZoom.
                                int zoom = zoomAtPinchStart + (int)((distance - pinchStartDistance) * maxZoom/screenHeight);
                                if (zoom < 0)
                                    zoom = 0;
                                if (zoom > maxZoom)
                                    zoom = maxZoom;
                                params.setZoom(zoom);
                                camera.setParameters(params);
                            }
                        }
                        catch(IOException e) {
                        }
                    }
                    break;
                }
                // Board dragging: the offset from the touch-down point is measured on every move,
                // and the board follows it while positionX and positionY stay unchanged until the
                // finger lifts.
                float x = event.getX(0);
                float y = event.getY(0);
                float dx = x - touchDownX;
                float dy = y - touchDownY;
                // Start dragging only once the finger has moved far enough from the touch-down point.
                if (!dragging) {
                    // Comparing squared distances avoids a square root: 450 square pixels is a
                    // movement of about 21 pixels, below which the gesture is still treated as a
                    // tap.
                    if (dx*dx+dy*dy > 450f)
                        dragging = true;
                }
                if (dragging) {
                    Util.IntPair ps = getPreviewSize();
                    int previewWidth = ps.first;
                    int previewHeight = ps.second;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardView.getLayoutParams();
                    int horizontalMargin = (screenWidth - previewWidth) / 2;
                    int verticalMargin = (screenHeight - previewHeight) / 2;
                    if (!rotated) {
                        // Same percentage conversion and clamping as ACTION_UP, but into temporary
                        // values, so the stored position is only updated when the drag ends.
                        int nx = positionX + (int)(dx*100 / (previewWidth - params.width));
                        int ny = positionY - (int)(dy*100 / (previewHeight - params.height));
                        if (nx < 0)
                            nx = 0;
                        if (nx > 100)
                            nx = 100;
                        if (ny < 0)
                            ny = 0;
                        if (ny > 100)
                            ny = 100;
                        params.leftMargin = horizontalMargin + nx * (previewWidth - params.width)/100;
                        params.topMargin = verticalMargin + (100 - ny) * (previewHeight - params.height)/100;
                    }
                    else {
                        // Rotated variant of the preview movement, with the axes turned exactly as
                        // in ACTION_UP.
                        int nx = positionX - (int)(dy*100 / (previewHeight - params.height));
                        int ny = positionY - (int)(dx*100 / (previewWidth - params.width));
                        if (nx < 0)
                            nx = 0;
                        if (nx > 100)
                            nx = 100;
                        if (ny < 0)
                            ny = 0;
                        if (ny > 100)
                            ny = 100;
                        params.leftMargin = horizontalMargin + (100 - ny) * (previewWidth - params.width)/100;
                        params.topMargin = verticalMargin + (100 - nx) * (previewHeight - params.height)/100;
                    }
                    boardView.setLayoutParams(params);
                }
            }
            break;
            // Cancelling only clears the press highlight; touchOnBoard and dragging are reset by
            // the next ACTION_DOWN.
            case MotionEvent.ACTION_CANCEL:
                boardView.pressed = false;
                boardView.invalidate();
                break;
        }
        // Consuming every action keeps the following move and up events of the gesture coming to
        // this method.
        return true;
    }

    public boolean pinching = false;
    /**
     * Visible frame values written by lockOrientation; the defaults of 100 are only placeholders
     * until the preview calls it.
     */
    public int statusBarTop = 0;
    public int screenWidth = 100;
    public int screenHeight = 100;

    /**
     * On the first focus gain, a rotation restored from the preferences is applied to the icons;
     * by then the icons have sizes, which the rotation pivot needs.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus, and every gain after the first, leave the icons as they are, because
        // rotatePreviewViews adds to their matrices.
        if (!hasFocus || !needsRotationOnFocus)
            return;
        needsRotationOnFocus = false;
        if (rotated) {
            rotatePreviewViews();
        }
    }

    /**
     * Builds spinner labels such as "1920 x 1080(16:9)" from each picture size, in list order; a
     * null or empty list gives an empty list.
     */
    public ArrayList<String> buildSizeLabels(List<Util.CameraResolution> resolutions)
    {
        ArrayList<String> list = new ArrayList<String>();
        if (resolutions != null && resolutions.size() > 0) {
            for (int i=0 ; i<resolutions.size() ; i++) {
                Camera.Size size = resolutions.get(i).pictureSize;
                float ratio = (float)size.width / (float)size.height;
                String label = String.format("%d x %d", size.width, size.height);
                // 1.7777778 is 16/9 and 1.3333334 is 4/3; for example 1440 x 1080 gives a ratio of
                // 1.3333334 and the label "(4:3)". Sizes that match neither ratio get no suffix.
                if (Math.abs(1.7777778f - ratio) < 0.0001) {
                    label += "(16:9)";
                } else if (Math.abs(1.3333334f - ratio) < 0.0001) {
                    label += "(4:3)";
                }
                list.add(label);
            }
        }
        return list;
    }

    /**
     * Recomputes the board's size from the current preview size and places it from positionX and
     * positionY. For example, on a frame 1920 wide a 1600 x 1200 preview leaves a horizontal
     * margin of 160, so a 400-pixel-wide board at positionX 50 gets a left margin of 160 + 50 *
     * 1200 / 100 = 760.
     */
    @Override
    public void onPreviewChanged() {
        Util.IntPair ps = getPreviewSize();
        int previewWidth = ps.first;
        int previewHeight = ps.second;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) boardView.getLayoutParams();
        int horizontalMargin = (screenWidth - previewWidth) / 2;
        int verticalMargin = (screenHeight - previewHeight) / 2;
        if (!rotated) {
            Point s = computeBoardSize(previewWidth, previewHeight);
            params.leftMargin = horizontalMargin + positionX * (previewWidth - s.x)/100;
            params.topMargin = verticalMargin + (100 - positionY) * (previewHeight - s.y)/100;
            params.width = s.x;
            params.height = s.y;
        }
        else {
            // When rotated, the board is measured as if the preview were turned, with width and
            // height swapped, and the resulting size is swapped back so the board stands on its
            // side.
            Point s = computeBoardSize(previewHeight, previewWidth);
            params.leftMargin = horizontalMargin + (100 - positionY) * (previewWidth - s.y)/100;
            params.topMargin = verticalMargin + (100 - positionX) * (previewHeight - s.x)/100;
            params.width = s.y;
            params.height = s.x;
        }
        boardView.setLayoutParams(params);
        boardView.invalidate();
        // The countdown view is redrawn too, since it only exists after the first countdown and
        // draws relative to its current size.
        if(countdownView!=null){
            countdownView.invalidate();
        }
    }

    /**
     * Measures the board by laying out cellTable with a bold paint at the current font size scaled
     * to the preview size.
     */
    public final Point computeBoardSize(int previewWidth, int previewHeight) {
        final int designResolution = 1024;

        // ratio is the larger preview side divided by the design resolution of 1024.
        float ratio = (float)((previewWidth > previewHeight) ? previewWidth : previewHeight) / designResolution;
        // Text size scales with the font size setting and the larger preview side.
        float textsize = fontSize * (fontSize / 21f * ratio);
        // textsize is fontSize squared over 21 times ratio: fontSize 21 on a 2048-pixel preview
        // gives ratio 2 and text size 42, and fontSize 30 at ratio 1 gives about 42.9, so larger
        // settings grow faster than linearly.
        Paint p = new Paint();
        p.setTextSize(textsize);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.create(getTypeface(), Typeface.BOLD));

        Util.TableLayout table = Util.loadCells(cellTable, p);
        // The last column width and row height entries serve as the board's overall width and
        // height, so the layout must have at least one row and one column.
        return new Point((int)table.columnWidths[table.columnCount - 1], (int)table.rowHeights[table.rowCount - 1]);
    }

    /**
     * Overlay view that marks the board's area on the preview and shows the setup prompt, with a
     * red outline while the board is pressed.
     */
    public class BoardOverlayView extends View {

        public Paint fillPaint = new Paint();
        public Paint borderPaint = new Paint();
        public Paint whitePaint = new Paint();
        public Paint blackPaint = new Paint();
        /**
         * Set on touch-down on the board and cleared on release or cancel; onDraw reads it to draw
         * the red border.
         */
        public boolean pressed = false;

        public BoardOverlayView(Context context) {
            super(context);
            borderPaint.setColor(Color.RED);
            borderPaint.setStyle(Paint.Style.STROKE);

            blackPaint.setColor(Color.BLACK);
            blackPaint.setTextSize(20);
            blackPaint.setTextAlign(Paint.Align.CENTER);

            whitePaint.setColor(Color.WHITE);
            whitePaint.setTextSize(20);
            whitePaint.setTextAlign(Paint.Align.CENTER);

            applyTypeface();
        }

        /**
         * Uses a bold version of the activity's current typeface for both text paints; it runs
         * only in the constructor here, so a later font change needs another call to reach the
         * overlay.
         */
        public void applyTypeface() {
            Typeface tf = Typeface.create(getTypeface(), Typeface.BOLD);
            blackPaint.setTypeface(tf);
            whitePaint.setTypeface(tf);
        }

        /**
         * Draws the chosen board style, then the press border, then the prompt text in black,
         * which is drawn in every style.
         */
        @Override
        public void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            String message = getString(R.string.setup_board);

            switch (colorInfo) {
                // Style 0 fills the board with white at half opacity (alpha 128 of 255).
                case 0: {
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(Color.WHITE);
                    fillPaint.setAlpha(128);
                    canvas.drawRect(0, 0, w-1, h-1, fillPaint);
                }
                break;
                // Style 1 draws a thick white outline with a thin black one over it, plus white
                // outlined prompt text under the black text drawn last.
                case 1: {
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setColor(Color.BLACK);
                    whitePaint.setStyle(Paint.Style.STROKE);
                    whitePaint.setStrokeWidth(3);
                    canvas.drawRect(1, 1, w-2,h-2, whitePaint);
                    canvas.drawRect(1, 1, w-2, h-2, fillPaint);
                    if (rotated) {
                        canvas.save();
                        canvas.rotate(-90, w/2, h/2);
                    }
                    canvas.drawText(message, w / 2, (h + whitePaint.getTextSize()) / 2, whitePaint);
                    if (rotated)
                        canvas.restore();
                }
                break;
                // Style 2 draws no background, only the white outlined prompt text.
                case 2: {
                    whitePaint.setStyle(Paint.Style.STROKE);
                    whitePaint.setStrokeWidth(3);
                    if (rotated) {
                        canvas.save();
                        canvas.rotate(-90, w/2, h/2);
                    }
                    canvas.drawText(message, w / 2, (h + whitePaint.getTextSize())/2, whitePaint);
                    if (rotated)
                        canvas.restore();
                }
                break;
            }

            // The border is drawn after the style so it shows on top of the fill.
            if (pressed) {
                canvas.drawRect(1, 1, w-2, h-2, borderPaint);
            }

            if (rotated) {
                canvas.save();
                canvas.rotate(-90, w/2, h/2);
            }
            // The baseline sits half the text size below the centre so the text looks vertically
            // centred; when rotated the canvas turns -90 degrees about the centre so the text
            // reads along the turned board.
            canvas.drawText(message, w / 2, (h + blackPaint.getTextSize()) / 2, blackPaint);
            if (rotated)
                canvas.restore();
        }
    }

    /**
     * Full-screen overlay that shows the current countdown number during timed captures.
     */
    public class CountdownView extends View {
        public Paint textPaint;
        public String text;

        public CountdownView(Context context) {
            super(context);
            textPaint = new Paint();
            // The placeholder text is replaced by startCountdown before the view is first shown.
            text = "A";
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setStrokeWidth(10);
            textPaint.setAntiAlias(true);
        }

        @Override
        public void onDraw(Canvas canvas) {
            if (text == null || text.length() == 0)
                return;
            int w = getWidth();
            int h = getHeight();
            if (rotated) {
                canvas.save();
                canvas.rotate(-90, w/2, h/2);
            }

            // The text size follows the view: on a 1080 x 1920 view it is 1080 / 5 = 216 pixels,
            // and the baseline offset centres the digits vertically.
            int textSize = Math.min(w, h) / 5;
            textPaint.setTextSize(textSize);
            int x = w / 2;
            int y = (h + textSize) / 2;

            String message = text;
            // The number is drawn twice at the same place, first as a red outline and then as a
            // white fill, so it stays readable on light and dark scenes.
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(Color.RED);
            canvas.drawText(message, x, y, textPaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(message, x, y, textPaint);

            if (rotated)
                canvas.restore();
        }
    }
}
