/*
 * Turns messages from a backup copy job into feedback on the gallery screen. Error, cancel and
 * completion messages show toasts. Progress messages update the activity's shared progress dialog,
 * and the end message closes it. The message's "what" field picks the case. Progress messages must
 * arrive between the dialog's creation and the end message, because the end case dismisses the
 * dialog and sets the activity's progress field to null.
 */
package app.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class BackupProgressHandler extends Handler
{
    public final GalleryActivity activity;

    public BackupProgressHandler(final GalleryActivity pActivity)
    {
        // The no-argument Handler constructor binds to the calling thread's Looper, so this must
        // be built on the UI thread for the toasts and dialog updates to run there.
        super();
        activity = pActivity;
    }

    @Override
    public void handleMessage(final Message msg)
    {
        switch (msg.what)
        {
            case Util.COPYFILES_ERROR:
                // The error detail travels in msg.obj as a String and is shown in parentheses
                // after the error text.
                Toast.makeText(activity, String.format("%s(%s)", activity.getString(R.string.backup_error), (String)msg.obj), Toast.LENGTH_LONG).show();
                break;
            case Util.COPYFILES_CANCELED:
                Toast.makeText(activity, R.string.backup_files_canceled, Toast.LENGTH_LONG).show();
                break;
            case Util.COPYFILES_COMPLETE:
                Toast.makeText(activity, R.string.backup_files_complete, Toast.LENGTH_LONG).show();
                break;
            case Util.COPYFILES_PROGRESS:
                // arg1 is the current count and arg2 the total. The maximum is set only on the
                // first message, where arg1 is 0; for example, arg1 0 and arg2 12 start a bar of 0
                // out of 12.
                if (msg.arg1 == 0)
                {
                    activity.progress.setMax(msg.arg2);
                }

                activity.progress.setMessage((String) msg.obj);
                activity.progress.setProgress(msg.arg1);
                break;
            case Util.COPYFILES_END:
                activity.progress.dismiss();
                activity.progress = null;
                // The window no longer stays awake once the job has finished.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }
}
