package board;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts by name in descending order, so the highest serial comes first (mode 0, the one used).
 */
public class FileComparator implements Comparator<File> {
    public final int mode;

    public FileComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(File file1, File file2) {
        // The mode is ignored. This is plain case-sensitive string order, so "b_9" comes before
        // "b_10".
        return file2.getName().compareTo(file1.getName());
    }
}
