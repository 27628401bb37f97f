/*
 * Holds the result of name-table parsing: the table's file offset, the records gathered while
 * parsing and the chosen family name.
 */
package app.dialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FontNameTable {
    public FontNameTable(int languageId) {
        this.records = new ArrayList<>();
        this.familyName = null;

        this.comparator = new Comparator<NameRecord>() {
            @Override
            public int compare(NameRecord first, NameRecord second) {
                // Ids are unsigned 16-bit values, so subtraction cannot overflow; ties on language
                // are ordered by name id.
                int language = first.languageId - second.languageId;
                int name = first.nameId - second.nameId;

                return language == 0 ? name : language;
            }
        };

        this.languageId = languageId;
    }

    public int languageId;
    public List<NameRecord> records;
    public long offset;
    public String familyName;

    public Comparator<NameRecord> comparator;
}
