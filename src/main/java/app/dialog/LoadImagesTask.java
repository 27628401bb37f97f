/*
 * Loads one album's .jpg files into the gallery activity's image list and builds the grid for
 * them. onPreExecute runs on the UI thread: it cancels any earlier load, registers this task in
 * the activity's loadTask field, leaves select mode and clears the old list and preview.
 * doInBackground lists and sorts the folder and adds one entry per image. onPostExecute sizes the
 * grid columns and attaches the adapter and click listener. loadTask names the newest task, and a
 * task clears the field only while it still holds itself.
 */
package app.dialog;

import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import kr.belvarex.dsanapps.GalleryActivity;
import kr.belvarex.dsanapps.R;

public class LoadImagesTask extends AsyncTask<Void, File, Void>
{
    public final String albumName;
    public final GalleryActivity activity;

    public LoadImagesTask(final GalleryActivity activity, final String albumName)
    {
        this.activity = activity;
        this.albumName = albumName;
    }

    @Override
    public Void doInBackground(Void... arg0)
    {
        // Reads folderName, which onPreExecute set from albumName before this runs.
        final String dirPath = String.format("%s/%s", activity.workDir, activity.folderName);
        final File dir = new File(dirPath);
        if (dir.isDirectory())
        {
            //폴더 내 모든 파일을 읽는다.
            File[] files = dir.listFiles(new ImageFileFilter(this));
            // listFiles returns null on an I/O error; the album then shows no images.
            if (files == null)
                return null;
            // Files are sorted by the activity's comparator, which sets the grid order.
            Arrays.sort(files, activity.fileComparator);

            for (File f : files)
            {
                if (f.isFile())
                {
                    final String imageFileName = f.getName();
                    final int dotIndex = imageFileName.lastIndexOf('.');
                    // Names without a dot have no extension and are skipped. For "photo.v2.jpg"
                    // the last dot splits the name into title "photo.v2" and extension "jpg".
                    if (dotIndex == -1)
                        continue;
                    final String imageName = imageFileName.substring(0, dotIndex);
                    final String imageExt = imageFileName.substring(dotIndex + 1);
                    //jpg확장자만 추가한다.
                    if (imageExt.compareToIgnoreCase("jpg") == 0)
                    {
                        final GalleryActivity.GalleryImage currentGalleryImage = activity.new GalleryImage();
                        try
                        {
                            // The canonical path is preferred; if resolving it fails, the absolute
                            // path is used.
                            currentGalleryImage.path = f.getCanonicalPath();
                        }
                        catch (IOException ex)
                        {
                            currentGalleryImage.path = f.getAbsolutePath();
                        }
                        currentGalleryImage.title = imageName;
                        currentGalleryImage.state = 0;
                        activity.images.add(currentGalleryImage);
                    }
                }

                // 취소되었으면 중단한다.
                if (isCancelled())
                {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void onCancelled(Void result)
    {
        // The field is cleared only if no newer task has replaced this one; otherwise the newer
        // task would lose its registration.
        if (this == activity.loadTask)
            activity.loadTask = null;
    }

    @Override
    public void onPostExecute(Void result) {
        // 화면 레이아웃 만들기
        GridView gridView = activity.findViewById(R.id.gridView1);

        //그리드뷰의 너비 구하기
        int reqWidth = gridView.getWidth();

        //한 개 열에 보여줄 프리뷰의 개수 구하기
        int column = reqWidth / (activity.photoSize + activity.photoSpacing);
        column = (column == 0 ? 1 : column);

        //preview width, height
        int colWidth = gridView.getWidth() / column - activity.photoSpacing;

        activity.gridAdapter = activity.new GalleryGridAdapter(colWidth);
        activity.gridAdapter.setItemSize(colWidth);

        //개체들과 연결한다.
        gridView.setAdapter(activity.gridAdapter);

        // 그리드뷰 아이템을 터치하는 경우
        gridView.setOnItemClickListener(new GalleryItemClickListener(this));

        if (this == activity.loadTask)
            activity.loadTask = null;
    }

    @Override
    public void onPreExecute()
    {
        // 기존의 로딩 태스크가 진행중이면 취소시킨다.
        if (activity.loadTask != null)
            activity.loadTask.cancel(true);

        // 자신을 로딩 태스크로 지정
        activity.loadTask = this;

        // 만약 선택 모드이면 선택 모드를 푼다.
        if (activity.selectMode)
        {
            activity.selectMode = false;

            activity.selectButton.setText(R.string.select);

            activity.prevViewer.setVisibility(View.VISIBLE);

            activity.selectAllButton.setVisibility(View.GONE);
            activity.deleteButton.setVisibility(View.GONE);
            activity.shareButton.setVisibility(View.GONE);
            activity.backupButton.setVisibility(View.VISIBLE);
        }

        // 이전 앨범의 목록을 지움
        activity.pendingLoads.clear();
        activity.images.clear();

        // 현재 선택된 앨범을 변경시킨다.
        if (albumName.compareTo(activity.originalLabel) == 0)
        {
            activity.folderName = "ORIGINAL";
        }

        else
        {
            activity.folderName = albumName;
        }

        // 미리보기의 이미지 제거
        activity.currentImagePath = null;
        activity.coverView.setImageResource(android.R.drawable.ic_menu_gallery);
    }
}
