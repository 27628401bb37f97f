/*
 * Saves the camera settings dialog into default shared preferences and the camera activity's
 * fields. It then reopens the camera preview when needed and lays out the board and preview again.
 * Each value is copied to the activity and the editor together, and all are committed before the
 * preview is touched. A camera reopened here therefore sees the new settings.
 */
package app.dialog;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioGroup;
import android.widget.Spinner;

import kr.belvarex.dsanapps.CameraActivity;

public class CameraSettingsSaveListener implements DialogInterface.OnClickListener
{
    public final Spinner resolutionSpinner;
    public final Spinner sizeSpinner;
    public final Spinner howtoSpinner;
    public final RadioGroup cameraGroup;
    public final CameraActivity activity;

    public CameraSettingsSaveListener(final CameraActivity activity, final Spinner resolutionSpinner, final Spinner sizeSpinner, final Spinner howtoSpinner, final RadioGroup cameraGroup)
    {
        this.activity = activity;
        this.resolutionSpinner = resolutionSpinner;
        this.sizeSpinner = sizeSpinner;
        this.howtoSpinner = howtoSpinner;
        this.cameraGroup = cameraGroup;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // Save Shared Variables
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        final SharedPreferences.Editor editor = sharedPreferences.edit();

        // 선택된 Resolution 저장
        if (resolutionSpinner.isEnabled())
        {
            activity.resolutionIndex = resolutionSpinner.getSelectedItemPosition();
            editor.putInt("Resolution", activity.resolutionIndex);
        }

        // 영상 사이즈 저장
        switch (sizeSpinner.getSelectedItemPosition())
        {
            case 0:
                activity.imageSize = 1024;
                break;
            case 1:
                activity.imageSize = 2048;
                break;
            case 2:
                activity.imageSize = 3072;
                break;
            case 3:
                activity.imageSize = 4096;
                break;
        }
        editor.putInt("ImageSize", activity.imageSize);

        // 보드 이미지 찍는 방법 설정
        activity.captureMode = howtoSpinner.getSelectedItemPosition();
        editor.putInt("howto_capture", activity.captureMode);

        // 선택된 Camera ID 저장
        activity.cameraId = cameraGroup.getCheckedRadioButtonId();
        editor.putInt("CameraID", activity.cameraId);

        // 설정 저장
        editor.commit();

        // 카메라가 열려있지 않거나 Prev CameraID랑 지금 CameraID랑 다르면 Preview 다시 열기
        final CameraPreview preview = activity.cameraPreview;
        final int cameraId = activity.cameraId;
        // With a camera open, it is reopened only when the new id is past the end of the known
        // cameras or names a different camera from the current one. With no camera open, it is
        // always reopened.
        if (preview.camera != null)
        {
            final CameraPreview.CameraInfoEx[] infos = preview.cameraInfos;
            if (cameraId >= infos.length || infos[cameraId] != preview.currentInfo)
            {
                preview.closeCamera();
                preview.openCamera(preview.holder, cameraId);
            }
        }
        else
        {
            preview.closeCamera();
            preview.openCamera(preview.holder, cameraId);
        }

        // 보드 및 미리보기 위치 재설정
        activity.cameraPreview.resizeToAspect(activity.screenWidth, activity.screenHeight);

        // 보드 위치 갱신
        activity.onPreviewChanged();
    }
}
