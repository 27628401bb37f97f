/*
 * Shows the string array from the "data" extra in a DragSortListView. Tapping an item returns it
 * under "data" with RESULT_OK. Dragging reorders the list only while the static board_handle is
 * null. Removing a row, when board_handle is set, first deletes the matching text row from the
 * owning BoardActivity's database and drops it from its historyTexts.
 */
package kr.belvarex.dsanapps;

import android.app.ListActivity;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import app.dialog.BoardDragListener;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;

public class DragListView extends ListActivity
{
	public String[] data_items;
	public ArrayList<String> data_list;
	public static BoardHandle board_handle;
	public interface BoardHandle {
	}

	@Override
	public void finish()
	{
		super.finish();
	}

	public ArrayAdapter<String> adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_listview);
		DragSortListView dslv = (DragSortListView) getListView();
		dslv.setDropListener(dropListener);
		dslv.setRemoveListener(removeListener);
		data_items = getIntent().getExtras().getStringArray("data");

		// The array is copied into an ArrayList because the list from Arrays.asList has a fixed
		// size, and the adapter's remove and insert need to change it.
		data_list = new ArrayList<String>(Arrays.asList(data_items));

		adapter = new ArrayAdapter<String>(this,R.layout.list_item_handle_right,R.id.text,data_list);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l,View v,int position,long id)
	{
		super.onListItemClick(l,v,position,id);
		Intent intent = new Intent();
		intent.putExtra("data",adapter.getItem(position));
		setResult(RESULT_OK, intent);
		// super.finish is called after setResult, so the chosen item is the result.
		super.finish();
	}

	public DragSortListView.DropListener dropListener =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					if (from != to) {
						// with a board handle set, the list order is left unchanged
						if (board_handle!=null) {
							return;
						}
						// A drag from 0 to 2 removes the item and then inserts it at position 2.
						String item = adapter.getItem(from);

						adapter.notifyDataSetChanged();
						adapter.remove(item);
						adapter.insert(item, to);
					}
			}
			};
	
	public DragSortListView.RemoveListener removeListener =
			new DragSortListView.RemoveListener() {
		        @Override
		        public void remove(int which) {

					if (board_handle!=null) {
						// board_handle is cast to BoardDragListener to reach the activity.
						// historyTexts shares its positions with this list.
						BoardActivity activity = ((BoardDragListener)board_handle).activity;
						String text2 = activity.historyTexts.get(which);
						String text1 = activity.historyTitle;
						boolean deleted = false;
						if (activity.textDbHelper != null) {
							SQLiteDatabase db = activity.textDbHelper.getWritableDatabase();
							try {
								// Deletes rows whose text1 is the history title and whose text2 is
								// the removed item. Values are bound as parameters.
								db.execSQL("delete from text where text1=? and text2=?", new Object[]{text1, text2});
							} catch (SQLException e) {
								Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
							}
							db.close();
							// Set once the database was opened, whether or not the statement
							// succeeded.
							deleted = true;
						}
						// the row stays in the list when there is no database
						if (!deleted) {
							return;
						}
						// Removed in step with the adapter, so historyTexts and list positions
						// stay aligned.
						activity.historyTexts.remove(which);
					}
				    adapter.remove(adapter.getItem(which));
		        }	
			};
}
