package board;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.MyEditText;

/**
 * Back on the cell text editor: MyEditText uses boardActivity to commit and close the editor.
 */
public class TextBackPressListener implements MyEditText.OnBackPressListener {
    public final BoardActivity boardActivity;

    /**
     * Holds only the activity; the listener keeps no state of its own.
     */
    public TextBackPressListener(BoardActivity boardActivity) {
        this.boardActivity = boardActivity;
    }
}
