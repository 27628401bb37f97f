/*
 * On any dialog button click, sets the gallery activity's shared cancel flag to true.
 */
package app.dialog;

import android.content.DialogInterface;

import kr.belvarex.dsanapps.GalleryActivity;

public class StopBackupClickListener implements DialogInterface.OnClickListener
{
    public final GalleryActivity activity;

    public StopBackupClickListener(final GalleryActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        // The write is made while holding the flag object's lock, so code that reads value while
        // synchronized on the same object sees the change.
        synchronized (activity.cancelFlag)
        {
            activity.cancelFlag.value = true;
        }
    }
}
