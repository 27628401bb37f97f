/*
 * Redraws the board when a dialog button is pressed, by asking the BoardActivity's tableView to
 * lay itself out again; nothing else changes.
 */
package app.dialog;

import android.content.DialogInterface;

import kr.belvarex.dsanapps.BoardActivity;

public class BoardReloadClickListener implements DialogInterface.OnClickListener {
    public final BoardActivity board;
    public BoardReloadClickListener(BoardActivity board) { this.board = board; }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        board.tableView.requestLayout();
    }
}
