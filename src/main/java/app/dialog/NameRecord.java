/*
 * One name-table entry as read by FontNameParser, with its decoded string filled in later; offset
 * is relative to the table's string area.
 */
package app.dialog;

public class NameRecord {
    public int platformId;
    public int encodingId;
    public int languageId;
    public int nameId;
    public int length;
    public int offset;
    public String string;

    @Override
    public String toString() {
        return "platform=" + platformId
            + " " + "pEncoding=" + encodingId
            + " " + "language=" + languageId
            + " " + "name=" + nameId
            + " " + "string=" + string;
    }
}
