package storage;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import board.DocumentInfo;
import util.Utils;

/**
 * A document of a storage tree granted through the Storage Access Framework, addressed by its
 * document Uri under that tree.
 */
public class DocFile {
    public Context context;
    public Uri uri;

    public DocFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static DocFile fromUri(Context context, Uri uri) {
        return new DocFile(context, uri);
    }

    public boolean isDirectory() {
        // A failed query gives null, and null never equals MIME_TYPE_DIR, so an unreadable
        // document counts as a file.
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(
                Utils.queryString(context, uri, DocumentsContract.Document.COLUMN_MIME_TYPE));
    }

    public DocFile[] listFiles() {
        ArrayList<DocFile> result = new ArrayList<DocFile>();
        // Utils.listFiles keys by display name, so children that share a name appear only once.
        for (DocumentInfo info : Utils.listFiles(context, this).values()) {
            // Child Uris are built under this document's tree Uri.
            result.add(new DocFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, info.documentId)));
        }
        return result.toArray(new DocFile[result.size()]);
    }

    // The provider may change the name to keep it unique in the folder. Null when it fails.
    public DocFile createFile(String mimeType, String displayName) {
        try {
            Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            return created == null ? null : new DocFile(context, created);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public boolean delete() {
        try {
            // A missing document also gives false.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (FileNotFoundException e) {
            return false;
        }
    }
}
