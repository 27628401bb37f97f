/*
 * Holds the board activity for DragListView's BoardHandle callbacks; the class itself declares no
 * handle methods.
 */
package app.dialog;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DragListView;

public class BoardDragListener implements DragListView.BoardHandle {
    public BoardDragListener(BoardActivity boardActivity) {
        this.activity = boardActivity;
    }

    public final BoardActivity activity;
}
