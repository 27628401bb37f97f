/*
 * Deletes the projects whose entries are ticked in a multi-choice dialog from the "project" table
 * of project.db under the app root path. The database helper is opened lazily on first use.
 */
package app.dialog;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import board.DbHelper;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.DsanActivity;

public class DeleteProjectsClickListener implements DialogInterface.OnClickListener {
    public final BoardActivity activity;
    public final ArrayList list;
    public final boolean[] checked;
    public DeleteProjectsClickListener(BoardActivity activity_, ArrayList p, boolean[] c) {
        activity = activity_; list = p; checked = c;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        LinkedList<String> selectedList = new LinkedList<>();
        // checked and list are parallel: index i of checked decides whether the name at index i is
        // deleted.
        for(int i=0;i<list.size();i++) {
            if(checked[i])
                selectedList.add((String)list.get(i));
        }
        // The helper is created once and kept on the activity, so later calls reuse it.
        if(activity.projectDbHelper == null)
            activity.projectDbHelper = new DbHelper(activity, String.format("%s/project.db", DsanActivity.getRootPath()), 0);
        try {
            SQLiteDatabase db = activity.projectDbHelper.getWritableDatabase();
            for(String name : selectedList) {
                // The name is bound as a parameter, so quotes in it need no escaping. Each delete
                // runs on its own, so rows deleted before an exception stay deleted.
                db.delete("project","name=?", new String[] {name});
            }
            db.close();
        } catch(SQLiteException e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
