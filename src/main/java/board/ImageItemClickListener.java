/*
 * Stores the clicked row's position as the adapter's selection and notifies it, so getView paints
 * the highlight on the new row and clears it from the old one.
 */
package board;

import android.view.View;
import android.widget.AdapterView;

/**
 * Selects the clicked image.
 */
public class ImageItemClickListener implements AdapterView.OnItemClickListener {
    public final ImageListAdapter adapter;

    public ImageItemClickListener(ImageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();
    }
}
