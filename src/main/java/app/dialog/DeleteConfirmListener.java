/*
 * Deletes the board rows ticked in a confirmation dialog from the BoardSetActivity's layout grid.
 * Checked flags map by index to row numbers in items, and every cell in those rows is gathered.
 * The removal is refused as a whole if it would empty the grid or take a cell holding startMark or
 * endMark. After a removal the view compacts its layout.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeSet;

import app.util.ErrorReporter;
import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final boolean[] checked;
    public final ArrayList items;
    public final BoardSetActivity activity;
    public DeleteConfirmListener(BoardSetActivity activity_, boolean[] check, ArrayList list) {
        activity = activity_; checked = check; items = list;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // items must hold Integer row numbers at the same indexes as checked. The set makes
        // duplicate row numbers harmless.
        TreeSet<Integer> list = new TreeSet<>();
        for(int i=checked.length-1;i>-1;i--) {
            if(checked[i])
                list.add((Integer)items.get(i));
        }
        TableView boardView = activity.boardView;
        LinkedList<Util.LayoutCell> removed = new LinkedList<>();
        for(Util.LayoutCell cell : boardView.grid.cells) {
            if(list.contains(cell.row))
                removed.add(cell);
        }
        // Every refusal returns before removeAll, so the grid is never left partly changed.
        if(boardView.grid.cells.size() == removed.size()) {
            ErrorReporter.show(boardView, R.string.cannot_delete_all_cells, Toast.LENGTH_LONG);
            return;
        }
        // the folder name and file name cells must stay
        for(Util.LayoutCell cell : removed) {
            // The comparison is by reference, so only the exact objects held as marks block the
            // deletion.
            if(boardView.startMark == cell.value) {
                ErrorReporter.show(boardView, R.string.cannot_delete_folder_cell, Toast.LENGTH_LONG);
                return;
            }
            if(boardView.endMark == cell.value) {
                ErrorReporter.show(boardView, R.string.cannot_delete_file_cell, Toast.LENGTH_LONG);
                return;
            }
        }
        boardView.grid.cells.removeAll(removed);
        boardView.compactLayout();
    }
}
