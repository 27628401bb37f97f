/*
 * Handles taps on the gallery grid. In select mode a tap toggles the image's state between 0 and 1
 * and adjusts the activity's selected count. Otherwise it moves a single selection to the tapped
 * image, shows that image in the large preview and stores its path. The state lives in the
 * activity's image list and grid adapter, reached through the load task that set this listener.
 */
package app.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import kr.belvarex.dsanapps.GalleryActivity;

public class GalleryItemClickListener implements AdapterView.OnItemClickListener
{
    public final LoadImagesTask loader;

    public GalleryItemClickListener(final LoadImagesTask loader)
    {
        this.loader = loader;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
    {
        final GalleryActivity.GalleryGridAdapter gridAdapter = loader.activity.gridAdapter;

        if (gridAdapter.selectMode)
        {
            // 사용자가 선택한 이미지 정보를 얻는다.
            final GalleryActivity.GalleryImage image = loader.activity.images.get(position);

            // 이미지 선택 표시 설정
            switch (image.state)
            {
                // State 0 becomes 1 and selectedCount rises by one; tapping again returns the
                // image to 0 and lowers the count.
                case 0:
                    image.state = 1;
                    ++loader.activity.selectedCount;
                    break;

                case 1:
                    image.state = 0;
                    --loader.activity.selectedCount;//선택 개수 감소
                    break;
            }
        }
        else
        {
            // 이전 항목의 선택 표시 변경
            if (gridAdapter.selectedIndex != -1 && gridAdapter.selectedIndex < loader.activity.images.size())
            {
                loader.activity.images.get(gridAdapter.selectedIndex).state = 0;
                --loader.activity.selectedCount;
            }

            if (position < loader.activity.images.size())
            {
                // 이미지 선택 표시 변경
                loader.activity.images.get(position).state = 1;

                // 항목 인덱스 저장
                gridAdapter.selectedIndex = position;
                ++loader.activity.selectedCount;
            }
        }

        // 그리드뷰 수정
        loader.activity.gridAdapter.notifyDataSetChanged();

        // 다중 선택 모드가 아니면, 사용자가 선택한 이미지를 미리보기에서 보여줌
        if (!loader.activity.gridAdapter.selectMode)
        {
            // The preview path is built from the work folder, the album folder and the title plus
            // ".jpg". This matches the load task, which keeps only .jpg files and stores the name
            // without its extension as the title.
            final GalleryActivity.GalleryImage image = loader.activity.images.get(position);

            // The preview's current width is passed as the target size for the loaded image.
            int img_size = loader.activity.coverView.getWidth();
    		//이미지 확대 보기	
    		try {
    			String path = String.format("%s/%s/%s.jpg", loader.activity.workDir, loader.activity.folderName, image.title);
                loader.activity.loadThumbnail(loader.activity.coverView, img_size, path);
                loader.activity.currentImagePath = path;
    			loader.activity.refreshNoteButtons();
    		}
    		catch(Exception e) {
    			Toast.makeText(loader.activity, e.getMessage(), Toast.LENGTH_LONG).show();
    		}
        }
    }
}
