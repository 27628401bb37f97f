package board;

import android.view.KeyEvent;
import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;

/**
 * Enter on the number editor commits the value and closes the editor.
 */
public class TextKeyListener implements View.OnKeyListener {
    public final BoardActivity activity;

    public TextKeyListener(BoardActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Other keys return false, so the editor still handles them itself.
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        // Enter's down and up are both consumed, but the commit runs once, on up.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            activity.tableView.notifyCellChanged(true, true);
        }
        return true;
    }
}
