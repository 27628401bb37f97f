/*
 * Records each tick of a multi-choice dialog into a boolean array shared with its creator, which
 * later reads the choices from it by item index.
 */
package app.dialog;

import android.content.DialogInterface;

import kr.belvarex.dsanapps.BoardActivity;

public class BoardSelectionListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;
    public BoardSelectionListener(BoardActivity activity, boolean[] check) {
        checked = check;
    }
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
};
