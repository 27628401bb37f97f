/*
 * Shows a dialog with a fixed icon, title and message from resources. Its close button has no
 * listener, so pressing it only dismisses the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;

public class PositionHelpClickListener implements View.OnClickListener
{
    public final CameraActivity activity;

    public PositionHelpClickListener(final CameraActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v)
    {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(R.string.custom_change_board_position)
                .setMessage(R.string.click_move_setup_board)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
