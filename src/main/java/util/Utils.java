package util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import board.DocumentInfo;
import kr.belvarex.dsanapps.Util;
import storage.DocFile;

/**
 * Storage mode, permission requests and the storage-tree (Storage Access Framework) helpers of
 * the board screen. Everything else the board uses is in Util and FontManager.
 */
public class Utils {
    // Scoped storage unless the app still runs under legacy external storage.
    public static boolean isScopedStorage() {
        // isExternalStorageLegacy exists only from Q; the && skips the call on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    // Requests the permissions not yet granted. True when a request was sent; the answer comes
    // to the activity's onRequestPermissionsResult.
    public static boolean checkPermissions(Activity activity, List<String> permissions, int requestCode) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With every permission granted nothing is asked, and false is returned; an empty list
        // gives false too.
        if (missing.isEmpty()) {
            return false;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        return true;
    }

    // The file root/folder/fileName, or null.
    public static DocFile findImageFile(Context context, DocFile root, String folder, String fileName) {
        DocFile dir = findFile(context, root, folder);
        if (dir == null) {
            return null;
        }
        return findFile(context, dir, fileName);
    }

    // The child of folder with this display name, or null.
    public static DocFile findFile(Context context, DocFile folder, String name) {
        // The name is looked up in a map, so with duplicate names the last child the provider
        // listed wins.
        DocumentInfo info = listFiles(context, folder).get(name);
        if (info == null) {
            return null;
        }
        return DocFile.fromUri(context, DocumentsContract.buildDocumentUriUsingTree(folder.uri, info.documentId));
    }

    // The child folder with this name, created when missing; null when it cannot be created.
    public static DocFile getOrCreateFolder(Context context, DocFile parent, String name) {
        // Any child with this name is returned, whatever its type.
        DocFile folder = findFile(context, parent, name);
        if (folder == null) {
            // Null when the provider cannot create it, as createFile returns.
            folder = parent.createFile(DocumentsContract.Document.MIME_TYPE_DIR, name);
        }
        return folder;
    }

    // Children of folder by display name.
    public static HashMap<String, DocumentInfo> listFiles(Context context, DocFile folder) {
        HashMap<String, DocumentInfo> result = new HashMap<String, DocumentInfo>();
        // Lists the children of folder's own document id, within the tree of folder.uri.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folder.uri,
                DocumentsContract.getDocumentId(folder.uri));
        Cursor c = context.getContentResolver().query(childrenUri, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME }, null, null, null);
        // A null cursor gives an empty map, so callers see no children and get null from findFile.
        if (c != null) {
            while (c.moveToNext()) {
                // Column 0 is the document id and column 1 the display name, in projection order.
                result.put(c.getString(1), new DocumentInfo(c.getString(0), c.getString(1)));
            }
            c.close();
        }
        return result;
    }

    // One column of the row at uri, or null.
    public static String queryString(Context context, Uri uri, String column) {
        Cursor c = context.getContentResolver().query(uri, new String[]{ column }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            // Only the first row is read; with no rows the result is null.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    // Util.updateExif for a document Uri: the tags are written into the JPEG in place.
    public static void writeExif(Context context, Uri uri, Map<String, String> attrs) throws IOException {
        // "rw" because ExifInterface rewrites the file through this same descriptor.
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "rw");
        try {
            ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
            for (Map.Entry<String, String> attr : attrs.entrySet()) {
                exif.setAttribute(attr.getKey(), attr.getValue());
            }
            // Nothing reaches the file until saveAttributes.
            exif.saveAttributes();
        } finally {
            pfd.close();
        }
    }

    // Util.resizedBitmapFromFile for a content Uri.
    public static Bitmap decodeBitmap(ContentResolver cr, Uri uri, int width, int height) throws FileNotFoundException {
        BitmapFactory.Options option = new BitmapFactory.Options();
        // The first pass fills only the image size into option and allocates no pixels.
        option.inJustDecodeBounds = true;
        InputStream is = cr.openInputStream(uri);
        BitmapFactory.decodeStream(is, null, option);
        closeQuietly(is);

        option.inSampleSize = Util.calculateInSampleSize(option, width, height);
        option.inJustDecodeBounds = false;
        is = cr.openInputStream(uri);
        Bitmap originBM = BitmapFactory.decodeStream(is, null, option);
        closeQuietly(is);
        // A failed decode is reported like a missing Uri.
        if (originBM == null)
            throw new FileNotFoundException();

        return Util.resizedBitmap(originBM, width, height);
    }

    /**
     * Close errors are ignored so the decode result is still returned.
     */
    private static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException ignored) {
            // no code
        }
    }
}
