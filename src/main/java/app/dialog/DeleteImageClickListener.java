/*
 * Deletes the image selected in the board screen's image dialog from a fixed folder under external
 * storage, then refreshes the list. Each step stops quietly when there is no dialog, no adapter or
 * no selection.
 */
package app.dialog;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import board.ImageItem;
import board.ImageListAdapter;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;

public class DeleteImageClickListener implements View.OnClickListener
{
    public final BoardActivity activity;

    public DeleteImageClickListener(final BoardActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v)
    {
        if (activity.imageDialog != null)
        {
            final ListView fileList = activity.imageDialog.findViewById(R.id.imageList);
            final ImageListAdapter adapter = (ImageListAdapter) fileList.getAdapter();
            if (adapter != null)
            {
                final ImageItem selectedItem = adapter.getSelected();
                if (selectedItem != null)
                {
                    // 해당 파일을 삭제하고,
                    final File image_file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DONGSAN/IMAGE", selectedItem.name);
                    if (image_file.isFile())
                    {
                        // A failed delete leaves the list unchanged and shows nothing.
                        if (image_file.delete())
                        {
                            // 삭제에 성공하면, 리스트에서 해당 아이템을 제거한다.
                            activity.refreshImageList();
                        }
                    }
                    else
                    {
                        // This message appears when the name does not match a regular file,
                        // including when it names a folder.
                        activity.showResToast(R.string.no_files_found);
                    }
                }
            }
        }
    }
}
