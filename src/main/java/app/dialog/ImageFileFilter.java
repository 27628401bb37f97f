/*
 * Accepts only regular files when a folder is listed, so subfolders never reach the image loader.
 */
package app.dialog;

import java.io.File;
import java.io.FileFilter;

public class ImageFileFilter implements FileFilter
{
    public ImageFileFilter(final LoadImagesTask task)
    {
    }

    @Override
    public boolean accept(final File pathname)
    {
        return pathname.isFile();
    }
}
