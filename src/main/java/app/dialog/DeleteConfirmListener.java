package app.dialog;

import android.content.DialogInterface;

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
    public DeleteConfirmListener(BoardSetActivity start, boolean[] check, ArrayList list) {
        activity = start; checked = check; items = list;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        TreeSet<String> list = new TreeSet<>();
        for(int i=checked.length-1;i>-1;i--) {
            if(checked[i])
                list.add((String)items.get(i));
        }
        BoardView boardView = activity.boardView;
        LinkedList<Util.Cell> removed = new LinkedList<>();
        for(Util.Cell cell : boardView.board.cells) {
            if(list.contains(cell.name))
                removed.add(cell);
        }
        if(boardView.board.cells.size() == removed.size()) {
            ErrorReporter.showToast(boardView, R.string.cannot_delete_all_cells, 1);
            return;
        }
        // the folder name and file name cells must stay
        for(Util.Cell cell : removed) {
            if(boardView.folderCell == cell.value) {
                ErrorReporter.showToast(boardView, R.string.cannot_delete_folder_cell, 1);
                return;
            }
            if(boardView.fileCell == cell.value) {
                ErrorReporter.showToast(boardView, R.string.cannot_delete_file_cell, 1);
                return;
            }
        }
        boardView.board.cells.removeAll(removed);
        boardView.refresh();
    }
}
