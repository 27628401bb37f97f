/*
 * Click handler for the image dialog's apply button. It takes the selected entry from the list's
 * ImageListAdapter and the board's selected cell, turns the cell into an image value (type 2)
 * holding the entry's file name and size, drops that cell's cached bitmap so it is drawn again,
 * and closes the dialog.
 */
package board;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.Util;

/**
 * Puts the selected image and its size ("WIDTHxHEIGHT" in text sizes) into the edited cell and
 * closes the image dialog.
 */
public class ImageApplyClickListener implements View.OnClickListener {
    public final BoardActivity activity;
    public final ListView listView;
    public final EditText widthText;
    public final EditText heightText;

    public ImageApplyClickListener(BoardActivity activity, ListView listView, EditText widthText, EditText heightText) {
        this.activity = activity;
        this.listView = listView;
        this.widthText = widthText;
        this.heightText = heightText;
    }

    @Override
    public void onClick(View v) {
        // The list must be backed by an ImageListAdapter, or this cast fails.
        ImageListAdapter adapter = (ImageListAdapter) listView.getAdapter();
        ImageItem item = adapter.getSelected();
        Util.LayoutCell cell = activity.tableView.selected;
        // With no selected image or no selected cell nothing is changed, but the dialog still
        // closes.
        if (item != null && cell != null) {
            Util.CellValue value = cell.value;
            value.text = item.name;
            value.type = 2;
            // The two fields are joined as typed with no checks: width 4 and height 2 give "4x2".
            value.args = new String[]{ widthText.getText().toString() + "x" + heightText.getText().toString() };
            // 캐시된 이미지를 지우고 다시 그림
            Util.clearImage(activity.tableView.bitmapCache, value);
            activity.tableView.requestLayout();
        }
        activity.closeImageDialog();
    }
}
