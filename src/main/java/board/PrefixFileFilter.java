package board;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts files whose name starts with the prefix.
 */
public class PrefixFileFilter implements FileFilter {
    public final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        // The match is case-sensitive, and directories with a matching name pass too.
        return file.getName().startsWith(prefix);
    }
}
