/*
 * Static helpers for the app, grouped around four jobs. First, copying and scanning jpg, txt and
 * 3gp files on worker threads that report progress through Handler messages. Second, HTTP and UDP
 * requests run on threads or AsyncTasks that hand results to callbacks. Third, INI-style text
 * parsing plus bitmap decoding, scaling and rotation. Fourth, a small spreadsheet model:
 * createTable builds a Sheet, loadCells evaluates formula cells and sizes the grid into a
 * TableLayout, and loadTable turns a layout back into a Sheet. CopyImageFiles writes a files.inf
 * record into each destination directory it fills, and LoadFilesInf reads it back on the next copy
 * to skip unchanged files.
 */
package kr.belvarex.dsanapps;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import app.dialog.FontFileReader;
import app.dialog.FontNameParser;
import app.dialog.FontNameTable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;

public class Util {
  /**
   * Codes for the LoadImageFiles handler. PRG carries the file index in arg1, the file count in
   * arg2 and a relative path in obj. END is sent once, after the scan thread returns, including
   * after a cancel.
   */
  public static final int LOAD_IMAGEFILES_PRG = 1;
  public static final int LOAD_IMAGEFILES_END = 2;

  /**
   * Codes for the CopyImageFiles handler. PROGRESS uses the same arg1/arg2/obj layout as
   * LOAD_IMAGEFILES_PRG, ERROR carries the exception message in obj, and END follows whichever of
   * ERROR, CANCELED or COMPLETE was sent.
   */
  public static final int COPYFILES_ERROR = 1;
  public static final int COPYFILES_CANCELED = 2;
  public static final int COPYFILES_COMPLETE = 3;
  public static final int COPYFILES_PROGRESS = 4;
  public static final int COPYFILES_END = 5;

  /**
   * Codes posted from the download threads to their Handler. UPDATE_TITLE is used only by
   * DownloadFilesFromHTTP, with arg1 as the one-based file number and arg2 as the file count.
   */
  public static final int DOWNLOAD_SUCCESS = 1;
  public static final int DOWNLOAD_ERROR = 2;
  public static final int DOWNLOAD_CANCELED = 3;
  public static final int DOWNLOAD_PROGRESS = 4;
  public static final int DOWNLOAD_UPDATE_TITLE = 5;
  public static final int DOWNLOAD_END = 6;

  /**
   * Preference key holding the language code that updateBaseContextLocale applies; when it is
   * absent the device language decides.
   */
  public static final String STR_LANGUAGE = "language";

  /**
   * One scanned file. crc stays 0 until LoadImageFiles fills it from getCRC32, and it is also 0
   * when the file could not be read.
   */
  public static class FileEntry {
    public String name;
    public long size;
    public long lastModified;
    public long crc;
  }

  /**
   * One section produced by LoadINI; several IniSection objects may share a name, and getSection
   * returns the first of them.
   */
  public static class IniSection {
    public String name;
    public Map<String, String> values;
  }

  /**
   * A camera picture size paired with a preview size whose aspect ratio differs by less than 0.05,
   * built by loadCameraResolution.
   */
  public static class CameraResolution {
    public Camera.Size pictureSize;
    public Camera.Size previewSize;
  }

  public static class FunctionCall {
  }

  /**
   * operator is the sign written before value: "" for a leading operand, or one of "+", "-", "x",
   * "/". calc reads it to decide how the value folds into the token before it.
   */
  public static class FormulaToken {
    public String operator;
    public double value;
  }

  /**
   * cells is keyed by zero-based row * columnCount + column. In a two-column sheet, cell B3 (row
   * 2, column 1) is key 5. A TreeMap keeps the cells in row-major order.
   */
  public static class Sheet {
    public int rowCount;
    public int columnCount;
    public TreeMap<Integer, CellValue> cells;
  }

  /**
   * type codes as used by toValue and loadCells: 0 none, 1 date, 2 image, 3 text, 4 formula, 5
   * number. args holds the "//"-separated extras after the type. No equals or hashCode is
   * declared, so the image cache and the circular set match cells by identity.
   */
  public static class CellValue {
    public String text;
    public int type;
    public String[] args;
    public int rowSpan;
    public int columnSpan;
    public int style;
  }

  /**
   * A cell placed on the grid. minWidth and minHeight keep the size measured from the content. x,
   * y, width and height hold the final pixel rectangle once loadCells finishes.
   */
  public static class LayoutCell {
    public CellValue value;
    public int row;
    public int column;
    public int rowSpan;
    public int columnSpan;

    public float x;
    public float y;
    public float width;
    public float height;

    public float minWidth;
    public float minHeight;

    /**
     * Column letter followed by the one-based row: column 0 in row 2 gives "A3", and any column
     * from 26 up gives "_3" through toAlpha.
     */
    public String address() {
      return toAlpha(column) + (1 + row);
    }
  }

  /**
   * columnWidths[i] and rowHeights[i] are cumulative edges, not sizes. columnWidths[i] is the
   * right edge of column i measured from the left of the table, so column i spans
   * columnWidths[i-1] to columnWidths[i].
   */
  public static class TableLayout {
    public int rowCount;
    public int columnCount;
    public float[] columnWidths;
    public float[] rowHeights;
    public List<LayoutCell> cells;
  }

  /**
   * A mutable box shared between threads or recursive calls. A Holder<Boolean> cancel flag is read
   * and written while synchronized on the holder, and calcSegment uses a Holder<Integer> as the
   * parse cursor.
   */
  public static class Holder<T> {
    public T value;

    public Holder(T value) {
      this.value = value;
    }
  }

  /**
   * The dialog of the download currently shown. The handler sets it back to null on END, and each
   * download call replaces it.
   */
  public static ProgressDialog mProgress;
  /**
   * Cancel flag set by the dialog's "no" button. The download threads poll it while synchronized
   * on mProgress.
   */
  public static boolean mCanceled;

  /**
   * Runs the recursive copy on a new thread. The handler gets COMPLETE, CANCELED or ERROR, and
   * then END in every case.
   */
  public static void CopyImageFiles(final File src, final File dest,
      final Holder<Boolean> canceled,
      final Handler handler) {
    new Thread() {
      public void run() {
        try {
          // The root is passed an empty relative directory, so progress paths for nested entries
          // begin with the separator, for example "/sub/a.jpg".
          if (CopyImageFiles(src, dest, handler, canceled, ""))
            handler.obtainMessage(COPYFILES_COMPLETE).sendToTarget();
          else
            handler.obtainMessage(COPYFILES_CANCELED).sendToTarget();
        } catch (IOException e) {
          handler.obtainMessage(COPYFILES_ERROR, e.getMessage()).sendToTarget();
        }
        handler.obtainMessage(COPYFILES_END).sendToTarget();
      }
    }.start();
  }

  public interface DownloadCallback {
    void onSuccess(byte[] buf);

    void onError(String error);

    void onCancel();
  }

  /**
   * Downloads one URL into memory on a worker thread while a horizontal ProgressDialog is shown.
   * The callback runs through a Handler bound to the calling thread's Looper, so the call has to
   * come from a Looper thread such as the main thread.
   */
  public static void DownloadFileFromHTTP(final Context context,
      final DownloadCallback callback,
      final String url,
      final String message) {
    mCanceled = false;
    mProgress = new ProgressDialog(context);
    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgress.setTitle(R.string.downloading);
    mProgress.setMessage(message);
    // Back and outside taps cannot close the dialog; the only way to stop the download is the
    // button below, which only raises the flag that the worker checks.
    mProgress.setCancelable(false);
    mProgress.setProgress(0);
    mProgress.setButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        // The lock is the dialog object itself, matching the block the worker thread enters before
        // reading mCanceled.
        synchronized (mProgress) {
          mCanceled = true;
        }
      }
    });
    mProgress.show();

    // A Handler with no Looper argument binds to the thread that creates it, so the dialog updates
    // and the callbacks here run on the caller's thread and not on the worker.
    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case DOWNLOAD_SUCCESS:
            callback.onSuccess((byte[]) msg.obj);
            break;
          case DOWNLOAD_ERROR:
            callback.onError((String) msg.obj);
            break;
          case DOWNLOAD_CANCELED:
            callback.onCancel();
            break;
          case DOWNLOAD_PROGRESS:
            mProgress.setProgress((Integer) msg.obj);
            break;
          case DOWNLOAD_END:
            mProgress.dismiss();
            mProgress = null;
            break;
        }
      }
    };

    new Thread() {
      public void run() {
        try {
          URL u = new URL(url);
          URLConnection connection = u.openConnection();
          // The announced size, used only as the divisor for the progress percentage; the loop
          // below reads until end of stream whatever this reports.
          int length = connection.getContentLength();
          InputStream stream = connection.getInputStream();
          BufferedInputStream in = new BufferedInputStream(stream);
          ByteArrayOutputStream out = new ByteArrayOutputStream(512);
          // The stream is read in 512-byte chunks, so the cancel check further down runs at least
          // once per 512 bytes received.
          byte[] buf = new byte[512];

          long lastProgressTime = SystemClock.uptimeMillis();
          for (int n; (n = in.read(buf)) > -1; ) {
            out.write(buf, 0, n);

            // Progress is sent at most once per 100 ms. Percent is bytes so far * 100 / content
            // length.
            if ((SystemClock.uptimeMillis() - lastProgressTime) > 100) {
              lastProgressTime = SystemClock.uptimeMillis();
              // Integer math: after 51,200 of 204,800 bytes this gives 5,120,000 / 204,800 = 25.
              int percent = out.size() * 100 / length;
              handler.obtainMessage(DOWNLOAD_PROGRESS, percent).sendToTarget();
            }

            // The flag is read after every chunk. A cancel posts CANCELED and returns at once, and
            // the bytes read so far are discarded.
            synchronized (mProgress) {
              if (mCanceled) {
                handler.obtainMessage(DOWNLOAD_CANCELED).sendToTarget();
                return;
              }
            }
          }

          handler.obtainMessage(DOWNLOAD_SUCCESS, out.toByteArray()).sendToTarget();
        } catch (Exception e) {
          handler.obtainMessage(DOWNLOAD_ERROR, e.getMessage()).sendToTarget();
        }
        // END is sent after success or error and dismisses the dialog. On cancel, the
        // return skips it.
        handler.obtainMessage(DOWNLOAD_END).sendToTarget();
      }
    }.start();
  }

  /**
   * Downloads each URL in order, writing each one into directory under the last path segment of
   * its URL. The callback's onSuccess receives null because the data goes to files. A cancel or
   * error stops the remaining downloads, and files already written stay on disk.
   */
  public static void DownloadFilesFromHTTP(final Context context,
      final DownloadCallback callback,
      final ArrayList<String> urls,
      final String directory) {
    mCanceled = false;

    mProgress = new ProgressDialog(context);
    mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgress.setTitle(R.string.download);
    mProgress.setMessage(context.getString(R.string.ready));
    mProgress.setCancelable(false);
    mProgress.setProgress(0);
    mProgress.setButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        synchronized (mProgress) {
          mCanceled = true;
        }
      }
    });
    mProgress.show();

    final Handler handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case DOWNLOAD_SUCCESS:
            callback.onSuccess(null);
            break;
          case DOWNLOAD_ERROR:
            callback.onError((String) msg.obj);
            break;
          case DOWNLOAD_CANCELED:
            callback.onCancel();
            break;
          case DOWNLOAD_PROGRESS:
            mProgress.setProgress((Integer) msg.obj);
            break;
          case DOWNLOAD_UPDATE_TITLE:
            mProgress.setTitle(
                String.format("%s(%d/%d)",
                    context.getString(R.string.file_download),
                    msg.arg1, msg.arg2));
            mProgress.setMessage((String) msg.obj);
            break;
          case DOWNLOAD_END:
            mProgress.dismiss();
            mProgress = null;
            break;
        }
      }
    };

    new Thread() {
      public void run() {
        try {
          int n = 0;
          int fileCount = urls.size();
          for (String item : urls) {
            URL u = new URL(item);
            URLConnection connection = u.openConnection();
            int length = connection.getContentLength();
            // Posted once per file before its body is read, so the dialog title shows e.g. "(2/5)"
            // after the file-download label and the message shows the URL.
            handler.obtainMessage(DOWNLOAD_UPDATE_TITLE, ++n, fileCount, item).sendToTarget();

            InputStream stream = connection.getInputStream();
            BufferedInputStream in = new BufferedInputStream(stream);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];

            long lastProgressTime = SystemClock.uptimeMillis();
            for (int m; (m = in.read(buf)) > -1; ) {
              out.write(buf, 0, m);

              if ((SystemClock.uptimeMillis() - lastProgressTime) > 100) {
                lastProgressTime = SystemClock.uptimeMillis();
                int percent = out.size() * 100 / length;
                handler.obtainMessage(DOWNLOAD_PROGRESS, percent).sendToTarget();
              }

              synchronized (mProgress) {
                if (mCanceled) {
                  handler.obtainMessage(DOWNLOAD_CANCELED).sendToTarget();
                  return;
                }
              }
            }

            // The file name is the text after the last '/': ".../img/b.jpg" is saved as directory
            // + "/b.jpg", replacing any existing file of that name. A URL without '/' is
            // downloaded but not saved.
            int pos = item.lastIndexOf('/');
            if (pos != -1) {
              FileOutputStream fw = new FileOutputStream(directory + "/" + item.substring(pos + 1));
              fw.write(out.toByteArray());
              fw.close();
            }
          }

          // onSuccess fires only after every URL is processed; as in DownloadFileFromHTTP, the
          // cancel path returns before END is posted.
          handler.obtainMessage(DOWNLOAD_SUCCESS).sendToTarget();
        } catch (Exception e) {
          handler.obtainMessage(DOWNLOAD_ERROR, e.getMessage()).sendToTarget();
        }
        handler.obtainMessage(DOWNLOAD_END).sendToTarget();
      }
    }.start();
  }

  /**
   * Fetches a URL on an AsyncTask; DataCallback is called from onPostExecute with either the bytes
   * or the exception message.
   */
  static public void DownloadURL(String url,
      final DataCallback callback) {
    DownloadUrlTask task = new DownloadUrlTask(url, callback);
    task.execute();
  }

  /**
   * The decoded bytes are turned into text with the platform default charset, the same one
   * ToBase64 encodes with, so the two round-trip.
   */
  public static String FromBase64(String str) {
    return new String(Base64.decode(str, Base64.DEFAULT));
  }

  /**
   * A null section and a missing key both fall back to defaultValue, so callers can pass the
   * result of a failed section lookup directly.
   */
  public static String GetProfileString(Map<String, String> section, String item,
      String defaultValue) {
    if (section == null)
      return defaultValue;

    String value = section.get(item);
    if (value == null)
      return defaultValue;

    return value;
  }

  public static void HttpGet(String url,
      final ResponseCallback callback) {
    HttpGetTask task = new HttpGetTask(url, callback);
    task.execute();
  }

  public static void HttpPost(String url, Map<String, String> params,
      final ResponseCallback callback) {
    HttpPostTask task = new HttpPostTask(url, params, callback);
    task.execute();
  }

  public static void HttpPost(String url, byte[] file,
      String filename, String description,
      final ResponseCallback callback) {
    HttpPostTask task = new HttpPostTask(url, file, filename, description, callback);
    task.execute();
  }

  /**
   * Reads a files.inf written by CopyImageFiles and maps each file name to the second comma field,
   * its recorded last-modified time. For "a.jpg=1024,5000" the map gets a.jpg -> 5000. A missing
   * file gives an empty map, and entries with a single field are skipped.
   */
  public static Map<String, Long> LoadFilesInf(File file) throws IOException {
    Map<String, Long> files = new HashMap<String, Long>();
    if (!file.exists())
      return files;

    FileReader in = new FileReader(file);
    BufferedReader lines = new BufferedReader(in);
    List<String> profile = new LinkedList<String>();
    for (String line; (line = lines.readLine()) != null; )
      profile.add(line);
    in.close();

    // An empty file yields no sections, and without a [files] section the map stays empty, which
    // makes CopyImageFiles copy every file.
    if (!profile.isEmpty()) {
      Map<String, Map<String, String>> sections = LoadProfileSection(
          profile.toArray(new String[profile.size()]));
      if (sections != null) {
        Map<String, String> section = sections.get("files");
        if (section != null && section.size() > 0) {
          for (Map.Entry<String, String> entry : section.entrySet()) {
            // A second field that is not a number makes Long.parseLong throw NumberFormatException
            // out of this method and out of CopyImageFiles.
            String[] fields = entry.getValue().split(",");
            if (fields.length > 1) {
              files.put(entry.getKey(), Long.parseLong(fields[1]));
            }
          }
        }
      }
    }

    return files;
  }

  /**
   * Unlike LoadProfileSection, this keeps sections in file order and allows duplicate names. The
   * header ends at the first ']', and ';' lines are not skipped unless they lack '='. Lines
   * shorter than two characters are dropped.
   */
  public static ArrayList<IniSection> LoadINI(String content) {
    // CRLF is normalized first so a trailing '\r' does not end up in section names or values.
    content = content.replaceAll("\r\n", "\n");
    String[] lines = content.split("\n");
    ArrayList<IniSection> result = new ArrayList<IniSection>();
    IniSection current = null;
    for (String line : lines) {
      // A line of zero or one character can hold neither a header nor key=value text, so it is
      // dropped before any index arithmetic.
      if (line.length() < 2)
        continue;

      if (line.charAt(0) == '[') {
        int pos = line.indexOf(']');
        if (pos == -1)
          continue;
        current = new IniSection();
        current.name = line.substring(1, pos);
        current.values = new HashMap<String, String>();
        result.add(current);
        continue;
      }

      // Key and value are taken verbatim around the first '=', so "a = b" gives key "a " and value
      // " b", and "x=1=2" gives key "x" with value "1=2".
      int pos = line.indexOf('=');
      if (pos == -1)
        continue;
      String key = line.substring(0, pos);
      String value = line.substring(pos + 1);

      // Pairs that appear before the first header have no section to go into and are dropped; a
      // repeated key within a section keeps the last value.
      if (current != null) {
        current.values.put(key, value);
      }
    }

    return result;
  }

  /**
   * Recursively scans dir for jpg, txt and 3gp files and stores each directory's list under its
   * relative path. Subdirectories are scanned while listing, so their progress messages come
   * before those of the parent's files. The cancel flag is checked before the directory, per name,
   * and after each checksum, and a cancel returns without storing the current directory.
   */
  public static void LoadImageFiles(File dir, String relativePath, Map<String, List<FileEntry>> files,
      Holder<Boolean> canceled,
      Handler handler) {
    synchronized (canceled) {
      if (canceled.value) {
        return;
      }
    }
    if (!dir.isDirectory()) {
      return;
    }

    List<FileEntry> entries = new LinkedList<FileEntry>();
    String[] fileNames = dir.list();
    for (int i = 0; i < fileNames.length; i++) {
      synchronized (canceled) {
        if (canceled.value) {
          return;
        }
      }
      String fileName = fileNames[i];
      File file = new File(dir, fileName);
      // Recursing here, before the current directory's files are checksummed, is what makes child
      // results appear in files before the parent's own entry.
      if (file.isDirectory()) {
        LoadImageFiles(file, relativePath + File.separator + fileName,
            files, canceled, handler);
      } else if (file.isFile()) {
        // The extension is what follows the last dot and is compared without case, so "IMG.JPG"
        // and "a.b.txt" match while "README" is skipped.
        int pos = fileName.lastIndexOf(".");
        if (pos != -1) {
          pos += 1;
          String ext = fileName.substring(pos);
          if (ext.compareToIgnoreCase("jpg") == 0 ||
              ext.compareToIgnoreCase("txt") == 0 ||
              ext.compareToIgnoreCase("3gp") == 0) {
            FileEntry entry = new FileEntry();
            entry.name = fileName;
            entry.size = file.length();
            entry.lastModified = file.lastModified();
            entry.crc = 0;
            entries.add(entry);
          }
        }
      }
    }
    if (!entries.isEmpty()) {
      int fileCount = entries.size();
      int fileIndex = 0;
      // A first PRG with index 0 and the directory path announces the count, then one PRG per file
      // follows with its one-based index and path.
      handler.obtainMessage(LOAD_IMAGEFILES_PRG, fileIndex, fileCount, relativePath).sendToTarget();
      for (FileEntry entry : entries) {
        File f = new File(dir, entry.name);
        // getCRC32 stops early on cancel and returns a partial checksum, which the check below
        // keeps from being stored.
        entry.crc = getCRC32(f, canceled);
        synchronized (canceled) {
          if (canceled.value) {
            return;
          }
        }
        handler.obtainMessage(LOAD_IMAGEFILES_PRG, ++fileIndex, fileCount, relativePath + File.separator + entry.name).sendToTarget();
      }

      // A directory with no matching files gets no key at all rather than an empty list.
      files.put(relativePath, entries);
    }
  }

  /**
   * Runs the recursive scan on a new thread and always posts LOAD_IMAGEFILES_END afterwards,
   * whether the scan finished or was canceled.
   */
  public static void LoadImageFiles(final String path,
      final String parentDir,
      final Map<String, List<FileEntry>> files,
      final Holder<Boolean> canceled,
      final Handler handler) {
    new Thread() {
      public void run() {
        LoadImageFiles(new File(path), parentDir, files, canceled, handler);
        handler.obtainMessage(LOAD_IMAGEFILES_END).sendToTarget();
      }
    }.start();
  }

  /**
   * Mirrors src into dest. A directory is recreated, its subdirectories are copied recursively,
   * and its matching files are copied only when they changed since the last copy. A plain file is
   * copied by channel transfer and given the source's modification time. Returns false as soon as
   * a cancel is seen, true otherwise.
   */
  public static boolean CopyImageFiles(File src, File dest, Handler handler,
      Holder<Boolean> canceled, String dir) throws IOException {
    synchronized (canceled) {
      if (canceled.value)
        return false;
    }

    if (src.isDirectory()) {
      if (!dest.exists()) {
        dest.mkdir();
      }
      String list[] = src.list();
      // The previous record must be read before the FileWriter below opens the same file in
      // non-append mode, which truncates it; swapping these lines would make every file look
      // unrecorded.
      File filesInf = new File(dest, "files.inf");
      Map<String, Long> files = LoadFilesInf(filesInf);
      // The record is rewritten from scratch on each run, so names of files that were removed from
      // src drop out of it.
      FileWriter out = new FileWriter(filesInf, false);
      List<String> entries = new LinkedList<String>();
      out.write("[files]\r\n");
      // A ';' line, which LoadProfileSection skips as a comment, so it never becomes a key.
      out.write(";파일명=파일사이즈,변경날짜\r\n");
      for (int i = 0; i < list.length; i++) {
        String name = list[i];
        File source = new File(src, name);
        File target = new File(dest, name);
        if (source.isDirectory()) {
          String path = dir + File.separator + name;
          // Stopping here leaves files.inf holding only the two header lines, because file entries
          // are written in the second loop. The next run therefore finds no record and recopies
          // this directory's files.
          if (!CopyImageFiles(source, target, handler, canceled, path)) {
            out.close();
            return false;
          }
        } else if (source.isFile()) {
          int pos = name.lastIndexOf(".");
          if (pos != -1) {
            pos += 1;
            String ext = name.substring(pos);
            if (ext.compareToIgnoreCase("jpg") == 0 ||
                ext.compareToIgnoreCase("txt") == 0 ||
                ext.compareToIgnoreCase("3gp") == 0) {
              entries.add(name);
            }
          }
        }
      }
      int fileCount = entries.size();
      int fileIndex = 0;
      handler.obtainMessage(COPYFILES_PROGRESS, fileIndex, fileCount, dir).sendToTarget();
      for (String name : entries) {
        String path = dir + File.separator + name;
        File source = new File(src, name);
        File target = new File(dest, name);
        // A file is copied when the target is missing, the sizes differ, there is no record for
        // it, or the recorded time differs from the source's current time. With a recorded 5000, a
        // source time of 5000 and equal sizes, the copy is skipped. lastMod is unboxed in the
        // comparison because the other side is a primitive long.
        Long lastMod = files.get(name);
        boolean bCopy = false;
        if (!target.exists()) {
          bCopy = true;
        } else if (source.length() != target.length()) {
          bCopy = true;
        } else if (lastMod == null) {
          bCopy = true;
        } else if (lastMod != source.lastModified()) {
          bCopy = true;
        }
        if (bCopy) {
          if (!CopyImageFiles(source, target, handler, canceled, path)) {
            out.close();
            return false;
          }
        } else {
          // Skipped files still honor a cancel, so a run over unchanged files can be stopped
          // between entries.
          synchronized (canceled) {
            if (canceled.value) {
              out.close();
              return false;
            }
          }
        }
        // Both copied and skipped files are written as name=size,lastModified, which keeps the
        // record complete for the next comparison.
        out.write(String.format("%s=%d,%d\r\n", name, source.length(), source.lastModified()));
        handler.obtainMessage(COPYFILES_PROGRESS, ++fileIndex, fileCount, path).sendToTarget();
      }
      out.close();
    } else if (src.isFile()) {
      FileInputStream fis = null;
      FileOutputStream fos = null;
      FileChannel ifc = null;
      FileChannel ofc = null;
      try {
        fis = new FileInputStream(src);
        fos = new FileOutputStream(dest);
        ifc = fis.getChannel();
        ofc = fos.getChannel();
        // The whole source length is requested from position 0; dest is opened without append, so
        // an older target is overwritten.
        ifc.transferTo(0, ifc.size(), ofc);
      } finally {
        if (ofc != null) {
          ofc.close();
        }
        if (ifc != null) {
          ifc.close();
        }
        if (fis != null) {
          fis.close();
        }
        if (fos != null) {
          fos.close();
        }
      }
      // Copying the source time onto the target keeps the size-and-time comparison meaningful for
      // later runs.
      dest.setLastModified(src.lastModified());
    }
    return true;
  }

  /**
   * Splits on '\n' after turning CRLF into '\n', so both line endings give the same sections.
   */
  public static Map<String, Map<String, String>> LoadProfileSection(String str) {
    return LoadProfileSection(str.replaceAll("\r\n", "\n").split("\n"));
  }

  /**
   * Parses INI text into section name -> (key -> value). A header must start with '[' and end with
   * ']' with no surrounding spaces. A repeated section name replaces the earlier map, a repeated
   * key keeps the last value, and pairs before the first header are ignored.
   */
  public static Map<String, Map<String, String>> LoadProfileSection(String[] lines) {
    Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();
    Map<String, String> current = null;

    for (String line : lines) {
      // An empty line is skipped here first, which the charAt(0) checks below rely on.
      if (line.length() == 0) {
        continue;
      } else if ((line.charAt(0) == '[') && (line.charAt(line.length() - 1) == ']')) {
        String section = line.substring(1, line.length() - 1);
        current = new HashMap<String, String>();
        sections.put(section, current);
      } else if (line.charAt(0) == ';') {
        // comment line
      } else if (current != null) {
        // A line in a section without '=' is ignored; the split is at the first '=', so the value
        // may contain further '=' characters.
        int pos = line.indexOf('=', 0);
        if (pos != -1) {
          String key = line.substring(0, pos);
          String value = line.substring(pos + 1);
          current.put(key, value);
        }
      }
    }
    return sections;
  }

  /**
   * Reads a whole INI file and decodes it before parsing. Valid UTF-8, or a platform without
   * EUC-KR, uses the default charset with a UTF-8 byte-order mark removed; anything else is
   * decoded as EUC-KR. Returns null when the file cannot be read.
   */
  public static Map<String, Map<String, String>> LoadProfileSectionFile(String filename) {
    byte[] buf = null;

    try {
      FileInputStream fin = new FileInputStream(filename);
      int length = fin.available();
      buf = new byte[length];
      fin.read(buf);
      fin.close();
    } catch (IOException e) {
      return null;
    }

    // An empty file leaves str empty, which gives no sections.
    String str = "";
    // A buffer that passes isUTF8 is decoded with the platform default charset, which on Android
    // is UTF-8.
    if (isUTF8(buf, 0, buf.length) || !Charset.isSupported("EUC-KR"))
    {
      if (buf.length > 0) {
        if ((buf.length > 3) && (buf[0] == (byte) 0xef) && (buf[1] == (byte) 0xbb)
            && (buf[2] == (byte) 0xbf)) // bom을 제거해야한다.
          str = new String(buf, 3, buf.length - 3);
        else
          str = new String(buf, 0, buf.length);
      }
    } else {
      try {
        str = new String(buf, 0, buf.length, "EUC-KR");
      } catch (UnsupportedEncodingException e) {
        return null;
      }
    }
    return LoadProfileSection(str);
  }

  /**
   * Base64.DEFAULT wraps the output at 76 characters and ends it with a newline, so the result may
   * contain line breaks.
   */
  public static String ToBase64(String str) {
    return Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
  }

  public interface ResponseCallback {
    void onResponse(int status, String response);
  }

  /**
   * Sends one UDP datagram on an AsyncTask and reports the parsed status and text through the
   * callback.
   */
  public static void UDPRequest(String host, int port, String request,
      final ResponseCallback callback) {
    UdpRequestTask task = new UdpRequestTask(host, port, request, callback);
    task.execute();
  }

  /**
   * From API 24 a content URI from FileProvider is returned for this authority; FileProvider
   * throws IllegalArgumentException for a file outside the paths configured for it. Older versions
   * get a plain file URI.
   */
  public static Uri UriFromFile(Context context, File file) {
    Uri uri = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Get a URI for the File
      uri = FileProvider.getUriForFile(context, "kr.belvarex.dsanapps.fileprovider", file);
    } else {
      uri = Uri.fromFile(file);
    }
    return uri;
  }

  /**
   * Walks the bytes as UTF-8 sequences. A lead byte followed by the right number of 10xxxxxx
   * continuation bytes is skipped as a unit, for 4, 3 and 2 bytes in that order. Any other byte
   * with the high bit set makes the check fail. An empty range returns true.
   */
  public static boolean isUTF8(byte[] buf, int offset, int length) {
    for (int i = 0; i < length; i++) {
      if ((i + 3) < length &&
          (buf[offset + i] & 0xf8) == 0xf0 &&
          (buf[offset + i + 1] & 0xc0) == 0x80 &&
          (buf[offset + i + 2] & 0xc0) == 0x80 &&
          (buf[offset + i + 3] & 0xc0) == 0x80) {
        i += 3;
        continue;
      }
      if ((i + 2) < length &&
          (buf[offset + i] & 0xf0) == 0xe0 &&
          (buf[offset + i + 1] & 0xc0) == 0x80 &&
          (buf[offset + i + 2] & 0xc0) == 0x80) {
        i += 2;
        continue;
      }
      if ((i + 1) < length &&
          (buf[offset + i] & 0xe0) == 0xc0 &&
          (buf[offset + i + 1] & 0xc0) == 0x80) {
        i += 1;
        continue;
      }
      // Reached only when no multi-byte pattern matched; a high-bit byte here is a stray
      // continuation byte or a truncated sequence, e.g. a lone 0xA9.
      if ((buf[offset + i] & 0x80) != 0)
        return false;
    }
    return true;
  }

  /**
   * AsyncTask that reads a whole URL into memory. onPostExecute reports the error message if any
   * exception occurred, and the bytes otherwise.
   */
  public static class DownloadUrlTask extends AsyncTask<Void, Integer, Integer> {
    public DataCallback callback;
    public String url;
    public ByteArrayOutputStream buffer;
    public String error;

    public DownloadUrlTask(String url, final DataCallback callback) {
      this.url = url;
      this.callback = callback;
    }

    /**
     * The return value is always 0; the outcome lives in the buffer and error fields that
     * onPostExecute reads.
     */
    @Override
    public Integer doInBackground(Void... params) {
      try {
        URL address = new URL(url);
        URLConnection connection = address.openConnection();
        InputStream stream = connection.getInputStream();
        BufferedInputStream in = new BufferedInputStream(stream);
        buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[128];
        int n;
        while ((n = in.read(buf)) > -1) {
          buffer.write(buf, 0, n);
        }
      } catch (Exception e) {
        error = e.getMessage();
      }
      return 0;
    }

    @Override
    public void onPostExecute(Integer integer) {
      if (error != null) {
        callback.onError(error);
      } else if (buffer != null) {
        callback.onSuccess(buffer.toByteArray());
      }
      super.onPostExecute(integer);
    }
  }

  public interface DataCallback {
    void onSuccess(byte[] buf);

    void onError(String error);
  }

  /**
   * AsyncTask for a GET request whose callback receives the HTTP status and a text. The status is
   * -1 when an IOException occurred, and the text is then the exception message.
   */
  public static class HttpGetTask extends AsyncTask<Void, Integer, Integer> {

    public String url;
    public String response;
    public ResponseCallback callback;

    public HttpGetTask(String url, final ResponseCallback callback) {
      this.url = url;
      this.callback = callback;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Void... params) {
      int status = -1;
      try {
        URL address = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setRequestMethod("GET");
        // optional default is GET
        // add request header
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");

        status = connection.getResponseCode();

        // Only 200 reads the body. Any other code, e.g. 404, returns the status with the server's
        // reason phrase such as "Not Found".
        if (status == 200) {


          BufferedReader in = new BufferedReader(
              new InputStreamReader(connection.getInputStream(), "UTF-8"));
          String inputLine;
          StringBuilder sb = new StringBuilder();

          // readLine drops line terminators, so a body "a\nb" arrives as "ab".
          while ((inputLine = in.readLine()) != null) {
            sb.append(inputLine);
          }
          in.close();

          response = sb.toString();
        } else {
          response = connection.getResponseMessage();
        }
      } catch (IOException e) {
        response = e.getMessage();
      }
      return status;
    }

    @Override
    public void onPostExecute(Integer integer) {
      callback.onResponse(integer, response);
      super.onPostExecute(integer);
    }
  }

  /**
   * AsyncTask for a POST sent either as a form-encoded body or as a multipart upload of one file
   * with a description; the response is handled as in HttpGetTask.
   */
  public static class HttpPostTask extends AsyncTask<Void, Integer, Integer> {
    public enum EncodingType {
      x_www_form_urlencoded,
      form_data
    }

    public String url;
    public EncodingType encoding;
    public byte[] body;
    public String fileName;
    public String description;
    public String response;
    public ResponseCallback callback;

    /**
     * Joins params as key=value pairs separated by '&', in the map's iteration order, and stores
     * the UTF-8 bytes. Keys and values are inserted as given, so they must already be URL-encoded.
     */
    public HttpPostTask(String url, Map<String, String> params,
        final ResponseCallback callback) {
      StringBuilder builder = new StringBuilder();
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (builder.length() > 0)
          builder.append("&");
        builder.append(param.getKey());
        builder.append("=");
        builder.append(param.getValue());
      }
      this.url = url;
      this.encoding = EncodingType.x_www_form_urlencoded;
      this.body = builder.toString().getBytes(Charset.forName("utf-8"));
      this.callback = callback;
    }

    public HttpPostTask(String url, byte[] file,
        String filename, String description,
        final ResponseCallback callback) {
      this.url = url;
      this.encoding = EncodingType.form_data;
      this.body = file;
      this.fileName = filename;
      this.description = description;
      this.callback = callback;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Void... params) {
      int status = -1;
      try {
        URL address = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) address.openConnection();
        connection.setRequestMethod("POST");
        switch (encoding) {
          case x_www_form_urlencoded:
            // Send post request
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            break;
          case form_data:
            // A random UUID serves as the boundary. The multipart body holds a "description" part,
            // then a "userfile" part with the file name and raw bytes, then the closing boundary
            // followed by two hyphens.
            String boundary = UUID.randomUUID().toString();      //Random generator를 이용해서 boundary string을 생성한다.
            String twoHyphens = "--";                           //두개의 하이픈 선언
            String lineEnd = "\r\n";                                   //줄바꿈

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setDoOutput(true);

            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Disposition: form-data; name=\"description\"" + lineEnd + lineEnd);
            // writeBytes keeps only the low byte of each char, so text that may hold non-ASCII
            // characters, the description and the file name, is written as UTF-8 bytes instead.
            outputStream.write((description + lineEnd).getBytes("UTF-8"));
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.write(("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + fileName + "\"" + lineEnd + lineEnd).getBytes("UTF-8"));
            outputStream.write(body);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            break;
        }
        // Reading the response code is what completes the request; status and response then follow
        // the same rules as in HttpGetTask.
        status = connection.getResponseCode();
        if(status== 200){
          BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
          StringBuilder sb = new StringBuilder();
          String output;

          while ((output = reader.readLine()) != null) {
            sb.append(output);
          }
          reader.close();

          response = sb.toString();
        }else{
          response = connection.getResponseMessage();
        }
      } catch (IOException e) {
        response = e.getMessage();
      }

      return status;
    }

    @Override
    public void onPostExecute(Integer integer) {
      callback.onResponse(integer, response);
      super.onPostExecute(integer);
    }
  }

  /**
   * AsyncTask that sends one UTF-8 datagram and waits for one reply of up to 512 bytes. A reply
   * "status:text" is split at the first ':', so "404:missing" gives status 404 and result
   * "missing".
   */
  public static class UdpRequestTask extends AsyncTask<Void, Integer, Integer> {
    public String host;
    public int port;
    public String message;
    public String result;
    public ResponseCallback callback;

    public UdpRequestTask(String host, int port, String message,
        final ResponseCallback callback) {
      this.host = host;
      this.port = port;
      this.message = message;
      this.callback = callback;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Void... voids) {
      try {
        DatagramSocket sock = new DatagramSocket();
        InetAddress serverAddress = InetAddress.getByName(host);

        DatagramPacket packet;

        byte[] data = message.getBytes("UTF-8");
        packet = new DatagramPacket(data, data.length, serverAddress, port);
        // With the timeout set, receive throws SocketTimeoutException after 300 ms without a
        // reply, and the catch below turns that into status -1.
        sock.setSoTimeout(300);
        sock.send(packet);

        byte[] receiveData = new byte[512];
        packet = new DatagramPacket(receiveData, receiveData.length);
        sock.receive(packet);
        // Only the bytes actually received are decoded, using the platform default charset.
        result = new String(receiveData, 0, packet.getLength());
        int pos = result.indexOf(':');
        if (pos != -1) {
          int status = Integer.parseInt(result.substring(0, pos));
          result = result.substring(pos + 1);
          return status;
        }
        // a reply without a status prefix counts as success
        return 200;
      } catch (IOException | NumberFormatException e) {
        // A failed request, or a status prefix that is no number, gives -1 with the message.
        result = e.getMessage();
      }
      return -1;
    }

    @Override
    public void onPostExecute(Integer integer) {
      callback.onResponse(integer, result);
      super.onPostExecute(integer);
    }
  }

  public static Bitmap loadImage(Resources resources, final String dataDir,
      Map<CellValue, Bitmap> images,
      final CellValue cellValue, int width, int height) {
    if (images == null)
      return null;

    Bitmap bitmap = images.get(cellValue);
    if (bitmap != null)
      return bitmap;

    if (cellValue.text.compareTo("@default") == 0) {
      bitmap = resizedBitmapResource(resources, R.drawable.ic_launcher, width, height);
    } else {
      String path = dataDir + File.separator + cellValue.text;
      if (!new File(path).exists())
        return null;

      try {
        bitmap = resizedBitmapFromFile(path, width, height);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        return null;
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
        return null;
      }
    }
    // Only successful loads are cached; clearImage is the way to drop and recycle an entry.
    images.put(cellValue, bitmap);

    return bitmap;
  }

  /**
   * Recycles the cached bitmap and removes it; any view still showing that bitmap must be given
   * another image first.
   */
  public static void clearImage(Map<CellValue, Bitmap> images, final CellValue cellValue) {
    if (images == null)
      return;

    Bitmap bitmap = images.get(cellValue);
    if (bitmap != null) {
      bitmap.recycle();
      images.remove(cellValue);
    }
  }

  public static void releaseImage(ImageView imageView) {
    imageView.setImageDrawable(null);
  }

  /**
   * Scales to fit inside width x height while keeping the aspect ratio, and may enlarge. 800x600
   * into 400x400 uses factor min(0.5, 0.667) = 0.5 and gives 400x300; 100x50 into the same box
   * gives 400x200. The input bitmap is recycled unless it is the result itself.
   */
  public static Bitmap resizedBitmap(Bitmap originBM, int width, int height) {
    float owidth = originBM.getWidth();
    float oheight = originBM.getHeight();

    // Dividing by the float dimensions keeps this in floating point; with integer math any ratio
    // below 1 would become 0.
    float factor = Math.min(width / owidth, height / oheight);
    float tw = owidth * factor;
    float th = oheight * factor;
    Bitmap resizedBM;
    try {
      resizedBM = Bitmap.createScaledBitmap(originBM, Math.round(tw), Math.round(th), true);
    } catch (OutOfMemoryError e) {
      originBM.recycle();
      throw e;
    }

    // createScaledBitmap can return the same object when the size does not change, and recycling
    // it then would destroy the result.
    if (originBM != resizedBM) {
      originBM.recycle();
      originBM = resizedBM;
    }

    return originBM;
  }

  /**
   * Two-pass decode: the first pass reads only the bounds, the second decodes at a power-of-two
   * sample size, and resizedBitmap then fits the result exactly.
   */
  public static Bitmap resizedBitmapFromFile(String pathName, int width, int height) throws FileNotFoundException {
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(pathName, option);

    option.inSampleSize = calculateInSampleSize(option, width, height);
    option.inJustDecodeBounds = false;
    Bitmap originBM = BitmapFactory.decodeFile(pathName, option);
    // A file the decoder cannot read becomes FileNotFoundException, which loadImage catches and
    // turns into null.
    if (originBM == null)
      throw new FileNotFoundException();

    return resizedBitmap(originBM, width, height);
  }

  /**
   * Decodes an image so its longer side equals threshold, then rotates it by rotateDegree plus the
   * orientation stored for the URI. Returns null when the first pass finds no MIME type, meaning
   * the data is not a decodable image.
   */
  public static Bitmap resizedBitmapFromUri(ContentResolver cr,
      Uri selectedImage,
      int threshold,
      float rotateDegree) throws FileNotFoundException {
    // The caller's angle and the stored orientation add up; 90 requested on a photo tagged 90
    // gives 180.
    rotateDegree += rotationInfoImage(cr, selectedImage);

    BitmapFactory.Options option = new BitmapFactory.Options();
    option.inJustDecodeBounds = true;
    InputStream is = cr.openInputStream(selectedImage);
    BitmapFactory.decodeStream(is, null, option);
    if (option.outMimeType == null)
      return null;

    int sampleRate;
    int pw = option.outWidth;
    int ph = option.outHeight;
    // The sample rate is the rounded ratio of the longer side to threshold. The decoder rounds it
    // down to a power of two, and values of 1 or less mean no subsampling. For 3000x2250 at
    // threshold 1000, 3 becomes 2, so 1500x1125 is decoded and then scaled to 1000x750.
    if (pw > ph) {
      sampleRate = Math.round((float) pw / threshold);
    } else {
      sampleRate = Math.round((float) ph / threshold);
    }
    option.inSampleSize = sampleRate;
    option.inJustDecodeBounds = false;
    is = cr.openInputStream(selectedImage);
    Bitmap originBM = BitmapFactory.decodeStream(is, null, option);
    float w = originBM.getWidth();
    float h = originBM.getHeight();
    // The factor makes the longer side exactly threshold, which also enlarges images already
    // smaller than threshold.
    float factor = w > h ? threshold / w : threshold / h;
    int tw = Math.round(w * factor);
    int th = Math.round(h * factor);
    Bitmap resizedBM;
    try {
      resizedBM = Bitmap.createScaledBitmap(originBM, tw, th, true);
    } catch (OutOfMemoryError e) {
      originBM.recycle();
      throw e;
    }

    if (originBM != resizedBM) {
      originBM.recycle();
      originBM = resizedBM;
    }
    // Rotating last works on the reduced bitmap instead of the full decode, which keeps the
    // temporary copy small.
    originBM = rotateImage(originBM, rotateDegree);
    return originBM;
  }

  /**
   * Returns the largest power of two that keeps both decoded sides at or above the request. For
   * 4000x3000 into 500x500, halves are 2000x1500; 1 and 2 pass the check, at 4 the height is 375 <
   * 500, so the loop stops with 4 and decodes 1000x750.
   */
  public static int calculateInSampleSize(BitmapFactory.Options option, int width, int height) {
    // Raw height and width of image
    final int rawHeight = option.outHeight;
    final int rawWidth = option.outWidth;
    int inSampleSize = 1;
    if (rawHeight > height || rawWidth > width) {
      final int halfHeight = rawHeight / 2;
      final int halfWidth = rawWidth / 2;

      // Calculate the largest inSampleSize value that is a power of 2 and keeps both
      // height and width larger than the requested height and width.
      while ((halfHeight / inSampleSize) >= height
          && (halfWidth / inSampleSize) >= width) {
        inSampleSize *= 2;
      }
    }
    return inSampleSize;
  }

  /**
   * Same two-pass decode as resizedBitmapFromFile, applied to a drawable resource.
   */
  public static Bitmap resizedBitmapResource(Resources res, int resId, int width, int height) {
    BitmapFactory.Options option = new BitmapFactory.Options();
    option.inJustDecodeBounds = true;
    BitmapFactory.decodeResource(res, resId, option);

    option.inSampleSize = calculateInSampleSize(option, width, height);
    option.inJustDecodeBounds = false;
    Bitmap originBM = BitmapFactory.decodeResource(res, resId, option);
    return resizedBitmap(originBM, width, height);
  }

  /**
   * Rotates about the center. createBitmap with a matrix sizes the result to the rotated bounds,
   * so 90 degrees swaps width and height. On OutOfMemoryError the original is returned unrotated,
   * and a zero angle or a null bitmap returns the input unchanged.
   */
  public static Bitmap rotateImage(Bitmap src, float degree) {
    if (degree != 0 && src != null) {
      Matrix matrix = new Matrix();
      matrix.setRotate(degree, src.getWidth() / 2.0f, src.getHeight() / 2.0f);
      try {
        // The source is recycled only when a distinct bitmap came back; on failure it stays valid
        // because the catch leaves src alone.
        Bitmap resizedBM = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (src != resizedBM) {
          src.recycle();
          src = resizedBM;
        }
      } catch (OutOfMemoryError e) {
      }
    }
    return src;
  }

  /**
   * Returns the clockwise rotation stored for an image. A content URI reads MediaStore's
   * orientation column, which already holds degrees, and returns it directly. A file URI reads the
   * EXIF tag and maps the three rotate values to 90, 180 or 270. Flips, other schemes and errors
   * give 0.
   */
  public static float rotationInfoImage(ContentResolver cr, Uri uri) {
    float rotateDegree = 0;
    int orientation;

    if (uri == null || uri.getScheme() == null) {
      Log.e("rotationInfoImage", "uri's scheme is null");
      return 0;
    }
    // This branch returns on every path, so the EXIF switch below applies only to file URIs.
    if (uri.getScheme().equals("content")) {
      try {
        Cursor exifCursor =
            cr.query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.ORIENTATION},
                null, null, null);
        if (exifCursor == null)
          return 0;
        if (exifCursor.moveToFirst()) {
          orientation = exifCursor.getInt(0);
        } else {
          orientation = 0;
        }
        exifCursor.close();
        return orientation;
      } catch (RuntimeException ex) {
        Log.e("rotationInfoImage", ex.getMessage());
        return 0;
      }
    } else if (uri.getScheme().equals("file")) {
      try {
        ExifInterface exif = new ExifInterface(uri.getPath());
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ex) {
        Log.e("rotationInfoImage", ex.getMessage());
        return 0;
      }
    } else {
      return 0;
    }

    // Only the three plain rotations map to degrees; the flipped and transposed EXIF values, and
    // normal, keep rotateDegree at 0.
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        rotateDegree = 90;
        break;
      case ExifInterface.ORIENTATION_ROTATE_180:
        rotateDegree = 180;
        break;
      case ExifInterface.ORIENTATION_ROTATE_270:
        rotateDegree = 270;
        break;
    }
    return rotateDegree;
  }

  /**
   * Lists picture sizes from largest to smallest area, each paired with the largest preview size
   * of nearly equal aspect ratio. A 4000x3000 picture (1.333) pairs with a 1440x1080 preview and
   * skips a 1920x1080 one (1.778). Picture sizes with no close preview are left out.
   */
  public static List<CameraResolution> loadCameraResolution(Camera camera) {
    Camera.Parameters parameters = camera.getParameters();
    List<Camera.Size> cps = parameters.getSupportedPictureSizes();
    List<Camera.Size> cvs = parameters.getSupportedPreviewSizes();

    Comparator<Camera.Size> comparator = new Comparator<Camera.Size>() {
      @Override
      public int compare(Camera.Size lhs, Camera.Size rhs) {
        // Descending by pixel area; the lists returned by the parameters are sorted in place.
        return rhs.width * rhs.height - lhs.width * lhs.height;
      }
    };
    Collections.sort(cps, comparator);
    Collections.sort(cvs, comparator);

    ArrayList<CameraResolution> list = new ArrayList<CameraResolution>();

    for (int i = 0; i < cps.size(); i++) {
      double aspect = (double) cps.get(i).width / (double) cps.get(i).height;
      int j = 0;
      for (j = 0; j < cvs.size(); j++) {
        double v = (double) cvs.get(j).width / (double) cvs.get(j).height;
        // A tolerance of 0.05 absorbs small rounding differences such as 1.333 against 1.3.
        if (Math.abs(aspect - v) < 0.05) {
          break;
        }
      }
      if (j == cvs.size()) {
        continue;
      }

      CameraResolution item = new CameraResolution();
      item.pictureSize = cps.get(i);
      item.previewSize = cvs.get(j);
      list.add(item);
    }

    return list;
  }

  /**
   * Reads the content fully and returns the CRC32 and the byte count as two 8-digit uppercase hex
   * groups: a CRC of 0x1A2B3C4D over 255 bytes gives "1A2B3C4D000000FF". After a read error the
   * value covers only the bytes read before it.
   */
  public static String checkCRC32(Context context, Uri uri) {
    CRC32 crc32 = new CRC32();
    long size = 0;

    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
      byte[] buf = new byte[1024];
      int n;

      while ((n = in.read(buf)) != -1) {
        crc32.update(buf, 0, n);
        size += n;
      }
    } catch (IOException e) {
      Log.e("checkCRC32", e.getMessage());
    }

    // Including the length makes files with the same checksum but different sizes give different
    // strings.
    return String.format("%08X%08X", crc32.getValue(), size);
  }

  /**
   * CRC32 of a file, read in 1 KB chunks. A cancel stops reading and returns the checksum of the
   * bytes read so far, and a read error returns 0.
   */
  public static long getCRC32(File file, Holder<Boolean> canceled) {
    CRC32 crc32 = new CRC32();

    try {
      BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
      byte buf[] = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        crc32.update(buf, 0, len);
        // Checking after each chunk lets a cancel interrupt a large file within 1 KB of reading.
        synchronized (canceled) {
          if (canceled.value) {
            break;
          }
        }
      }
      in.close();
    } catch (IOException e) {
      return 0;
    }

    return crc32.getValue();
  }

  /**
   * Linear search in file order, returning the first section with an exactly equal name; null
   * sections or no match give null.
   */
  public static IniSection getSection(ArrayList<IniSection> sections, String name) {
    if (sections == null)
      return null;

    for (IniSection section : sections) {
      if (section.name.compareTo(name) == 0) {
        return section;
      }
    }
    return null;
  }

  public static String getValue(IniSection section, String name) {
    if (section == null)
      return null;

    return section.values.get(name);
  }

  /**
   * Grows textSpan to fit an image cell whose first arg is "WxH" in text-size units, plus 2
   * pixels. At text size 16, "3x2" gives 50 x 34. A malformed or missing size leaves textSpan
   * unchanged.
   */
  public static void getImageSize(float textSize, CellValue cellValue, PointF textSpan) {
    if (cellValue.args != null) {
      // split("x") on "3x2x1" gives three parts, so only exactly one 'x' is accepted.
      String[] args = cellValue.args[0].split("x");
      if (args.length == 2) {
        try {
          float width = Float.parseFloat(args[0]);
          float height = Float.parseFloat(args[1]);
          float x = textSize * width + 2;
          float y = textSize * height + 2;
          textSpan.x = Math.max(textSpan.x, x);
          textSpan.y = Math.max(textSpan.y, y);
        } catch (NumberFormatException e) {
        }
      }
    }
  }

  /**
   * Measures text where "//" marks a line break. Width is the widest line plus 0.6 text sizes;
   * height is (lines * 1.3 + 0.3) text sizes. Both only grow textSpan, which loadCells seeds with
   * its minimum.
   */
  public static void getTextSize(Paint paint, float textSize, String text, PointF textSpan) {
    String[] lines = text.split("//");
    for (int j = 0; j < lines.length; j++) {
      float x = paint.measureText(lines[j]) + textSize * 0.6f;
      textSpan.x = Math.max(textSpan.x, x);
    }

    // Two lines at text size 20 need (2 * 1.3 + 0.3) * 20 = 58 pixels.
    textSpan.y = Math.max(textSpan.y, (lines.length * 1.3f + 0.3f) * textSize);
  }

  public static class IntPair {
    public int first;
    public int second;

    public IntPair(int first, int second) {
      this.first = first;
      this.second = second;
    }
  }

  /**
   * Maps 0..25 to "A".."Z"; any larger column gets "_", so column names have a single letter.
   */
  public static String toAlpha(int value) {
    char[] alpha = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H',
        'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
        'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X',
        'Y', 'Z'
    };
    return (value < 26) ? Character.toString(alpha[value]) : "_";
  }

  /**
   * Evaluates one operand. A letter followed by digits is a cell reference, text starting with a
   * digit is a number, and anything else is 0. In a three-column sheet, "B3" is row 2, column 1,
   * key 2 * 3 + 1 = 7. An absent referenced cell also counts as 0.
   */
  public static double toValue(String str, Sheet sheet,
      Set<CellValue> circular) {
    if (str.length() > 0) {
      char ch = str.charAt(0);
      // Only one uppercase letter is read as the column, so references reach columns A to Z;
      // lowercase text falls through to 0.
      if (str.length() > 1 && 'A' <= ch && ch <= 'Z') {
        int row = Integer.parseInt(str.substring(1)) - 1;
        // Digits that do not form an int, as in "B3a", make parseInt throw NumberFormatException,
        // which strCalcFormula shows as "#NOT NUMBER".
        CellValue cell = sheet.cells.get(row * sheet.columnCount + (ch - 'A'));

        if (cell != null) {
          switch (cell.type) {
            case 4: // formula
              // circular collects the formula cells already on the current evaluation path;
              // meeting one of them again means a reference cycle. The cell leaves the path once
              // its formula is evaluated, so a cell referenced twice (B1+B1) is no cycle.
              if (circular.contains(cell)) {
                throw new IllegalArgumentException("#CIRCULAR ERROR");
              }
              circular.add(cell);
              try {
                return calcFormula(sheet, cell.args, circular);
              } finally {
                circular.remove(cell);
              }
            case 0: // none
            case 5: // number
              return Double.parseDouble(cell.text);
            default:
              throw new IllegalArgumentException("#NOT NUMBER");
          }
        }
      } else if ('0' <= ch && ch <= '9') {
        // Text such as ".5" starts with neither a letter nor a digit and is taken as 0.
        return Double.parseDouble(str);
      }
    }

    return 0;
  }

  /**
   * Folds the tokens in two passes, which gives x and / priority over + and -. Tokens 2, +3, x4
   * first become 2, +12 and then 14. The list is consumed in place, and anything other than a
   * single token with a leading "" or "+" is an error.
   */
  public static double calc(List<FormulaToken> tokens) {
    int p = 1;
    FormulaToken prevToken, curToken;

    // A leading '-' belongs to the first operand only, so it is applied before the folds.
    if (!tokens.isEmpty() && tokens.get(0).operator.compareTo("-") == 0) {
      tokens.get(0).value = -tokens.get(0).value;
      tokens.get(0).operator = "";
    }

    // Each x or / merges into the token before it and is removed, so p advances only past + and -
    // tokens and evaluation runs left to right: 8 / 2 x 2 gives 8.
    while (p < tokens.size()) {
      prevToken = tokens.get(p - 1);
      curToken = tokens.get(p);
      if (curToken.operator.compareTo("x") == 0) {
        prevToken.value = prevToken.value * curToken.value;
        tokens.remove(p);
      } else if (curToken.operator.compareTo("/") == 0) {
        // A zero divisor becomes an error message instead of the Infinity that double division
        // would give.
        if (curToken.value != 0) {
          prevToken.value = prevToken.value / curToken.value;
          tokens.remove(p);
        } else {
          throw new IllegalArgumentException("#Divide by zero");
        }
      } else {
        ++p;
      }
    }

    // The second pass starts again at 1, because only + and - tokens remain after the first fold.
    p = 1;
    while (p < tokens.size()) {
      prevToken = tokens.get(p - 1);
      curToken = tokens.get(p);
      if (curToken.operator.compareTo("+") == 0) {
        prevToken.value = prevToken.value + curToken.value;
        tokens.remove(p);
      } else if (curToken.operator.compareTo("-") == 0) {
        prevToken.value = prevToken.value - curToken.value;
        tokens.remove(p);
      } else {
        ++p;
      }
    }

    // An empty token list, for example from "()", ends here as "#ERROR(1)".
    if (tokens.size() != 1) {
      throw new IllegalArgumentException("#ERROR(1)");
    }
    // The surviving token still carries the operator of the first operand. A leading '-' was
    // applied above; an empty operator means the expression began with a plain value.
    switch (tokens.get(0).operator) {
      case "":
      case "+":
        return tokens.get(0).value;
      default:
        throw new IllegalArgumentException("#ERROR(2)");
    }
  }

  /**
   * Parses and evaluates from pos up to the matching ')' or the end of str. pos is shared with the
   * recursive calls, so each call resumes where the inner one stopped. Each operator starts a new
   * token, and the text collected since the previous operator becomes that token's value.
   */
  public static double calcSegment(char[] str, Holder<Integer> pos,
      Sheet sheet,
      Set<CellValue> circular) {
    List<FormulaToken> tokens = new LinkedList<FormulaToken>();
    StringBuilder sb = new StringBuilder();
    FormulaToken token = new FormulaToken();
    token.operator = "";
    token.value = 0.0;

    while (pos.value < str.length) {
      switch (str[pos.value]) {
        // The parenthesized value is assigned to the current token, keeping the operator written
        // before '(': "2x(3+4)" gives tokens 2 and x7.
        case '(':
          ++pos.value;
          // The inner call returns with pos on its ')', and the ++pos at the end of this loop
          // steps past it.
          token.value = calcSegment(str, pos, sheet, circular);
          sb.setLength(0);
          tokens.add(token);
          break;
        case ')':
          // A ')' right after another ')' has no operand text pending and adds no token.
          if (sb.length() > 0) {
            token.value = toValue(sb.toString(), sheet, circular);
            sb.setLength(0);
            tokens.add(token);
          }
          return calc(tokens);
        case '+':
          if (sb.length() > 0) {
            token.value = toValue(sb.toString(), sheet, circular);
            sb.setLength(0);
            tokens.add(token);
          }
          token = new FormulaToken();
          token.operator = "+";
          token.value = 0.0;
          break;
        case 'x':
          if (sb.length() > 0) {
            token.value = toValue(sb.toString(), sheet, circular);
            sb.setLength(0);
            tokens.add(token);
          }
          token = new FormulaToken();
          token.operator = "x";
          token.value = 0.0;
          break;
        case '/':
          if (sb.length() > 0) {
            token.value = toValue(sb.toString(), sheet, circular);
            sb.setLength(0);
            tokens.add(token);
          }
          token = new FormulaToken();
          token.operator = "/";
          token.value = 0.0;
          break;
        case '-':
          if (sb.length() > 0) {
            token.value = toValue(sb.toString(), sheet, circular);
            sb.setLength(0);
            tokens.add(token);
          }
          token = new FormulaToken();
          token.operator = "-";
          token.value = 0.0;
          break;
        default:
          sb.append(str[pos.value]);
          break;
      }
      // A single increment here serves every branch, including the return from a nested segment.
      ++pos.value;
    }
    // Operand text left at the end of the input becomes the final token; the top-level call ends
    // here, while nested calls end at their ')'.
    if (sb.length() > 0) {
      token.value = toValue(sb.toString(), sheet, circular);
      tokens.add(token);
    }
    return calc(tokens);
  }

  /**
   * Swaps an ImageView's drawable for press feedback: down_id on press, and back to up_id on
   * release or cancel. The view must be an ImageView or the cast throws.
   */
  public static void imageViewClickEffect(View view, MotionEvent event,
      int up_id, int down_id) {
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        ((ImageView) view).setImageResource(down_id);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        ((ImageView) view).setImageResource(up_id);
        break;
    }
  }

  /**
   * Builds a grid from a Sheet. Each cell is measured with em = 1.6 text sizes as its minimum,
   * formula cells are evaluated first. Cumulative edges are then pushed outward until every cell
   * fits its spans, and finally each cell's rectangle is read from the edges. Every span must stay
   * inside the table, or the edge arrays are indexed out of range.
   */
  public static TableLayout loadCells(Sheet table, Paint paint) {
    PointF textSpan = new PointF();
    float textSize = paint.getTextSize();
    TableLayout t = new TableLayout();

    t.rowCount = table.rowCount;
    t.columnCount = table.columnCount;
    t.columnWidths = new float[t.columnCount];
    t.rowHeights = new float[t.rowCount];
    t.cells = new LinkedList<LayoutCell>();

    for (int i = 0; i < table.columnCount; i++)
      t.columnWidths[i] = 0;

    for (int i = 0; i < table.rowCount; i++)
      t.rowHeights[i] = 0;

    // em is both the smallest cell size and the step by which an edge that does not lie beyond the
    // previous one is moved.
    float em = 1.6f * textSize;

    for (Map.Entry<Integer, CellValue> it : table.cells.entrySet()) {
      int row = it.getKey() / table.columnCount;
      int column = it.getKey() % table.columnCount;

      // Keys beyond rowCount or columnCount are dropped here, so only cells inside the declared
      // size are placed.
      if (row < table.rowCount && column < table.columnCount) {
        CellValue value = it.getValue();
        textSpan.x = em;
        textSpan.y = em;

        switch (value.type) {
          case 0: // none
          case 1: // date
            getTextSize(paint, textSize, value.text, textSpan);
            break;
          case 2: // image
            getImageSize(textSize, value, textSpan);
            break;
          case 3: // text
            getTextSize(paint, textSize, value.text, textSpan);
            break;
          case 4: // formula
          {
            // The set starts with this cell, so a formula that refers back to it, directly or
            // through others, reports "#CIRCULAR ERROR". Its text is replaced with the result or
            // the error message.
            Set<CellValue> set = new HashSet<CellValue>();
            set.add(value);
            value.text = strCalcFormula(table, value.args, set);
            getTextSize(paint, textSize, value.text, textSpan);
          }
          break;

        }

        LayoutCell cell = new LayoutCell();
        cell.value = value;
        cell.row = row;
        cell.column = column;
        cell.rowSpan = value.rowSpan;
        cell.columnSpan = value.columnSpan;
        cell.x = 0;
        cell.y = 0;
        cell.width = textSpan.x;
        cell.height = textSpan.y;

        cell.minWidth = textSpan.x;
        cell.minHeight = textSpan.y;
        t.cells.add(cell);
      }
    }

    // Repeats until no cell grows an edge. Example with em = 32: A1 needs 50 and B1 needs 80. Pass
    // one sets columnWidths to [50, 130], the ordering check changes nothing, and pass two pushes
    // nothing, so A1 spans 0 to 50 and B1 spans 50 to 130.
    int pushed;
    do {
      pushed = 0;
      for (LayoutCell cell : t.cells) {
        float x = (cell.column == 0) ? 0 : t.columnWidths[cell.column - 1];
        float y = (cell.row == 0) ? 0 : t.rowHeights[cell.row - 1];
        float w = t.columnWidths[cell.column + cell.columnSpan - 1];
        float h = t.rowHeights[cell.row + cell.rowSpan - 1];
        h -= y;

        // The 0.0001 margins stop float rounding from reporting a push forever when a cell already
        // fits.
        if (w - x + 0.0001f < cell.width) {
          t.columnWidths[cell.column + cell.columnSpan - 1] =
              x + cell.width;
          pushed++;
        }
        if (h + 0.0001f < cell.height) {
          t.rowHeights[cell.row + cell.rowSpan - 1] = y + cell.height;
          pushed++;
        }
      }

      if (pushed > 0) {
        // After any push, each edge must lie beyond the one before it; otherwise it moves to the
        // previous edge plus em, so a column that no cell widened still gets width em.
        for (int i = 1; i < table.columnCount; i++) {
          if (t.columnWidths[i - 1] + 0.0001f > t.columnWidths[i]) {
            t.columnWidths[i] = t.columnWidths[i - 1] + em;
          }
        }
        for (int i = 1; i < table.rowCount; i++) {
          if (t.rowHeights[i - 1] + 0.0001f > t.rowHeights[i]) {
            t.rowHeights[i] = t.rowHeights[i - 1] + em;
          }
        }
      }
    } while (pushed > 0);


    // Final pass: a cell spanning several columns or rows gets the full distance between its outer
    // edges, which may exceed its measured size.
    for (LayoutCell cell : t.cells) {
      float x = (cell.column > 0) ? t.columnWidths[cell.column - 1] : 0;
      float y = (cell.row > 0) ? t.rowHeights[cell.row - 1] : 0;

      cell.x = x;
      cell.y = y;
      cell.width = t.columnWidths[cell.column + cell.columnSpan - 1] - x;
      cell.height = t.rowHeights[cell.row + cell.rowSpan - 1] - y;
    }

    return t;
  }

  /**
   * Turns a layout back into a Sheet, keyed by row * columnCount + column. With autoDate, a date
   * cell whose second arg is "Y" (any case) gets today's date in the pattern from its first arg.
   * The text is changed in place on the shared CellValue.
   */
  public static Sheet loadTable(TableLayout table, boolean autoDate) {
    TreeMap<Integer, CellValue> cells = new TreeMap<Integer, CellValue>();

    for (LayoutCell it : table.cells) {
      CellValue value = it.value;
      // args is read without a null check; createTable always gives date cells at least two args.
      if (value.type == 1 && autoDate) { // date
        boolean todayInsert = false;

        if (value.args.length > 1) {
          todayInsert =
              value.args[1].compareToIgnoreCase("Y") == 0;
        }

        if (todayInsert) {
          String pattern = (value.args.length > 0) ? value.args[0] : "yyyy.MM.dd";
          SimpleDateFormat sdf = new SimpleDateFormat(pattern);
          it.value.text = sdf.format(new Date());
        }
      }
      // Cells sharing a row and column collapse to one key, and the last one listed wins.
      cells.put(it.row * table.columnCount + it.column, it.value);
    }

    Sheet sheet = new Sheet();
    sheet.rowCount = table.rowCount;
    sheet.columnCount = table.columnCount;
    sheet.cells = cells;
    return sheet;
  }

  /**
   * Accepts either "table(rows,cols)" text or a legacy plain form. In the legacy form, every three
   * lines (label, value, type) become one row of a two-column table. With fewer than three lines,
   * the board's default project info is used instead.
   */
  public static Sheet createTable(String table, boolean autoDate) {
    if (!table.startsWith("table(")) {
      String[] words = table.split("\n");
      if (words.length < 3) {
        words = BoardActivity.defaultProjectInfo.split("\n");
      }
      int rowCount = words.length / 3;
      StringBuilder sb = new StringBuilder();
      sb.append(String.format("table(%d,%d)\n", rowCount, 2));
      for (int i = 0; i < rowCount; i++) {
        sb.append(String.format("%d,1,1,1\n%s\n0\n", i + 1, words[i * 3]));
        sb.append(String.format("%d,2,1,1\n%s\n%s\n", i + 1, words[i * 3 + 1], words[i * 3 + 2]));
      }
      table = sb.toString();
    }

    // The search starts after the six characters of "table(", so for "table(3,2)\n..." the size
    // text is "3,2".
    int p = table.indexOf(")", 6);
    if (p == -1)
      return null;

    // The size is rows, then columns; "3,2" gives 3 rows and 2 columns, and a missing column part
    // throws.
    String[] size = table.substring(6, p).split(",");
    Sheet sheet = new Sheet();
    sheet.rowCount = Integer.parseInt(size[0]);
    sheet.columnCount = Integer.parseInt(size[1]);
    sheet.cells = new TreeMap<Integer, CellValue>();

    // After the header line, each cell is three lines: "row,col,rowSpan,colSpan[,style]" with
    // one-based row and col, the text, and "type[//arg...]". Lines left over after the last full
    // group are ignored.
    String[] lines = table.substring(table.indexOf("\n") + 1).split("\n");
    for (int i = 0, n = lines.length / 3; i < n; i++) {
      String[] words = lines[i * 3].split(",");
      // Parsing stops at the first cell header with fewer than four fields, dropping that cell and
      // all after it.
      if (words.length < 4)
        break;
      int row = Integer.parseInt(words[0]) - 1;
      int column = Integer.parseInt(words[1]) - 1;

      int cell = row * sheet.columnCount + column;
      int rowSpan = Integer.parseInt(words[2]);
      int columnSpan = Integer.parseInt(words[3]);
      // Style defaults to 3. When none of the bits in 0x1c is set, bit 4 is added for non-image
      // cells and bit 8 for image cells, so the default 3 becomes 7 for text and 11 for an image.
      int style = 3;
      if (words.length > 4) {
        style = Integer.parseInt(words[4]);
      }

      CellValue cellValue = new CellValue();
      cellValue.text = lines[i * 3 + 1];

      // "1//yyyy-MM-dd//Y" gives type 1 and args ["yyyy-MM-dd", "Y"]; with no "//", args stays
      // null.
      String[] v = lines[i * 3 + 2].split("//");
      // A type that is not a number falls back to 0, the plain kind.
      cellValue.type = parseInt(v[0], 0);
      if ((style & 0x1c) == 0) {
        if (cellValue.type != 2) // image
          style |= 4;
        else
          style |= 8;
      }

      if (v.length > 1) {
        cellValue.args = new String[v.length - 1];
        for (int j = 1; j < v.length; j++)
          cellValue.args[j - 1] = v[j];
      } else {
        cellValue.args = null;
      }
      cellValue.rowSpan = rowSpan;
      cellValue.columnSpan = columnSpan;
      cellValue.style = style;

      // Date cells are completed to two args, the default pattern and "N", which loadTable relies
      // on when it reads args[1].
      if (cellValue.type == 1) { // date
        if ((cellValue.args == null) || (cellValue.args.length < 2)) {
          cellValue.args = new String[2];
          cellValue.args[0] = "yyyy.MM.dd";
          cellValue.args[1] = "N";
        }

        // Here any date cell gets today's date when autoDate is set, whatever args[1] says;
        // loadTable refreshes only cells marked "Y".
        if (autoDate) {
          Calendar c = Calendar.getInstance();
          SimpleDateFormat sdf = new SimpleDateFormat(cellValue.args[0]);
          cellValue.text = sdf.format(c.getTime());
        }
      }

      // A later record for the same row and column replaces the earlier one.
      sheet.cells.put(cell, cellValue);
    }
    return sheet;
  }

  public static void setAttribute(ExifInterface exif, String name, Map<String, String> attributes) {
    String attr = exif.getAttribute(name);
    if (attr != null) {
      attributes.put(name, attr);
    }
  }

  /**
   * Copies the listed EXIF tags that are present in the image into a map keyed by tag name; absent
   * tags get no entry. On a read error it logs and returns whatever was collected. The map can be
   * passed to updateExif to write the same tags into a file.
   */
  public static Map<String, String> loadExif(Context context, Uri uri) {
    Map<String, String> attrs = new HashMap<String, String>();

    try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
      ExifInterface exif = new ExifInterface(inputStream);

      setAttribute(exif, ExifInterface.TAG_MAKE, attrs);
      setAttribute(exif, ExifInterface.TAG_MODEL, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_LATITUDE_REF, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_LONGITUDE_REF, attrs);
      setAttribute(exif, ExifInterface.TAG_EXPOSURE_TIME, attrs);
      setAttribute(exif, ExifInterface.TAG_F_NUMBER, attrs);
      setAttribute(exif, ExifInterface.TAG_FLASH, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_ALTITUDE, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_ALTITUDE_REF, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_TIMESTAMP, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_DATESTAMP, attrs);
      setAttribute(exif, ExifInterface.TAG_WHITE_BALANCE, attrs);
      setAttribute(exif, ExifInterface.TAG_FOCAL_LENGTH, attrs);
      setAttribute(exif, ExifInterface.TAG_GPS_PROCESSING_METHOD, attrs);
      setAttribute(exif, ExifInterface.TAG_EXIF_VERSION, attrs);
      setAttribute(exif, ExifInterface.TAG_COLOR_SPACE, attrs);
      setAttribute(exif, ExifInterface.TAG_RESOLUTION_UNIT, attrs);
    } catch (IOException e) {
      Log.d("Util.loadExif", e.getMessage());
    }

    return attrs;
  }

  /**
   * Sets each attribute and saves, which rewrites the file's metadata in place. Errors are only
   * logged, so a failed save leaves the caller with no signal.
   */
  public static void updateExif(String fileName, Map<String, String> attrs) {
    try {
      ExifInterface exif = new ExifInterface(fileName);

      for (Map.Entry<String, String> attr : attrs.entrySet()) {
        exif.setAttribute(attr.getKey(), attr.getValue());
      }

      // Nothing is written to the file until saveAttributes, so the loop above can set any number
      // of tags first.
      exif.saveAttributes();
    } catch (IOException e) {
      Log.d("Util.updateComment", e.getMessage());
    }
  }

  /**
   * args[0] holds the formula text. It is checked for a trailing operator and balanced parentheses
   * before parsing, and the cursor starts at 0 and is shared through every nested calcSegment
   * call.
   */
  public static double calcFormula(Sheet table, String[] args, Set<CellValue> circular) {
    String formula = args[0];
    verifyFormula(formula);
    Holder<Integer> pos = new Holder<Integer>(0);
    return calcSegment(formula.toCharArray(), pos, table, circular);
  }

  /**
   * Formats the result with at most four decimals, rounded half up; 1.23456 becomes "1.2346"
   * and 1.23451 becomes "1.2345". Any error is shown as its message text. NumberFormatException
   * must be caught before IllegalArgumentException because it is a subclass of it.
   */
  public static String strCalcFormula(Sheet table, String[] args, Set<CellValue> circular) {
    String str;
    try {
      // "#.####" also drops trailing zeros: 2.50 prints as "2.5" and 3.0 as "3".
      DecimalFormat format = new DecimalFormat("#.####");
      format.setRoundingMode(RoundingMode.HALF_UP);
      str = format.format(calcFormula(table, args, circular));
    } catch (NumberFormatException e) {
      str = "#NOT NUMBER";
    } catch (IllegalArgumentException e) {
      str = e.getMessage();
    }
    return str;
  }

  /**
   * Rejects a null or empty formula with an empty message, which strCalcFormula shows as empty
   * text. It also rejects a trailing operator and parentheses whose opening and closing counts
   * differ.
   */
  public static void verifyFormula(String formula) {
    if ((formula == null) || (formula.isEmpty())) {
      throw new IllegalArgumentException("");
    }

    char[] chars = formula.toCharArray();
    // Only the last character is checked, so "2+" fails here while "+2" reaches calc and is
    // accepted there.
    char ch = chars[chars.length - 1];

    if (ch == '+' || ch == '-' || ch == '/' || ch == 'x') {
      throw new IllegalArgumentException("#ERROR(4)");
    }

    int p = 0;

    // This counts parentheses without checking their order: "(()" leaves 1 and fails, while ")("
    // nets to 0 and passes.
    for (char c : chars) {
      switch (c) {
        case '(':
          p++;
          break;
        case ')':
          p--;
          break;
      }
    }

    if (p != 0) {
      throw new IllegalArgumentException("#ERROR(3))");
    }
  }

  /**
   * Returns one FunctionCall per top-level "(...)" group in the formula; "a(1),b(2)" yields two.
   * Nesting is not tracked, so in "f(g(x))" the first ')' closes the group.
   */
  public static List<FunctionCall> funcList(String formula) {
    int len = formula.length();
    int p = 0;
    int pos = 0;
    FunctionCall call = null;
    List<FunctionCall> list = new LinkedList<FunctionCall>();

    for (int i = 0; i < len; i++) {
      if (p == 0) {
        switch (formula.charAt(i)) {
          case '(':
            call = new FunctionCall();
            String s = formula.substring(pos, i);
            pos = i + 1;
            p++;
            break;
          case ',':
            pos = i + 1;
            break;
        }
      } else if (p == 1) {
        // Inside a group, only ')' is acted on; commas and further '(' are passed over.
        if (formula.charAt(i) == ')') {
          if (call != null) {
            String s = formula.substring(pos, i);
            list.add(call);
          }
          pos = i + 1;
          p--;
        }
      }
    }
    return list;
  }

  /**
   * Picks the UI language and applies it when it differs from the device's. A stored preference
   * wins; without one, Korean and English devices keep their language and all others get English.
   * On API levels above N a new configured context is returned; on older ones the existing
   * resources are updated in place and the same context is returned.
   */
  public static Context updateBaseContextLocale(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    Resources res = context.getResources();
    String deviceLang = res.getConfiguration().locale.getLanguage();
    String lang = sp.getString(STR_LANGUAGE, null);

    // Only applies when nothing is stored; a stored language is used as-is, even one other than
    // Korean or English.
    if ((lang == null) && (deviceLang.compareTo(Locale.KOREA.getLanguage())) != 0 &&
        (deviceLang.compareTo(Locale.ENGLISH.getLanguage())) != 0) {
      // Korean 과 English 이외의 경우에는 English 로 맞춘다.
      lang = Locale.ENGLISH.getLanguage();
    }

    // When the chosen language equals the device language nothing changes, and the default locale
    // is left as it is.
    if ((lang != null) && (deviceLang.compareTo(lang)) != 0) {
      Locale locale = new Locale(lang);
      Locale.setDefault(locale);

      // The branch tests for API levels strictly above N, so API 24 itself takes the
      // updateConfiguration path.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
        Configuration overrideConfiguration = new Configuration(context.getResources().getConfiguration());
        overrideConfiguration.setLocale(locale);
        return context.createConfigurationContext(overrideConfiguration);
      } else {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration,
            resources.getDisplayMetrics());
      }
    }

    return context;
  }

  /**
   * Returns defaultValue for text that is not an int, including null, which Integer.parseInt
   * rejects with NumberFormatException.
   */
  public static int parseInt(String str, int defaultValue) {
    try {
      return Integer.parseInt(str);
    } catch (NumberFormatException e) {
    }
    return defaultValue;
  }

  public static float parseFloat(String str, float defaultValue) {
    try {
      return Float.parseFloat(str);
    } catch (NumberFormatException e) {
    }
    return defaultValue;
  }

  /**
   * Lists the base names of files in path whose extension matches ext without case. With ext
   * "txt", "a.b.TXT" gives "a.b". Returns null when path is not a readable directory.
   */
  public static ArrayList<String> loadFileNames(String path, String ext) {
    File dir = new File(path);
    if (!dir.isDirectory()) {
      return null;
    }
    String[] fileNames = dir.list();
    if (fileNames == null)
      return null;

    ArrayList<String> list = new ArrayList<String>();
    for (String fileName : fileNames) {
      // The extension is what follows the last dot, and names without a dot are skipped.
      int p = fileName.lastIndexOf('.');
      if (p != -1) {
        if (fileName.substring(p + 1).compareToIgnoreCase(ext) == 0) {
          list.add(fileName.substring(0, p));
        }
      }
    }
    return list;
  }

  /**
   * Reads a whole file into a new array sized by available(); returns null when the file cannot be
   * opened or read.
   */
  public static byte[] loadFile(String fileName) {
    byte[] buf;
    try {
      FileInputStream in = new FileInputStream(fileName);
      buf = new byte[in.available()];
      in.read(buf);
      in.close();
    } catch (IOException e) {
      buf = null;
    }
    return buf;
  }

  /**
   * Maps font family names to absolute paths for the .ttf files in one directory under external
   * storage. The family name comes from the name table entry for Windows language ID 1042. Files
   * that cannot be read or have no name table are skipped, and when two files share a family the
   * one listed later wins.
   */
  public static HashMap<String, String> loadFonts(String fontsDir) {
    ArrayList<String> file_directories = new ArrayList<String>();

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      File dir = Environment.getExternalStorageDirectory();
      // fontsDir is appended directly to the storage path, so it has to begin with a separator,
      // e.g. "/Fonts".
      File fontDir = new File(dir.getAbsolutePath() + fontsDir);
      if (fontDir.isDirectory()) {
        file_directories.add(fontDir.getPath());
      }
    }

    HashMap<String, String> fonts = new HashMap<String, String>();

    // 1042 (0x0412): Windows language ID for Korean
    FontNameParser fontNameParser = new FontNameParser(1042);

    for (String file_directory : file_directories) {
      File dir = new File(file_directory);

      // Only select ttf files with the filter
      File[] ttf_files = dir.listFiles(
          new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
              return filename.toLowerCase().endsWith(".ttf");
            }
          }
      );
      if (ttf_files == null)
        continue;
      // Every file is closed in its own finally block, so a bad font cannot leave a reader open
      // before the next one is tried.
      for (File file : ttf_files) {
        FontFileReader fontFileReader = null;
        String fontFamily = null;
        try {
          fontFileReader = new FontFileReader(file, "r");
          try {
            FontNameTable nameTable = fontNameParser.readNameTable(fontFileReader);
            if (nameTable != null) {
              fontFamily = nameTable.familyName;
            }
          } finally {
            fontFileReader.close();
          }
        } catch (IOException e) {
        }

        // Only files that yielded a family name are added; an IOException above leaves fontFamily
        // null and skips the file.
        if (fontFamily != null) {
          fonts.put(fontFamily, file.getAbsolutePath());
        }
      }
    }
    return fonts;
  }
}
