/*
 * Dialog button listener keyed by a code fixed at construction: only code 3 does anything, and it
 * dismisses the dialog. The activity argument is accepted but not kept.
 */
package board;

import android.content.DialogInterface;

import kr.belvarex.dsanapps.BoardActivity;

/**
 * Dialog buttons of the board screen; code 3 closes the dialog.
 */
public class DialogClickListener implements DialogInterface.OnClickListener {
    public final int code;

    public DialogClickListener(BoardActivity activity, int code) {
        this.code = code;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (code) {
        case 3:
            dialog.dismiss();
            break;
        default:
            break;
        }
    }
}
