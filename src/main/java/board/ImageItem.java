package board;

import android.graphics.Bitmap;

/**
 * One entry of the image list: the label shown, the file name ("@default" for the built-in image)
 * and its thumbnail.
 */
public class ImageItem {
    /**
     * label is what the list shows, while name is what ImageApplyClickListener writes into the
     * cell.
     */
    public final String label;
    public final String name;
    public final Bitmap bitmap;

    public ImageItem(String label, String name, Bitmap bitmap) {
        this.label = label;
        this.name = name;
        this.bitmap = bitmap;
    }
}
