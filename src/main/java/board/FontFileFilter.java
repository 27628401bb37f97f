/*
 * File filter that passes only regular files whose name ends in .ttf, in any letter case.
 */
package board;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts .ttf files.
 */
public class FontFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase().endsWith(".ttf");
    }
}
