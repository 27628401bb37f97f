package board;

import java.io.File;
import java.util.Comparator;

/**
 * Mode 0 sorts by name in descending order, so the highest serial comes first; other modes sort
 * by name in ascending order.
 */
public class FileComparator implements Comparator<File> {
    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(File file1, File file2) {
        if (mode == 0) {
            return file2.getName().compareTo(file1.getName());
        }
        return file1.getName().compareTo(file2.getName());
    }
}
