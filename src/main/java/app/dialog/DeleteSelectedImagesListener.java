/*
 * Removes each gallery image whose state is 1 from disk and from the MediaStore. gallery.images is
 * rebuilt from the remaining images, and the selection count, current path, cover image and grid
 * are reset.
 */
package app.dialog;

import android.content.DialogInterface;
import android.provider.MediaStore;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;

import kr.belvarex.dsanapps.GalleryActivity;

public class DeleteSelectedImagesListener implements DialogInterface.OnClickListener {
    public final GalleryActivity gallery;
    public DeleteSelectedImagesListener(GalleryActivity gallery) {
        this.gallery = gallery;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ArrayList<GalleryActivity.GalleryImage> list = new ArrayList<>();
        for(GalleryActivity.GalleryImage image : gallery.images) {
            // State-1 images leave the list even when the file is missing or cannot be deleted.
            if (image.state == 1) {
                File file = new File(image.path);
                if(file.exists()) {
                    // The MediaStore row, matched by path in the DATA column, is removed only
                    // after the file itself was deleted.
                    if(file.delete())
                        gallery.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[]{image.path});
                }
            } else
                list.add(image);
        }
        gallery.images = list;
        // With every selected image gone, the count and current path are reset and the cover falls
        // back to the default gallery icon.
        gallery.selectedCount = 0;
        gallery.currentImagePath = null;
        gallery.coverView.setImageResource(android.R.drawable.ic_menu_gallery);
        BaseAdapter adapter = gallery.gridAdapter;
        if(adapter != null)
            adapter.notifyDataSetChanged();
        gallery.refreshNoteButtons();
    }
}
