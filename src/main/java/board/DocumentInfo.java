package board;

/**
 * One child of a storage-tree folder: its document id and display name.
 */
public class DocumentInfo {
    public String documentId;
    public String name;

    /**
     * Neither value is checked, and both are stored as given.
     */
    public DocumentInfo(String documentId, String name) {
        this.documentId = documentId;
        this.name = name;
    }
}
