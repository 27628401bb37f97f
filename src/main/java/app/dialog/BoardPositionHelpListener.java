/*
 * Shows a one-button info dialog with the launcher icon about moving the board setup; Close only
 * dismisses it because its listener is null.
 */
package app.dialog;

import android.app.AlertDialog;
import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;

public class BoardPositionHelpListener implements View.OnClickListener {
    public BoardPositionHelpListener(BoardActivity boardActivity) {
        this.activity = boardActivity;
    }

    public final BoardActivity activity;

    @Override
    public void onClick(View view) {
        new AlertDialog.Builder(this.activity)
            .setIcon(R.drawable.ic_launcher)
            .setTitle(R.string.custom_change_board_position)
            .setMessage(R.string.click_move_setup_board)
            .setPositiveButton(R.string.close, null)
            .show();
    }
}
