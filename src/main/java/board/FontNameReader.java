package board;

import java.io.File;
import java.io.IOException;

import app.dialog.FontFileReader;
import app.dialog.FontNameParser;
import app.dialog.FontNameTable;

/**
 * Reads the family name of a TrueType font from its name table, as Util.loadFonts does.
 */
public class FontNameReader {
    // 1042 (0x0412): Windows language ID for Korean
    public final FontNameParser parser = new FontNameParser(1042);

    /**
     * Returns null when the file has no name table. The reader is closed even when parsing throws.
     */
    public String read(File file) throws IOException {
        // "r" opens the file read-only.
        FontFileReader reader = new FontFileReader(file, "r");
        try {
            FontNameTable nameTable = parser.readNameTable(reader);
            return nameTable == null ? null : nameTable.familyName;
        } finally {
            reader.close();
        }
    }
}
