/*
 * Finds the name table in a TrueType/OpenType file's table directory, keeps its family and
 * full-name records, decodes their strings and picks one as the family name for the requested
 * language. readNameTable moves the reader's shared file pointer with seeks.
 */
package app.dialog;

import java.io.IOException;
import java.util.Collections;

public class FontNameParser {
    public FontNameParser(int languageId) {
        this.languageId = languageId;
    }

    public int languageId;

    public final FontNameTable readNameTable(FontFileReader reader) throws IOException {
        // Skips the 4-byte version and reads numTables, then skips the three 2-byte search fields
        // to reach the first 16-byte directory record.
        reader.skip(4);

        int numTables = reader.readUInt16();

        reader.skip(6);

        FontNameTable table = null;
        for (int i = 0; i < numTables; ++i) {
            byte[] data = new byte[4];
            reader.file.readFully(data);

            String tag = new String(data, "ISO-8859-1");
            if (tag.equals("name")) {
                table = new FontNameTable(this.languageId);

                // Checksum and length are discarded; only the name table's absolute file offset is
                // kept.
                reader.readUInt32();
                table.offset = reader.readUInt32();
                reader.readUInt32();
            } else {
                table = null;
                reader.skip(12);
            }

            if (table != null) {
                break;
            }
        }

        if (table == null) {
            return null;
        }

        long offset = table.offset;
        reader.file.seek(offset);

        // Skips the format field and, after count, the string offset, which is recomputed below
        // from count instead.
        reader.skip(2);
        int count = reader.readUInt16();
        reader.skip(2);

        for (int i = 0; i < count; ++i) {
            NameRecord record = new NameRecord();

            record.platformId = reader.readUInt16();
            record.encodingId = reader.readUInt16();
            record.languageId = reader.readUInt16();
            record.nameId = reader.readUInt16();
            record.length = reader.readUInt16();
            record.offset = reader.readUInt16();

            // Only name ids 1 and 4, the family and full names, are kept.
            if (record.nameId == 1 || record.nameId == 4) {
                table.records.add(record);
            }
        }

        Collections.sort(table.records, table.comparator);

        for (NameRecord record : table.records) {
            final int HeaderSize = 6;
            final int RecordSize = 12;

            // Strings start after the 6-byte header and the 12-byte records: with count 10, record
            // offset 20 is at offset + 6 + 120 + 20.
            long seekOffset = offset + HeaderSize + (count * RecordSize) + record.offset;
            reader.file.seek(seekOffset);

            String charset = "ISO-8859-1";

            switch (record.platformId) {
                // Java decodes "UTF-16" as big-endian when no byte-order mark is present.
                case 3:
                    charset = "UTF-16";
                    break;
                case 0:
                    charset = "UTF-16";
                    break;
                case 2:
                    switch (record.encodingId) {
                        case 0:
                            charset = "US-ASCII";
                            break;
                        case 1:
                            charset = "UTF-32";
                            break;
                        default:
                            charset = "ISO-8859-1";
                            break;
                    }
            }

            byte[] data = new byte[record.length];
            reader.file.readFully(data);

            // Encoding 5 keeps only the odd bytes and decodes them as MS949
            if(record.encodingId == 5){
                int halfLength = data.length / 2;
                byte[] halfData = new byte[halfLength];

                for(int a=0, s=0; a < data.length; ++a){
                    if(a % 2 == 1){
                        halfData[s] = data[a];
                        ++s;
                    }
                }
                record.string = new String(halfData, "MS949");
            }else{
                record.string = new String(data, charset);
            }
        }

        final int MaxLanguageId = 1033;

        // A languageId between 1 and 1032 enables the bounded language search.
        boolean verifyLanguage = (languageId > 0 && languageId < MaxLanguageId);

        // Records are sorted by language and then by name id, so a later match in the same
        // language overwrites: the full name (4) replaces the family name (1).
        for (NameRecord record : table.records) {
            if (verifyLanguage) {
                // After a name is found, higher languages stop the scan; before that, records up
                // to 1033 are still checked, so languageId 18 with no match falls back to a 1033
                // record.
                if ((table.familyName != null
                        && record.languageId > languageId)
                        || record.languageId > MaxLanguageId) {
                    break;
                }
            } else {
                // With languageId 1042 this branch applies: the scan stops at the first record
                // above 1042, and the last match among languages 0, 1033 and 1042 wins.
                if (record.languageId > languageId) {
                    break;
                }
            }

            if (record.languageId == 0
                    || record.languageId == 1033
                    || record.languageId == languageId) {
                table.familyName = record.string;
            }
        }

        // When nothing matched, the first sorted record, the lowest language id, supplies the
        // name.
        if(table.familyName == null && table.records.size() > 0) {
            table.familyName = table.records.get(0).string;
        }

        table.records.clear();
        table.records = null;

        return table;
    }
}
