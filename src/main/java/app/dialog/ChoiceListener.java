/*
 * Stores each tick of a BoardSetActivity multi-choice dialog in the caller's boolean array, at the
 * index of the item clicked.
 */
package app.dialog;

import android.content.DialogInterface;

import kr.belvarex.dsanapps.BoardSetActivity;

public class ChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] checked;
    public ChoiceListener(BoardSetActivity activity, boolean[] check) {
        checked = check;
    }
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        checked[which] = isChecked;
    }
};
