/*
 * List adapter over a list of ImageItem entries that builds each row in code as a thumbnail
 * followed by a label, reusing recycled rows. It keeps one selected position, which is set from
 * outside by writing selectedIndex, and paints that row light gray; getSelected returns the
 * matching entry or null.
 */
package board;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of thumbnail and label for the image folder; the selected row is highlighted.
 */
public class ImageListAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<ImageItem> items;
    /**
     * -1 means nothing is selected; getSelected also returns null for any index past the end of
     * the list.
     */
    public int selectedIndex = -1;

    public ImageListAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    public ImageItem getSelected() {
        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return null;
        }
        return items.get(selectedIndex);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they change if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to be one built below, with the image at child 0 and the text
        // at child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            // 4 dp converted to pixels for this screen; it is used as padding on every side, and
            // the label gets twice that on its left.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView image = new ImageView(context);
            row.addView(image, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView text = new TextView(context);
            text.setPadding(pad * 2, 0, 0, 0);
            row.addView(text, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        ImageItem item = items.get(position);
        ((ImageView) row.getChildAt(0)).setImageBitmap(item.bitmap);
        ((TextView) row.getChildAt(1)).setText(item.label);
        // 선택된 항목을 강조
        row.setBackgroundColor(position == selectedIndex ? Color.LTGRAY : Color.TRANSPARENT);
        return row;
    }
}
