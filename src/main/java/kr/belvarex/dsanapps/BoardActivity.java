/*
 * Captures or picks a photo, draws a caption table that the user edits onto it, and saves the
 * combined JPEG into a folder and file named from chosen table cells. Selecting a cell in the
 * TableView opens one editor view (text, date, image, GPS or formula) inside tableLayout, and
 * onCellChanged writes that editor's value back into the cell. Camera results go through
 * loadCapturedImage and gallery results through onActivityResult; both resize the image, copy EXIF
 * GPS into GPS cells, draw the caption with drawTextLayer, write it with saveImageFile and hand it
 * to setPreviewBitmap. Utils.isScopedStorage picks one of two storage paths throughout: DocFile
 * documents opened through the content resolver, or plain files under the external storage root.
 * The fields fileName, folderName and imageUri link a saved composite to its source so
 * rewriteSavedImage can render it again, and onPause saves the table and settings that onCreate
 * reads back.
 */
package kr.belvarex.dsanapps;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.CalculatorKeyListener;
import app.dialog.FontManager;
import app.dialog.ImageFileFilter;
import app.dialog.MediaScanListener;
import app.dialog.TableView;

import board.ActionClickListener;
import board.BoardTouchListener;
import board.BoardTracker;
import board.DbHelper;
import board.DialogClickListener;
import board.DocumentInfo;
import board.DrawerOpenListener;
import board.FileComparator;
import board.FontFileFilter;
import board.FontNameReader;
import board.ImageApplyClickListener;
import board.ImageItem;
import board.ImageItemClickListener;
import board.ImageListAdapter;
import board.MagnifierView;
import board.PrefixFileFilter;
import board.RecordDialogBuilder;
import board.TextActionClickListener;
import board.TextBackPressListener;
import board.TextKeyListener;
import board.TextPickClickListener;
import board.Tracker;

import kr.belvarex.dsanapps.Util.CellValue;
import kr.belvarex.dsanapps.Util.LayoutCell;
import kr.belvarex.dsanapps.Util.Sheet;
import kr.belvarex.dsanapps.Util.TableLayout;

import storage.DocFile;

import util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the TableView.Listener of its own table: onCellSelected opens an editor, onCellChanged
 * stores the edited value, and onCellPicked appends a picked cell's address to the formula being
 * edited. Most fields are public, and the listener objects created in onCreate are each given this
 * activity.
 */
public class BoardActivity extends Activity implements TableView.Listener {
    /**
     * Set in onCreate and set back to null in onDestroy.
     */
    public static BoardActivity instance;
    /**
     * Fallback table text used when preferences hold no "project_inf"; onCreate replaces it with
     * the R.string.default_init resource before reading preferences. It does not start with
     * "table(", so a table read from it takes the legacy item-number mapping in onCreate.
     */
    public static String defaultProjectInfo = "공사명\n한빛건설사옥//신축공사\n0\n공   종\n토  공\n0\n위   치\n대한민국\n0\n내   용\n토공규준틀,측량깃발\n0\n일   자\n\n1\n";
    public ArrayList projectNames;

    /**
     * These three folders are set only by ensureFolders on scoped storage; on legacy storage the
     * code builds paths from DsanActivity.getRootPath() or the external storage root, and these
     * fields are not assigned.
     */
    public DocFile rootFolder;
    public DocFile originalFolder;
    public DocFile imageFolder;

    public ImageView previewImage; // 미리보기 이미지
    /**
     * Owned by setPreviewBitmap, which recycles the previous bitmap whenever it replaces or clears
     * it, so other code should not recycle this one or keep drawing into it.
     */
    public Bitmap previewBitmap = null;
    public RelativeLayout bottomLayout; // 돋보기와 하단 버튼이 표시되는 레이아웃
    public ImageView bottomButton; // 하단 버튼
    public LinearLayout tableLayout; // 폼(양식)들을 올려놓을 레이아웃
    public TableView tableView; // 테이블 뷰

    public String captureFileName = null; // "yyMMdd000.jpg"
    /**
     * Scoped-storage document of the current camera capture; loadCapturedImage treats null as a
     * failed capture, and deletes the document and resets this field when originals are not kept.
     */
    public DocFile captureFile = null;
    /**
     * fileName and folderName name the last composite written by saveImageFile; onCreate restores
     * them, onPause stores them, and rewriteSavedImage and requestPhotoPermissions use them to
     * find that image again.
     */
    public String fileName = null;
    public String folderName = null;
    /**
     * Source of the current composite; rewriteSavedImage reads from it, so when it is null
     * (original not kept) that method does nothing.
     */
    public Uri imageUri = null;
    /**
     * Rotation passed to Util.resizedBitmapFromUri by rewriteSavedImage; set back to 0 each time a
     * new source image is loaded.
     */
    public float imageRotation = 0f; // 화상회전
    public MagnifierView magnifier; // 돋보기

    /**
     * onCellSelected removes and clears all four editor views before inflating the one for the
     * selected cell's type, so a non-null field means that editor is the one attached to
     * tableLayout.
     */
    public View textDialog = null;
    public View imageDialog = null;
    public View gpsDialog = null;
    public View formulaDialog = null;
    /**
     * Hidden while the image or formula editor is open and made visible again when either closes.
     */
    public View controlPanel = null;

    public float touchX = 0f;
    public float touchY = 0f;
    public boolean touchMoved = false;
    public boolean scaling = false;

    public int positionX = 0; // 가로 방향 위치(0 = 왼쪽, 50 = 중앙, 100 = 오른쪽)
    public int positionY = 0; // 세로 방향 위치(0 = 아래,   50 = 중앙, 100 = 위)

    public float ratioX = 0.2f; // 캡션 가로 비율(캡션 가로 길이 / 원본이미지 가로)
    public float ratioY = 0.2f; // 캡션 세로 비율(캡션 세로 길이 / 원본이미지 세로)

    /**
     * The three item indexes are flat cell numbers, row * columnCount + column, as saveImageFile
     * computes them; for example row 1, column 1 of a two-column table is index 3.
     */
    public int folderIndex = 1; // 폴더로 사용할 표의 항목 번호
    public int fileIndex = 3; // 파일명으로 사용할 표의 항목 번호
    public int fileIndex2 = -1; // 파일명2로 사용할 표의 항목 번호
    public int historyLimit = 50; // 히스토리 리스트의 최대 항목수
    public boolean saveOriginal = true; // 카메라에서 읽어온 원본 이미지를 기기에 저장
    public boolean useFileName2 = false; // 파일명2 사용 여부

    /**
     * Defaults that stay in use only until onWindowFocusChanged reads the laid-out size of
     * previewImage; setPreviewBitmap and placeMagnifier scale against these values.
     */
    public int viewWidth = 1024; // previewImage의 가로 길이
    public int viewHeight = 768; // previewImage의 세로 길이

    /**
     * Both helpers are created on first use, by openTextDb and loadProjectNames, and closed in
     * onDestroy.
     */
    public DbHelper textDbHelper = null;
    public DbHelper projectDbHelper = null;
    /**
     * Replaced by a new BoardTracker each time the window gains focus, with the previous one
     * stopped first, so only the latest tracker runs.
     */
    public Tracker locationTracker = null;
    public ArrayList<String> historyTexts = null;
    public String historyTitle = null;
    public ArrayList<String> pendingDownloads = null;

    /**
     * Passes the context returned by Util.updateBaseContextLocale to the superclass, so resource
     * lookups of this activity go through that wrapped context.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(Util.updateBaseContextLocale(newBase));
    }

    /**
     * Returns true without adding any items, so this activity puts no entries of its own in the
     * options menu.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * True when the last character of input occurs anywhere in symbol, so symbol acts as a set of
     * characters; ("A1+", "+-") is true, ("A1", ")") is false, and an empty input is always false.
     */
    public static boolean endsWithAnyOf(String input, String symbol) {
        if (input.isEmpty() || !symbol.contains(input.substring(input.length() - 1))) {
            return false;
        }
        return true;
    }

    /**
     * Scans from the end over one or more digits, then over one or more uppercase letters; both
     * runs must be non-empty. "3+B12" and "AB7" give true, "12", "b12" and "B12x" give false.
     * Nothing before the letters is checked, so "x2+AB3" is also true.
     */
    public static boolean endsWithCellReference(String input) {
        if (input.isEmpty()) {
            return false;
        }
        // [A-Z]+\d+$
        boolean found = false;
        int i;
        char c;
        for (i = input.length() - 1; i > -1; --i) {
            c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                found = true;
            } else {
                break;
            }
        }
        if (!found) {
            return false;
        }
        // i still points at the first non-digit found above, so the letter scan continues leftward
        // from there.
        found = false;
        for (; i > -1; --i) {
            c = input.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                found = true;
            } else {
                break;
            }
        }
        if (!found) {
            return false;
        }
        // [A-Z]+[0-9]+$ 매칭
        return true;
    }

    /**
     * Uses the same two backward scans as endsWithCellReference, moving pos left once per digit
     * and letter, and returns the text before the reference. "3+C4" gives "3+" and "A1B2" gives
     * "A1"; when either run is missing, for example "3+4", the input comes back unchanged.
     */
    public static String stripTrailingCellReference(String input) {
        if (input.isEmpty()) {
            return input;
        }
        // [A-Z]+\d+$
        int pos = input.length();
        boolean found = false;
        int i;
        char c;
        for (i = pos - 1; i > -1; --i) {
            c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                --pos;
                found = true;
            } else {
                break;
            }
        }
        if (!found) {
            return input;
        }
        found = false;
        for (; i > -1; --i) {
            c = input.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                --pos;
                found = true;
            } else {
                break;
            }
        }
        if (!found) {
            return input;
        }
        // [A-Z]+[0-9]+$ 부분을 잘라냄
        return input.substring(0, pos);
    }

    /**
     * Removes one trailing operator character, where lowercase 'x' stands for multiplication:
     * "C4x" gives "C4", while "C4xx" only loses its last 'x'. Any other last character, or an
     * empty input, returns the input unchanged.
     */
    public static String stripTrailingOperator(String input) {
        if (input.isEmpty()) {
            return input;
        }
        int pos = input.length() - 1;
        switch (input.charAt(pos)) {
        case '+':
        case '-':
        case '/':
        case 'x':
            return input.substring(0, pos);
        default:
            return input;
        }
    }

    /**
     * Expects textDialog to be inflated already (onCellSelected does this) and attaches it to
     * tableLayout. Cell text keeps line breaks as "//", so "Line1//Line2" is shown as two lines
     * here and turned back into "//" by onCellChanged when the edit is applied.
     */
    public final void setupTextDialog(int paramType, final LayoutCell focus) {
        final MyEditText editText = textDialog.findViewById(R.id.text);
        ImageButton imageButton = textDialog.findViewById(R.id.imageButton);

        editText.setOnBackPressListener(new TextBackPressListener(this));

        // Type 5 gets a signed decimal keyboard and the key listener, and its pick button is
        // hidden; every other type, which covers text (0) and date (1) from onCellSelected, keeps
        // the button wired to the text picker.
        switch (paramType) {
        case 5: // 숫자 입력 파라미터
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            imageButton.setVisibility(View.GONE);
            editText.setOnKeyListener(new TextKeyListener(this));
            break;
        default: // 그 외 파라미터(텍스트 선택)
            imageButton.setOnClickListener(new TextPickClickListener(this, paramType, focus, editText));
        }
        tableLayout.addView(textDialog);

        // 이전 값을 텍스트 박스에 채움
        editText.setText(focus.value.text.replace("//", "\n"));

        // 키보드 표시
        focusTextEditor();
    }

    /**
     * Does nothing when no text editor is open. Selecting all the existing text first means the
     * next keystroke replaces the old value instead of appending to it; the keyboard is requested
     * only if the editor actually took focus.
     */
    public final void focusTextEditor() {
        if (textDialog == null) {
            return;
        }
        MyEditText editView = textDialog.findViewById(R.id.text);

        // 기존 텍스트는 모두 선택 상태가 되도록 함
        editView.selectAll();

        // 텍스트 에디터에 포커스를 준다
        if (editView.requestFocus()) {
            // 키보드를 표시함
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.showSoftInput(editView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Positions the magnifier as a rectangle over the image shown inside previewImage. It first
     * finds the fitted, centred image area, sizes the magnifier to the caption's share of the
     * image (ratioX, ratioY, set by drawTextLayer), then turns a drag of dx, dy pixels into a
     * change of the 0–100 position percentages and clamps them.
     */
    public final void placeMagnifier(float dx, float dy, boolean save) {
        // 미리보기 돋보기의 위치 설정
        Drawable d = previewImage.getDrawable();

        int iw = d.getIntrinsicWidth(); // 이미지의 고유 가로 길이
        int ih = d.getIntrinsicHeight(); // 이미지의 고유 세로 길이

        Rect bounds = new Rect();
        previewImage.getDrawingRect(bounds);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) magnifier.getLayoutParams();

        int width1 = viewWidth - previewImage.getPaddingLeft() - previewImage.getPaddingRight();
        int height1 = viewHeight - previewImage.getPaddingTop() - previewImage.getPaddingBottom();

        // Fit scale that keeps the aspect ratio: a 1000x800 view with no padding and a 2000x1000
        // image gives s = min(0.5, 0.8) = 0.5, so the image fills 1000x500 and os2 below is
        // (800-500)/2 = 150.
        float s = Math.min((float) width1 / iw, (float) height1 / ih);
        int width2 = (int) (iw * s);
        int height2 = (int) (ih * s);

        param.width = Math.round(width2 * ratioX);
        param.height = Math.round(height2 * ratioY);

        int os1 = (width1 - width2) / 2 + previewImage.getPaddingLeft(); // X축 오프셋(이미지 왼쪽 패딩 포함)
        int os2 = (height1 - height2) / 2 + previewImage.getPaddingTop(); // Y축 오프셋(이미지 위쪽 패딩 포함)

        // Pixel drag is measured against the free travel, image size minus magnifier size. With
        // width2 1000 and a 200-wide magnifier the travel is 800, so dx 80 moves positionX 50 to
        // 60 and leftMargin becomes 60*800/100 = 480. Y is subtracted because 100 means top and a
        // downward drag has positive dy.
        int pox = positionX + (int) (dx * 100f / (width2 - param.width));
        int poy = positionY - (int) (dy * 100f / (height2 - param.height));

        // Clamping keeps the magnifier inside the image area however far the finger moves past its
        // edges.
        if (pox < 0) {
            pox = 0;
        }
        if (pox > 100) {
            pox = 100;
        }
        if (poy < 0) {
            poy = 0;
        }
        if (poy > 100) {
            poy = 100;
        }

        param.leftMargin = os1 + (pox * (width2 - param.width) / 100);
        // Inverted because poy 0 is the bottom: with height2 500, a 100-tall magnifier and os2
        // 150, poy 0 gives topMargin 150 + 100*400/100 = 550, the bottom of the image.
        param.topMargin = os2 + ((100 - poy) * (height2 - param.height) / 100);

        magnifier.setLayoutParams(param);
        // positionX, positionY를 갱신
        if (save) {
            // Positions are stored only when save is true; setPreviewBitmap calls with (0, 0,
            // false) just to re-lay out the magnifier at the stored position.
            positionX = pox;
            positionY = poy;
        }
    }

    // 원본 이미지를 현재 회전값으로 다시 읽어 캡션을 그려넣고 저장된 파일을 덮어씀
    public final void rewriteSavedImage() {
        // Re-reads the source at imageUri with the current imageRotation, draws the caption again
        // and writes over the file found from folderName and fileName, keeping the EXIF read from
        // the source. If no saved file is found, nothing is written and the preview stays cleared.
        if (imageUri == null) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // "ImageSize" is the size limit handed to Util.resizedBitmapFromUri, 2048 when never set.
        int imageSize = pref.getInt("ImageSize", 2048);
        Bitmap bitmap;
        try {
            bitmap = Util.resizedBitmapFromUri(getContentResolver(), imageUri, imageSize, imageRotation);
        } catch (OutOfMemoryError error) {
            Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The old preview is released only after decoding succeeds; on a decode error the method
        // returns before this and the current preview stays.
        setPreviewBitmap(null);
        if (bitmap != null) {
            // A Canvas can only draw into a mutable bitmap, so an immutable decode is copied to
            // ARGB_8888 first and the original recycled.
            if (!bitmap.isMutable()) {
                Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (copiedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = copiedBitmap;
                }
            }
            // EXIF comes from the source rather than the saved composite, so the rewritten file
            // gets the source's metadata back.
            Map exif = Util.loadExif(this, imageUri);
            if (fileName != null) {
                if (Utils.isScopedStorage()) {
                    DocFile savedFile = Utils.findImageFile(this, rootFolder, folderName, fileName);
                    if (savedFile != null) {
                        Uri savedUri = savedFile.uri;
                        // captured is false here, the same value the gallery path uses, while
                        // loadCapturedImage passes true for a fresh camera shot.
                        drawTextLayer(pref, false, new Canvas(bitmap));
                        try {
                            OutputStream stream = getContentResolver().openOutputStream(savedUri);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            stream.close();
                            Utils.writeExif(this, savedUri, exif);
                        } catch (Exception ex) {
                            showErrorToast(ex.getMessage());
                        }
                        // setPreviewBitmap takes over the bitmap and may recycle it after scaling,
                        // so it must come after the JPEG has been written.
                        setPreviewBitmap(bitmap);
                    }
                } else {
                    File savedFile = new File(DsanActivity.getImagePath(folderName, fileName));
                    if (savedFile.exists()) {
                        drawTextLayer(pref, false, new Canvas(bitmap));
                        try {
                            FileOutputStream stream = new FileOutputStream(savedFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            stream.close();
                            String absolutePath = savedFile.getAbsolutePath();
                            Util.updateExif(absolutePath, exif);
                            // A media scan makes the gallery pick up the new content of the
                            // overwritten file.
                            MediaScannerConnection.scanFile(this, new String[]{ absolutePath }, null,
                                new MediaScanListener(this));
                        } catch (Exception ex) {
                            showErrorToast(ex.getMessage());
                        }
                        setPreviewBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Builds FontManager.fontMap, a map from each font's internal name to a file path, which
     * drawTextLayer looks up with the "fontInfoS" preference. When two files carry the same font
     * name, the one read later replaces the earlier entry.
     */
    public final void loadFonts() {
        // Scoped storage gives only document Uris, so each .ttf document is copied to a temporary
        // file; FontNameReader reads a File and Typeface.createFromFile needs a path.
        if (Utils.isScopedStorage()) {
            ContentResolver resolver = getContentResolver();
            DocFile folder = DsanActivity.fontFolder;

            HashMap fontFiles = new HashMap(); // String -> String, 폰트 이름 -> 임시 파일 경로
            if (folder != null && folder.isDirectory()) {
                FontNameReader retriever = new FontNameReader();
                DocFile[] list = folder.listFiles();
                for (DocFile df : list) {
                    String name = Utils.queryString(df.context, df.uri, OpenableColumns.DISPLAY_NAME);
                    // Only the display name's extension is checked, without regard to case, so
                    // "Font.TTF" is accepted and other files are skipped before any copy is made.
                    if (!name.toLowerCase().endsWith(".ttf")) {
                        continue;
                    }
                    try {
                        File tmpFile = File.createTempFile("tmp", ".ttf");
                        // Temporary copies are removed when the JVM exits if nothing deletes them
                        // earlier; onDestroy and the next loadFonts call delete them explicitly.
                        tmpFile.deleteOnExit();
                        // TTF 파일을 복사
                        InputStream in = resolver.openInputStream(df.uri);
                        OutputStream out = new FileOutputStream(tmpFile);
                        Utils.copyStream(in, out);
                        in.close();
                        out.close();

                        // TTF 파일의 폰트 이름을 획득
                        String fontName = null;
                        try {
                            // An unreadable font leaves fontName null and is dropped below instead
                            // of aborting the whole scan.
                            fontName = retriever.read(tmpFile);
                        } catch (IOException ignored) {
                            // no code
                        }

                        if (fontName != null) {
                            fontFiles.put(fontName, tmpFile.getAbsolutePath());
                        } else {
                            // A copy whose name could not be read is deleted at once because no
                            // map entry will point to it.
                            tmpFile.delete();
                        }
                    } catch (IOException ex) {
                        Log.d("loadFonts", ex.getMessage());
                    }
                }
            }
            // The previous map's temporary files are deleted only after the new copies exist; each
            // copy has its own createTempFile name, so this never deletes a file from the new map.
            if (FontManager.fontMap != null) {
                // 기존 temp 파일을 삭제
                for (Map.Entry kv : FontManager.fontMap.entrySet()) {
                    File tmpFile = new File((String) kv.getValue());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }

            FontManager.fontMap = fontFiles;
        } else {
            // Legacy storage reads fonts in place from DONGSAN/FONTS under the external storage
            // root, so the map points at the real font files and nothing is copied.
            File root = Environment.getExternalStorageDirectory();
            File fontFolder = new File(root.getAbsolutePath() + "/DONGSAN/FONTS");
            HashMap fontFiles = new HashMap(); // String -> String, 폰트 이름 -> 파일 경로
            if (fontFolder.isDirectory()) {
                File[] list = fontFolder.listFiles(new FontFileFilter());
                FontNameReader retriever = new FontNameReader();
                if (list != null) {
                    for (File file : list) {
                        String fontName = null;
                        try {
                            fontName = retriever.read(file);
                        } catch (IOException ignored) {
                            // no code
                        }
                        if (fontName != null) {
                            fontFiles.put(fontName, file.getAbsolutePath());
                        }
                    }
                }
            }

            FontManager.fontMap = fontFiles;
        }
    }

    /**
     * The preview's real size is known only once it has been laid out, so it is read here instead
     * of in onCreate.
     */
    @Override
    public final void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) {
            // 미리보기 뷰의 크기를 획득
            viewWidth = previewImage.getWidth();
            viewHeight = previewImage.getHeight();

            // Stopping the old tracker before starting a new one keeps repeated focus changes from
            // leaving several trackers running.
            if (locationTracker != null) {
                locationTracker.stop();
            }
            (locationTracker = new BoardTracker(this, this)).start();
        }
    }

    /**
     * Applies a table layout plus its settings text, where extra holds "key=value" lines split at
     * the first '=' (so "a=b=c" stores key "a" with value "b=c") and lines without '=' are
     * skipped. A missing json or extra shows a toast and changes nothing; a non-numeric index
     * value makes Integer.parseInt throw before the table is rebuilt.
     */
    public final void loadTableSettings(String json, String extra) {
        if (json == null || extra == null) {
            Toast.makeText(this, R.string.not_found, Toast.LENGTH_LONG).show();
            return;
        }
        HashMap<String, String> kv = new HashMap<>();
        // key=value 형식의 줄들을 읽음
        for (String pair : extra.replaceAll("\r\n", "\n").split("\n")) {
            if (pair.length() == 0) {
                continue;
            }
            int i = pair.indexOf('=', 0);
            if (i == -1) {
                continue;
            }
            String key = pair.substring(0, i);
            String value = pair.substring(i + 1);
            kv.put(key, value);
        }

        int newFolderIndex;
        int newFileIndex;
        int newFileIndex2 = -1;

        // A "table(" layout stores flat cell indexes directly. Any other layout stores item
        // numbers, mapped by n * 2 + 1, so folder item 0 becomes index 1 and file item 1 becomes
        // index 3, the field defaults; that format has no second file name, so newFileIndex2 stays
        // -1.
        if (json.startsWith("table(")) {
            newFolderIndex = Integer.parseInt(Util.GetProfileString(kv, "folderName", "1"));
            newFileIndex = Integer.parseInt(Util.GetProfileString(kv, "fileName", "3"));
            newFileIndex2 = Integer.parseInt(Util.GetProfileString(kv, "fileName2", "-1"));
        } else {
            newFolderIndex = Integer.parseInt(Util.GetProfileString(kv, "folderName", "0")) * 2 + 1;
            newFileIndex = Integer.parseInt(Util.GetProfileString(kv, "fileName", "1")) * 2 + 1;
        }
        // 테이블 레이아웃 설정 변경
        tableView.createTable(json, true);

        // With no table the count stays 0, so every index below falls back to its empty value.
        int cellCount = 0; // 셀의 전체 개수
        Sheet table = tableView.table;
        if (table != null) {
            cellCount = table.rowCount * table.columnCount;
        }

        // 새 테이블에 없는 셀이면 클리어
        if (newFolderIndex > -1 && newFolderIndex < cellCount) {
            // An index outside the new table falls back to cell 0; for example fileName 7 in a 3x2
            // table (6 cells) becomes 0.
            folderIndex = newFolderIndex;
        } else {
            folderIndex = 0;
        }
        if (newFileIndex > -1 && newFileIndex < cellCount) {
            fileIndex = newFileIndex;
        } else {
            fileIndex = 0;
        }
        // The second file name is switched on only when its index lies inside the table; otherwise
        // it is set to -1 and switched off.
        if (newFileIndex2 > -1 && newFileIndex2 < cellCount) {
            fileIndex2 = newFileIndex2;
            useFileName2 = true;
        } else {
            fileIndex2 = -1;
            useFileName2 = false;
        }
    }

    /**
     * Called through the table listener. Whichever editor is open decides what happens: text and
     * formula editors write their value into cell, and close removes the editor. The formula
     * editor is removed even when close is false; close only decides whether the keyboard is
     * hidden there.
     */
    @Override
    public final void onCellChanged(LayoutCell cell, boolean close, boolean showBottom) {
        if (showBottom) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
        if (textDialog != null) {
            // 입력된 텍스트를 셀에 반영
            EditText text = textDialog.findViewById(R.id.text);
            // Newlines typed in the editor are stored as "//", the line separator drawTextLayer
            // splits on.
            String value = text.getText().toString().replace("\n", "//");
            // A null cell, or text equal to the stored value, skips both the write and the
            // relayout.
            if (cell != null && value.compareTo(cell.value.text) != 0) {
                cell.value.text = value;
                tableView.requestLayout();
            }
            if (close) {
                hideKeyboard(text);
                tableLayout.removeView(textDialog);
                textDialog = null;
            }
        } else if (imageDialog != null) {
            if (close) {
                hideKeyboard(imageDialog);
                tableLayout.removeView(imageDialog);
                imageDialog = null;
                controlPanel.setVisibility(View.VISIBLE);
            }
        } else if (gpsDialog != null) {
            if (close) {
                hideKeyboard(gpsDialog);
                tableLayout.removeView(gpsDialog);
                gpsDialog = null;
                controlPanel.setVisibility(View.VISIBLE);
            }
        } else if (formulaDialog != null) {
            // 입력된 계산식을 셀에 반영
            String value = ((TextView) formulaDialog.findViewById(R.id.formula)).getText().toString()
                .replace("\n", "//");
            // The formula lives in args[0]; a cell with no args gets a new two-element array whose
            // second entry is "4".
            if (cell != null && (cell.value.args == null || value.compareTo(cell.value.args[0]) != 0)) {
                CellValue param = cell.value;
                String[] extras = param.args;
                if (extras == null) {
                    param.args = new String[]{ value, "4" };
                } else {
                    extras[0] = value;
                }
                tableView.requestLayout();
            }
            if (close) {
                hideKeyboard(formulaDialog);
            }
            tableLayout.removeView(formulaDialog);
            tableView.cancelPick();
            formulaDialog = null;
            controlPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether the image file was found; the result of the delete call itself is not
     * checked on either storage path.
     */
    public static boolean deleteImage(BoardActivity context, String folder, String fileName) {
        if (Utils.isScopedStorage()) {
            DocFile imageFile = Utils.findImageFile(context, context.rootFolder, folder, fileName);
            if (imageFile == null) {
                return false;
            }
            // DocFile.delete's result is ignored, so true is returned once the document was found.
            imageFile.delete();
        } else {
            File target = new File(DsanActivity.getImagePath(folder, fileName));
            if (target.isFile()) {
                target.delete();
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes raw bytes under fileName in the image folder. On scoped storage an existing document
     * of that name is reused, otherwise one is created with type image/jpeg whatever the bytes
     * are; on legacy storage FileOutputStream replaces any existing file. I/O errors become a
     * toast.
     */
    public static void saveImage(BoardActivity context, String fileName, byte[] content) {
        try {
            if (Utils.isScopedStorage()) {
                // DONGSAN/IMAGE 폴더에 이미지 파일을 저장
                String mime_type = "image/jpeg"; // MIME 타입
                DocFile targetFile = Utils.findFile(context, context.imageFolder, fileName); // 기존 파일을 찾음
                if (targetFile == null) {
                    // 신규 파일을 생성
                    targetFile = context.imageFolder.createFile(mime_type, fileName);
                }
                if (targetFile == null) {
                    // 파일 생성에 실패
                    Toast.makeText(context, R.string.fail_createfile, Toast.LENGTH_LONG).show();
                } else {
                    // 파일의 출력스트림을 열고 이미지 데이터를 기록함
                    OutputStream stream = context.getContentResolver().openOutputStream(targetFile.uri);
                    stream.write(content);
                    stream.close();
                }
            } else {
                // DONGSAN/IMAGE 폴더에 이미지 파일을 저장
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                OutputStream stream = new FileOutputStream(rootPath + "/DONGSAN/IMAGE" + File.separator + fileName);
                stream.write(content);
                stream.close();
            }
        } catch (IOException ex) {
            context.showErrorToast(ex.getMessage());
        }
    }

    /**
     * Handles a finished camera capture: checks the capture exists, decodes it at the "ImageSize"
     * limit, copies its EXIF GPS into GPS cells, draws the caption and saves the composite.
     * Afterwards the original is either kept as imageUri for later re-rendering or deleted,
     * depending on saveOriginal.
     */
    public final void loadCapturedImage() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final int imageSize = pref.getInt("ImageSize", 2048);

        Uri captureUri = null;
        // A null captureFile is treated as a capture that never happened: the preview is cleared
        // and a failure toast shown.
        if (Utils.isScopedStorage()) {
            if (captureFile == null) {
                // 카메라가 작동하지 않았으면
                setPreviewBitmap(null);
                showResToast(R.string.fail_captureImage);
                return;
            }
            // Storing the name as "lastFileName" lets nextFileName continue numbering from it on
            // scoped storage, where it does not list the folder.
            if (captureFileName != null) {
                // lastFileName 기록
                SharedPreferences.Editor e = pref.edit();
                e.putString("lastFileName", captureFileName);
                e.commit();
            }
            captureUri = captureFile.uri;
        } else {
            File file = new File(DsanActivity.getRootPath() + "/ORIGINAL", captureFileName);
            if (!file.exists()) {
                // 카메라가 작동하지 않았으면
                setPreviewBitmap(null);
                showResToast(R.string.fail_captureImage);
                return;
            }
            captureUri = Uri.fromFile(file);
        }

        Bitmap bitmap = null;

        // 기존 미리보기 이미지를 해제
        setPreviewBitmap(null);
        // A decode exception or out-of-memory error only shows a toast; bitmap stays null and the
        // block below is skipped, leaving the preview cleared.
        try {
            bitmap = Util.resizedBitmapFromUri(getContentResolver(), captureUri, imageSize, 0f);
        } catch (Exception ex) {
            showErrorToast(ex.getMessage());
        } catch (OutOfMemoryError error) {
            showResToast(R.string.save_image_over_size);
        }

        // 텍스트 레이어를 그려넣고 사진을 갤러리에 저장
        if (bitmap != null) {
            // Copied to a mutable ARGB_8888 bitmap because the Canvas created below cannot draw
            // into an immutable one.
            if (!bitmap.isMutable()) {
                Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                if (copiedBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = copiedBitmap;
                }
            }
            // EXIF 정보 읽어옴
            Map exif = Util.loadExif(this, captureUri);

            // 캡처된 이미지에 GPS 좌표를 입력함
            String coord1 = (String) exif.get(ExifInterface.TAG_GPS_LATITUDE);
            // GPS is written into the table before drawTextLayer so that GPS cells in the caption
            // show this photo's location.
            String coord2 = (String) exif.get(ExifInterface.TAG_GPS_LONGITUDE);
            if (coord1 != null && coord2 != null) {
                applyGpsCoordinates(coord1, coord2, (String) exif.get(ExifInterface.TAG_GPS_LATITUDE_REF),
                    (String) exif.get(ExifInterface.TAG_GPS_LONGITUDE_REF));
            }

            // 텍스트 레이어를 그려넣음
            drawTextLayer(pref, true, new Canvas(bitmap));

            // 이미지 파일 기록
            saveImageFile(bitmap, exif);
            // The composite must be saved before this call, because setPreviewBitmap may recycle
            // the bitmap after scaling it.
            setPreviewBitmap(bitmap); // 미리보기에 표시

            // A fresh capture starts unrotated for any later rewriteSavedImage.
            imageRotation = 0f;
            // With originals kept, the capture becomes imageUri and the bottom button and
            // magnifier are shown so the caption can be moved and redrawn. Otherwise imageUri is
            // cleared, those controls are hidden and the capture is deleted, since nothing could
            // render it again.
            if (saveOriginal) {
                imageUri = captureUri; // 원본 이미지를 컨트롤에 등록
                // 하단 버튼 보임
                if (bottomButton.getVisibility() == View.GONE) {
                    bottomButton.setVisibility(View.VISIBLE);
                }
                // 돋보기 보임
                if (magnifier.getVisibility() == View.GONE) {
                    magnifier.setVisibility(View.VISIBLE);
                }
            } else {
                imageUri = null;
                // 하단 버튼 숨김
                if (bottomButton.getVisibility() == View.VISIBLE) {
                    bottomButton.setVisibility(View.GONE);
                }
                // 돋보기 숨김
                if (magnifier.getVisibility() == View.VISIBLE) {
                    magnifier.setVisibility(View.GONE);
                }

                // 카메라로 촬영된 원본 이미지를 삭제함
                if (Utils.isScopedStorage()) {
                    // The document is deleted and the field reset to null.
                    if (captureFile != null) {
                        // 원본 파일을 삭제
                        captureFile.delete();
                        captureFile = null;
                    }
                } else {
                    File file = new File(DsanActivity.getRootPath() + "/ORIGINAL", captureFileName);
                    if (file.exists()) {
                        String path = null;
                        try {
                            // The canonical path is used because it is matched against
                            // MediaStore's DATA column below.
                            path = file.getCanonicalPath();
                        } catch (IOException e) {
                            path = file.getAbsolutePath();
                        }

                        // The MediaStore row is removed only when the file was really deleted, so
                        // the gallery keeps no entry for a missing file.
                        if (file.delete()) {
                            ContentResolver cr = getContentResolver();
                            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Images.Media.DATA + "=?", new String[]{ path });
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a capture name from the current date as six digits yyMMdd plus a three-digit counter,
     * e.g. prefix plus "000.jpg". On scoped storage it returns only the name; on legacy storage it
     * returns the full path in ORIGINAL. Both set captureFileName. It returns null when the
     * original folder is missing (scoped) or no free name exists (legacy).
     */
    public final String nextFileName() {
        String prefix = new SimpleDateFormat("yyMMdd").format(new Date());
        int number = 0; // 번호의 초깃값
        if (Utils.isScopedStorage()) {
            if (originalFolder == null) {
                return null;
            }
            // 마지막으로 사용된 파일명과 연속번호를 획득
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            String lastPrefix = pref.getString("lastFileName", null);
            // The counter continues only when the stored name starts with today's prefix: a stored
            // name ending "007.jpg" gives substring(6) = "007.jpg", then "007", 7, and the next
            // number 8. Any other prefix starts again from 0.
            if (lastPrefix != null && prefix.length() <= lastPrefix.length() && prefix.equals(lastPrefix.substring(0, prefix.length()))) {
                // 같은 날짜이면 직전의 번호를 기준으로 다음 번호를 결정, 번호 형식이 이상하면 초기화
                try {
                    // A malformed remainder throws, and the catches below restart numbering at 0.
                    number = Integer.parseInt(lastPrefix.substring(6).split("\\.")[0]) + 1;
                } catch (IndexOutOfBoundsException ignored) {
                    number = 0;
                } catch (NumberFormatException ignored) {
                    number = 0;
                }
            }

            // %03d pads to three digits but does not truncate, so numbers from 1000 on produce
            // four-digit names. The scoped branch does not check whether the name already exists.
            String fileName = String.format("%s%03d.jpg", prefix, number);
            captureFileName = fileName;

            return fileName;
        } else {
            String captureFolder = DsanActivity.getRootPath() + "/ORIGINAL";
            // 원본 폴더를 읽고 파일명이 적합하면 번호를 끌어옴
            File folder = new File(captureFolder);
            if (folder.isDirectory()) {
                File[] files = folder.listFiles(new PrefixFileFilter(prefix));
                if (files.length > 0) {
                    // 파일이 여럿 있으면 정렬해서 다음 번호를 추정
                    Arrays.sort(files, new FileComparator(0));
                    // The number of whichever file sorts first under FileComparator(0) is taken
                    // and one added; a name whose part after the six-digit prefix is not a number
                    // restarts at 0.
                    try {
                        // 번호 형식이 이상하면 초기화
                        number = Integer.parseInt(files[0].getName().substring(6).split("\\.")[0]) + 1;
                    } catch (IndexOutOfBoundsException ignored) {
                        number = 0;
                    } catch (NumberFormatException ignored) {
                        number = 0;
                    }
                }
            }
            // Starting from the estimated number, each candidate is tried until one does not
            // exist, giving up at 10000 and returning null.
            while (number < 10000) {
                String fileName = String.format("%s%03d.jpg", prefix, number);
                // captureFileName is updated on every attempt, so when a path is returned it holds
                // that path's file name.
                captureFileName = fileName;
                String filePath = String.format("%s/%s", captureFolder, fileName);
                File file = new File(filePath);
                if (!file.exists()) {
                    return filePath;
                }

                ++number; // 파일이 존재하면 다음 번호로 시도
            }
            return null;
        }
    }

    /**
     * Makes sure the ORIGINAL capture folder exists and, on scoped storage, copies the root and
     * image folders from DsanActivity. Callers treat false as fatal: they show a toast, set
     * RESULT_CANCELED and finish.
     */
    public final boolean ensureFolders() {
        if (Utils.isScopedStorage()) {
            // Scoped storage depends on DsanActivity having set both folders already; without them
            // nothing can be created.
            if (DsanActivity.rootFolder == null || DsanActivity.imageFolder == null) {
                return false;
            }
            DocFile docDir = Utils.getOrCreateFolder(this, DsanActivity.rootFolder, "ORIGINAL");
            if (docDir == null) {
                return false;
            }
            rootFolder = DsanActivity.rootFolder;
            originalFolder = docDir;
            imageFolder = DsanActivity.imageFolder;
            return true;
        } else {
            File captureFolder = new File(DsanActivity.getRootPath() + "/ORIGINAL");
            if (captureFolder.isDirectory()) {
                // no code
            } else {
                // mkdirs failing with the folder still missing is the only legacy failure case.
                if (!captureFolder.mkdirs()) {
                    return false;
                }
            }
            return true;
        }
    }

    // 이미지 폴더의 썸네일 목록을 읽어 ListView에 표시
    public final void populateImageList(ListView listView, String path) {
        // Fills listView with a built-in "@default" entry followed by every .jpg or .png in the
        // image folder, each with a 60dp thumbnail, then selects the entry whose name equals path.
        // A file that cannot be found or decoded is skipped instead of stopping the list.
        ArrayList entries = new ArrayList();
        // 썸네일 크기
        int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
        // The launcher icon serves both as the "@default" thumbnail and as the image drawTextLayer
        // draws for a cell whose text is "@default".
        Bitmap defaultThumbnail = Util.resizedBitmapResource(getResources(), R.drawable.ic_launcher, thumbSize, thumbSize);
        // 기본 이미지 항목 추가
        entries.add(new ImageItem(getString(R.string.default_image), "@default", defaultThumbnail));
        if (Utils.isScopedStorage()) {
            // 이미지 파일을 검색하여 기록
            HashMap<String, DocumentInfo> imageFiles = Utils.listFiles(this, imageFolder);
            // HashMap iteration order is unspecified, so on scoped storage the files appear in no
            // particular order after the default entry.
            for (Map.Entry<String, DocumentInfo> entry : imageFiles.entrySet()) {
                String fileName = entry.getKey();
                int dot = fileName.lastIndexOf('.');
                if (dot == -1) {
                    continue;
                }
                DocumentInfo info = entry.getValue();
                String extension = fileName.substring(dot + 1);
                // Extension matching ignores case, so "PHOTO.JPG" is listed while a name without a
                // dot was already skipped above.
                if (extension.compareToIgnoreCase("jpg") != 0 && extension.compareToIgnoreCase("png") != 0) {
                    continue;
                }
                try {
                    // A document Uri is built from the tree Uri and the listed documentId so the
                    // thumbnail can be opened through the content resolver.
                    Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(imageFolder.uri, info.documentId);
                    DocFile docFile = DocFile.fromUri(this, treeUri);
                    Bitmap thumbnail = Utils.decodeBitmap(getContentResolver(), docFile.uri, thumbSize, thumbSize);
                    entries.add(new ImageItem(info.name, info.name, thumbnail));
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
        } else {
            // 이미지 파일을 검색하여 기록
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            File imageFolder = new File(rootPath + "/DONGSAN/IMAGE");
            if (imageFolder.isDirectory()) {
                File[] imageFiles = imageFolder.listFiles(new ImageFileFilter(null));
                for (File f : imageFiles) {
                    String path2 = null;
                    try {
                        // The canonical path is preferred, with the absolute path used when it
                        // cannot be resolved.
                        path2 = f.getCanonicalPath();
                    } catch (IOException ignored) {
                        path2 = f.getAbsolutePath();
                    }
                    try {
                        Bitmap thumbnail = Util.resizedBitmapFromFile(path2, thumbSize, thumbSize);
                        entries.add(new ImageItem(f.getName(), f.getName(), thumbnail));
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }
            } else {
                // 폴더가 없으면 새로 생성
                imageFolder.mkdirs();
            }
        }
        // ListView에 이미지 목록 표시
        ImageListAdapter listAdapter = new ImageListAdapter(this, entries);
        listView.setAdapter(listAdapter);
        // 항목 선택시의 리스너
        listView.setOnItemClickListener(new ImageItemClickListener(listAdapter));
        // path와 일치하는 항목을 선택 상태로 함
        ArrayList items = listAdapter.items;
        // index walks the adapter's items until a name matches; if none does it ends equal to the
        // item count and the selection set by the adapter is left as it is.
        int index = 0;
        for (Object e : items) {
            if (((ImageItem) e).name.compareTo(path) == 0) {
                break;
            }
            ++index;
        }
        if (index != items.size()) {
            listAdapter.selectedIndex = index;
        }
        listAdapter.notifyDataSetChanged();
    }

    // 캡션(표)을 캔버스에 그려넣음
    public final void drawTextLayer(SharedPreferences pref, boolean captured, Canvas canvas) {
        // Draws the caption table from tableView.toTableModel(captured) onto the canvas, using
        // saved font size, position, colour scheme and font. It also stores the caption's share of
        // the image in ratioX and ratioY, which placeMagnifier uses to size the magnifier. A null
        // model draws nothing and leaves the ratios unchanged.
        Sheet caption = tableView.toTableModel(captured);
        if (caption == null) {
            return;
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // These preference keys hold the caption settings; "positionX" and "positionY" are also
        // read by setPreviewBitmap so the magnifier sits where the caption is drawn.
        int fontSize = pref.getInt("fontSize", 21);
        int posX = pref.getInt("positionX", 0);
        int posY = pref.getInt("positionY", 0);
        int colorInfo = pref.getInt("colorInfo", 0);
        String fontInfo = pref.getString("fontInfoS", "");
        float size = fontSize;
        // 이미지의 긴 변 1024 기준으로 글자 크기를 비례시킴
        float textSize = size / 21.0F * ((width > height ? (float) width : height) / 1024.0F) * size;
        // textSize is fontSize/21 * longSide/1024 * fontSize, so it grows with the image and with
        // the square of fontSize: fontSize 21 on a 2048x1536 image gives 1 * 2 * 21 = 42, while
        // fontSize 42 gives 2 * 2 * 42 = 168.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        HashMap fonts = FontManager.fontMap;
        String fontPath;
        Typeface typeface;
        // A font is used only when FontManager.fontMap has an entry for the saved name; otherwise
        // the default typeface is used, and either way it is made bold.
        if (fonts != null && (fontPath = (String) fonts.get(fontInfo)) != null) {
            typeface = Typeface.createFromFile(fontPath);
        } else {
            typeface = null;
        }
        paint.setTypeface(Typeface.create(typeface == null ? Typeface.DEFAULT : typeface, Typeface.BOLD));
        TableLayout layout = Util.loadCells(caption, paint);
        // Caption extent is the end offset of its last column and last row, so caption.columnCount and
        // caption.rowCount must both be at least 1 or these indexes fall outside the arrays.
        float captionWidth = layout.columnWidths[caption.columnCount - 1];
        // The caption size is taken from the end offsets of the last column and the last row in
        // the measured layout.
        float captionHeight = layout.rowHeights[caption.rowCount - 1];
        float imageWidth = width;
        // Same 0–100 convention as the magnifier: posX 0 is left, and posY 100 is the top because
        // top uses 100 - posY. A 548-wide caption on a 2048-wide image at posX 50 gets left
        // (2048-548)*50/100 = 750.
        float left = (imageWidth - captionWidth) * posX / 100.0F;
        float right = left + captionWidth;
        float imageHeight = height;
        float top = (100.0F - posY) * (imageHeight - captionHeight) / 100.0F;
        float bottom = top + captionHeight;
        // Updated on every draw so the magnifier always reflects the size of the latest caption.
        ratioX = captionWidth / imageWidth;
        ratioY = captionHeight / imageHeight;
        // Scheme 0 is black text on a white box; 1 and 2 have no box and draw each part twice,
        // first a 3px white stroke and then black fill, giving an outline that shows on any photo;
        // 2 also leaves out all grid lines.
        if (colorInfo == 0) {
            // 흰 바탕
            Paint background = new Paint();
            background.setColor(Color.WHITE);
            canvas.drawRect(left, top, right, bottom, background);
        }
        int[] offsets;
        int[] colors;
        Paint.Style[] styles;
        int[] strokeWidths;
        Paint[] paints;
        if (colorInfo != 0) {
            if (colorInfo != 1 && colorInfo != 2) {
                paints = null;
                offsets = null;
                colors = null;
                styles = null;
                strokeWidths = null;
            } else {
                // 흰 외곽선 + 검은 글자
                paints = new Paint[2];
                (paints[0] = new Paint()).setColor(Color.WHITE);
                // Only the white pass has a wider stroke; the black line paint keeps its default
                // width.
                paints[0].setStrokeWidth(3.0F);
                (paints[1] = new Paint()).setColor(Color.BLACK);
                // The offsets set how far each pass's border lines are inset from the cell edges,
                // 2px for the white pass and 1px for the black one.
                offsets = new int[]{ 2, 1 };
                colors = new int[]{ Color.WHITE, Color.BLACK };
                styles = new Paint.Style[]{ Paint.Style.STROKE, Paint.Style.FILL };
                strokeWidths = new int[]{ 3, 1 };
            }
        } else {
            paints = new Paint[1];
            (paints[0] = new Paint()).setColor(Color.BLACK);
            offsets = new int[]{ 1 };
            colors = new int[]{ Color.BLACK };
            styles = new Paint.Style[]{ Paint.Style.FILL };
            strokeWidths = new int[]{ 0 };
        }
        // Each pass draws the outer left and top border, then every cell's borders and contents
        // with that pass's colour, style and stroke width.
        for (int n = 0; n < paints.length; n++) {
            if (colorInfo != 2) {
                // 바깥 왼쪽, 위쪽 테두리
                float offset = offsets[n];
                float lineX = left + offset;
                canvas.drawLine(lineX, top + offset, lineX, bottom - offset, paints[n]);
                float lineY = top + offset;
                canvas.drawLine(left + offset, lineY, right - offset, lineY, paints[n]);
            }
            paint.setColor(colors[n]);
            paint.setStyle(styles[n]);
            paint.setStrokeWidth(strokeWidths[n]);
            for (LayoutCell cell : layout.cells) {
                if (colorInfo != 2) {
                    // 셀의 오른쪽 테두리
                    if ((cell.value.style & 1) == 1) {
                        // Style bit 1 draws the cell's right edge and bit 2 its bottom edge;
                        // together with the outer left and top lines these form the grid.
                        float offset = offsets[n];
                        float lineX = left + cell.x + cell.width - offset;
                        float cellTop = top + cell.y;
                        canvas.drawLine(lineX, cellTop + offset, lineX, cellTop + cell.height - offset, paints[n]);
                    }
                    // 셀의 아래쪽 테두리
                    if ((cell.value.style & 2) == 2) {
                        float cellLeft = left + cell.x;
                        float offset = offsets[n];
                        float lineY = top + cell.y + cell.height - offset;
                        canvas.drawLine(cellLeft + offset, lineY, cellLeft + cell.width - offset, lineY, paints[n]);
                    }
                }
                CellValue param = cell.value;
                // Any type other than 2 is drawn as text lines; type 2 is an image cell.
                if (param.type != 2) {
                    // 텍스트 셀
                    String[] lines = param.text.split("//");
                    // Style bits 4, 8 and 16 choose left, centre and right alignment, with a 0.3 *
                    // text size margin on the left and right; they are checked in that order, so
                    // when several are set the later one wins.
                    float lineSize = paint.getTextSize();
                    float textX;
                    if ((cell.value.style & 4) == 4) {
                        paint.setTextAlign(Paint.Align.LEFT);
                        textX = lineSize * 0.3F + (cell.x + left);
                    } else {
                        textX = 0.0F;
                    }
                    if ((cell.value.style & 8) == 8) {
                        paint.setTextAlign(Paint.Align.CENTER);
                        float cellLeft = cell.x + left;
                        textX = cell.width / 2.0F + cellLeft;
                    }
                    if ((cell.value.style & 16) == 16) {
                        paint.setTextAlign(Paint.Align.RIGHT);
                        textX = cell.x + cell.width + left - 0.3F * lineSize;
                    }
                    for (int row = 0; row < lines.length; row++) {
                        String line = lines[row];
                        // Lines are 1.3 * text size apart and the block is centred by half the
                        // cell's extra height over its minimum; with text size 42 the baselines
                        // fall 49.14 and 103.74 below the centred top.
                        float lineY = (cell.height - cell.minHeight) * 0.5F + (row + 0.9F) * (1.3F * lineSize);
                        canvas.drawText(line, textX, cell.y + top + lineY, paint);
                    }
                    continue;
                }
                // 이미지 셀
                if (param.args != null) {
                    // An image cell is drawn only when it has args; its text names the image, with
                    // "@default" meaning the launcher icon.
                    try {
                        String name = param.text;
                        // Decoding is limited to the cell's minimum size so a large source is not
                        // decoded at full resolution.
                        int maxWidth = (int) cell.minWidth;
                        int maxHeight = (int) cell.minHeight;
                        Bitmap bitmap;
                        if (name.compareTo("@default") == 0) {
                            bitmap = Util.resizedBitmapResource(getResources(), R.drawable.ic_launcher, maxWidth, maxHeight);
                        } else if (Utils.isScopedStorage()) {
                            // A name missing from the image folder throws FileNotFoundException,
                            // which is caught below, so that cell is left empty.
                            DocFile file = Utils.findFile(this, imageFolder, name);
                            if (file == null) {
                                throw new FileNotFoundException();
                            }
                            bitmap = Utils.decodeBitmap(getContentResolver(), file.uri, maxWidth, maxHeight);
                        } else {
                            bitmap = Util.resizedBitmapFromFile(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/DONGSAN/IMAGE" + File.separator + name, maxWidth, maxHeight);
                        }
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        // The image fits inside the cell less 4px while keeping its aspect ratio:
                        // an 800x200 image in a 204x104 cell gets scale min(200/800, 100/200) =
                        // 0.25, so it is drawn 200x50.
                        float availWidth = cell.width - 4.0F;
                        float srcWidth = bitmapWidth;
                        float availHeight = cell.height - 4.0F;
                        float srcHeight = bitmapHeight;
                        float scale = Math.min(availWidth / srcWidth, availHeight / srcHeight);
                        int drawWidth = (int) (srcWidth * scale);
                        int drawHeight = (int) (srcHeight * scale);
                        int flags = cell.value.style;
                        int drawLeft;
                        // Horizontal placement follows the same style bits as text, with left
                        // alignment when none is set; vertically the image is always centred, so
                        // the 50-high image above starts (104-50)/2 = 27 below the cell top.
                        if ((flags & 4) == 4) {
                            drawLeft = (int) (left + cell.x);
                        } else if ((flags & 8) == 8) {
                            float cellLeft = left + cell.x;
                            drawLeft = (int) ((cell.width - drawWidth) / 2.0F + cellLeft);
                        } else if ((flags & 16) != 16) {
                            drawLeft = (int) (left + cell.x);
                        } else {
                            drawLeft = (int) (left + cell.x + cell.width - drawWidth);
                        }
                        float cellTop = top + cell.y;
                        int drawTop = (int) ((cell.height - drawHeight) / 2.0F + cellTop);
                        canvas.drawBitmap(bitmap, null,
                            new Rect(drawLeft, drawTop, drawWidth + drawLeft, drawHeight + drawTop), null);
                        // Each decoded image is recycled as soon as it is drawn, so only one is
                        // held at a time.
                        bitmap.recycle();
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Derives the folder and file names from the cells at folderIndex, fileIndex and (optionally)
     * fileIndex2, updates the text history for every text cell, then writes bitmap as a 90-quality
     * JPEG with exif and records the result in fileName and folderName. Failures show a toast and
     * leave those fields unchanged.
     */
    public final void saveImageFile(Bitmap bitmap, Map exif) {
        // 파일명을 결정할 데이터를 검색
        String folder1 = "";
        String fileName1 = "";
        String fileName2 = "";

        // Without a laid-out grid all three names stay empty, so the date fallback below names the
        // folder.
        TableLayout table = tableView.grid;
        if (table != null) {
            Iterator iterator = table.cells.iterator();
            while (iterator.hasNext()) {
                LayoutCell cell = (LayoutCell) iterator.next();
                // The same flat index used by the stored settings, so for example row 2, column 1
                // of a 2-column grid is index 5.
                int index = cell.row * table.columnCount + cell.column;
                if (index == folderIndex) {
                    folder1 = cell.value.text;
                }
                if (index == fileIndex) {
                    fileName1 = cell.value.text;
                }
                if (index == fileIndex2) {
                    fileName2 = cell.value.text;
                }

                // Type 0 (plain text) cells feed the history list, keyed by the column label
                // together with the entered text.
                if (cell.value.type == 0) {
                    // 텍스트 파라미터의 히스토리 DB를 갱신
                    openTextDb();
                    String text1 = tableView.findColumnLabel(cell);
                    String text2 = cell.value.text;
                    SQLiteDatabase db = textDbHelper.getWritableDatabase();

                    // An existing label/text pair gets its count incremented and its time
                    // refreshed; a new pair is inserted with count 1.
                    Cursor cursor = db.rawQuery("select rowid, count from text where text1=? and text2=?", new String[] { text1, text2 });
                    if (cursor.moveToNext()) {
                        // 등록된 텍스트이면 갱신
                        int rowid = cursor.getInt(0);
                        db.execSQL("update text set count=?, time=datetime('now','localtime') where rowid=?", new Object[]{cursor.getInt(1) + 1, rowid });
                    } else {
                        // 신규 텍스트이면 등록
                        db.execSQL("insert into text(text1,text2,count) values(?,?,?)", new Object[]{text1, text2, 1 });
                    }
                    cursor.close();
                    // 히스토리 리스트의 최대 항목수를 넘어선 항목은 자동 삭제
                    cursor = db.rawQuery("select count(*) from text where text1=?", new String[] { text1 });
                    // When a label has more rows than historyLimit, the surplus oldest by time are
                    // deleted: with a limit of 50 and 53 rows, the three oldest go.
                    if (cursor.moveToNext()) {
                        int itemCount = cursor.getInt(0);
                        if (itemCount > historyLimit) {
                            db.execSQL("delete from text where rowid in (select rowid from text where text1=? order by time limit ?)", new Object[] { text1, itemCount - historyLimit });
                        }
                    }
                    cursor.close();
                    // The database is closed after each text cell, and the next cell opens it
                    // again through the helper.
                    db.close();
                }
            }
        }

        // An empty folder cell falls back to the current date as six digits yyMMdd.
        if (folder1.isEmpty()) {
            // 폴더명용 항목이 비어 있으면 날짜로 대체
            folder1 = new SimpleDateFormat("yyMMdd").format(new Date());
        }
        // Whitespace and the characters \ / : * ? " < > | are removed and the result cut to 36
        // characters, so "Site A/B" becomes "SiteAB".
        folder1 = folder1.replaceAll("\\p{Space}|[\\\\/:*?\"<>|]", "");
        if (folder1.length() > 36) {
            folder1 = folder1.substring(0, 36);
        }
        // The second name is joined only when useFileName2 is on, the pair is cut to 36
        // characters, and captureFileName is appended whole: a file cell "North wall" with capture
        // name "IMG_0012.jpg" gives "NorthwallIMG_0012.jpg".
        fileName1 = fileName1.replaceAll("\\p{Space}|[\\\\/:*?\"<>|]", "");
        if (useFileName2) {
            fileName1 += fileName2.replaceAll("\\p{Space}|[\\\\/:*?\"<>|]", "");
        }
        if (fileName1.length() > 36) {
            fileName1 = fileName1.substring(0, 36);
        }
        fileName1 += captureFileName;
        // 레이어 합성된 최종 사진 파일 기록
        if (Utils.isScopedStorage()) {
            // 텍스트를 기반으로 한 폴더명을 생성
            DocFile pictureFolder = Utils.getOrCreateFolder(this, rootFolder, folder1);
            // Failing to create the folder or the document stops here with a toast; fileName and
            // folderName keep their earlier values.
            if (pictureFolder == null) {
                showResToast(R.string.fail_createfolder);
                return;
            }
            // 파일명을 텍스트를 기반으로 생성
            DocFile pictureFile = pictureFolder.createFile("image/jpeg", fileName1);
            if (pictureFile == null) {
                showResToast(R.string.fail_createfile);
                return;
            }

            try {
                // JPEG 파일로 저장
                Uri pictureUri = pictureFile.uri;
                OutputStream stream = getContentResolver().openOutputStream(pictureUri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.close();
                // EXIF데이터를 기록
                Utils.writeExif(this, pictureUri, exif);
                // 파일명을 fileName에 기록
                fileName = Utils.queryString(pictureFile.context, pictureUri, OpenableColumns.DISPLAY_NAME);
                // fileName is read back from the document's DISPLAY_NAME rather than taken from
                // fileName1, so it matches the name the created document actually has.
                folderName = folder1;
            } catch (IOException ex) {
                showErrorToast(ex.getMessage());
            }
        } else {
            // 폴더명을 텍스트를 기반으로 생성
            File pictureFolder = new File(DsanActivity.getFolderPath(folder1));
            // The folder is created only when it is missing; a failure shows a toast and nothing
            // is written.
            if (pictureFolder.isDirectory()) {
                // no code
            } else {
                if (!pictureFolder.mkdirs()) {
                    showResToast(R.string.fail_createfolder);
                    return;
                }
            }

            try {
                // 파일명을 텍스트를 기반으로 생성
                File pictureFile = new File(pictureFolder, fileName1);
                // An existing file is never overwritten: a counter is inserted before the
                // extension until the name is free, so "NorthwallIMG_0012.jpg" becomes
                // "NorthwallIMG_0012-1.jpg", then "-2", and so on. A name without a dot is used as
                // it is.
                int dot = fileName1.lastIndexOf('.');
                if (dot != -1) {
                    String left = fileName1.substring(0, dot);
                    String right = fileName1.substring(dot);
                    int count = 0;
                    while (pictureFile.exists()) {
                        // 생성된 파일이 존재하면 중복을 피해 번호를 붙임
                        ++count;
                        fileName1 = left + String.format("-%d", count) + right;
                        pictureFile = new File(pictureFolder, fileName1);
                    }
                }

                // 생성하여 JPEG로 저장
                FileOutputStream out = new FileOutputStream(pictureFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // EXIF정보 기록
                Util.updateExif(pictureFile.getAbsolutePath(), exif);
                // 파일명을 fileName에 기록
                fileName = fileName1;
                // A media scan registers the new file so it appears in the gallery.
                folderName = folder1;
                // 미디어 스캐너 연결 등록(갤러리에 추가됨)
                MediaScannerConnection.scanFile(this,
                    new String[]{ pictureFile.getAbsolutePath() }, null, new MediaScanListener(this));
            } catch (Exception ex) {
                showErrorToast(ex.getMessage());
            }
        }
    }

    // previewBitmap, previewImage 설정 및 돋보기 위치 재설정
    public final void setPreviewBitmap(Bitmap bitmap) {
        // Takes over the given bitmap: null clears the preview and recycles the current one.
        // Otherwise the bitmap is scaled to fit viewWidth x viewHeight, the unscaled input is
        // recycled when a new scaled copy was made, and the result becomes previewBitmap. Callers
        // must not use the bitmap they passed in after this call.
        if (bitmap == null) {
            previewImage.setImageBitmap(null);
            if (previewBitmap != null) {
                previewBitmap.recycle();
                previewBitmap = null;
            }
            return;
        }

        // 화상을 미리보기 영역에 맞게 조정
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // View 1024x768 and image 2048x1024 give s = min(0.5, 0.75) = 0.5 and a 1024x512 preview.
        float s = Math.min((float) viewWidth / width, (float) viewHeight / height);

        int width2 = (int) (width * s);
        int height2 = (int) (height * s);
        if (width2 > 0 && height2 > 0) {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width2, height2, true);
            // createScaledBitmap can return the same object when no scaling is needed, in which
            // case it must not be recycled.
            if (bitmap != scaledBitmap) {
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
            previewImage.setImageBitmap(bitmap);
            if (previewBitmap != null) {
                previewBitmap.recycle();
            }
            previewBitmap = bitmap;
            // 돋보기의 위치와 크기를 설정
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The position is re-read from the preferences that drawTextLayer uses, so the
            // magnifier lines up with the caption drawn on the image.
            positionX = pref.getInt("positionX", positionX);
            positionY = pref.getInt("positionY", positionY);
            placeMagnifier(0f, 0f, false);
        } else {
            // A scaled size of 0 in either direction, for example from a zero view size, shows no
            // preview.
            previewImage.setImageBitmap(null);
            if (previewBitmap != null) {
                previewBitmap.recycle();
            }
            previewBitmap = null;
        }
    }

    /**
     * Rebuilds the image list with the current selection kept; it does nothing when the image
     * editor is closed, has no adapter, or has nothing selected.
     */
    public final void refreshImageList() {
        if (imageDialog == null) {
            return;
        }
        ListView listView = imageDialog.findViewById(R.id.imageList);
        ImageListAdapter listAdapter = (ImageListAdapter) listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        ImageItem selected = listAdapter.getSelected();
        if (selected != null) {
            populateImageList(listView, selected.name);
        }
    }

    /**
     * The table is notified with close and showBottom both false before the editor is detached;
     * the control panel comes back because opening the image editor hid it.
     */
    public final void closeImageDialog() {
        if (imageDialog != null) {
            tableView.notifyCellChanged(false, false);
            // 다이얼로그를 제거
            tableLayout.removeView(imageDialog);
        }
        imageDialog = null;
        controlPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the keyboard attached to v's window, or passes a null token when v is null.
     */
    public final void hideKeyboard(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } else {
            inputManager.hideSoftInputFromWindow(null, 0);
        }
    }

    // 셀이 선택되면 셀의 타입에 맞는 편집 다이얼로그를 표시
    @Override
    public final void onCellSelected(LayoutCell cell) {
        // 현재 표시된 다이얼로그를 모두 제거
        if (textDialog != null) {
            // Every open editor is detached first so that only the one for the newly selected cell
            // remains; an open formula editor also cancels the table's pick state.
            tableLayout.removeView(textDialog);
        }
        if (imageDialog != null) {
            tableLayout.removeView(imageDialog);
        }
        if (gpsDialog != null) {
            tableLayout.removeView(gpsDialog);
        }
        if (formulaDialog != null) {
            tableLayout.removeView(formulaDialog);
            tableView.cancelPick();
        }
        textDialog = null;
        imageDialog = null;
        gpsDialog = null;
        formulaDialog = null;

        // The bottom layout with the magnifier and bottom button stays hidden while an editor is
        // open; onCellChanged shows it again when asked with showBottom.
        bottomLayout.setVisibility(View.GONE);

        // 필요한 다이얼로그만 다시 표시
        switch (cell.value.type) {
        // Dates use their own layout but share setupTextDialog, so they get the text picker
        // button.
        case 1: // 날짜 파라미터
            controlPanel.setVisibility(View.VISIBLE);
            textDialog = View.inflate(this, R.layout.dialog_date, null);
            setupTextDialog(cell.value.type, cell);
            break;
        case 2: // 이미지 파라미터(이미지 선택 및 리스트 관리)
            // The image editor hides the control panel and shows the image list with the cell's
            // current image selected.
            controlPanel.setVisibility(View.GONE);
            imageDialog = View.inflate(this, R.layout.dialog_image, null);
            hideKeyboard(imageDialog);

            EditText xText = imageDialog.findViewById(R.id.imageDX);
            EditText yText = imageDialog.findViewById(R.id.imageDY);

            Button open = imageDialog.findViewById(R.id.load);
            Button delete = imageDialog.findViewById(R.id.delete);
            Button apply = imageDialog.findViewById(R.id.apply);
            Button cancelBtn = imageDialog.findViewById(R.id.cancel);

            // 이미지 목록을 읽음
            final ListView listView = imageDialog.findViewById(R.id.imageList);
            populateImageList(listView, cell.value.text);

            String[] args = cell.value.args;
            if (args != null) {
                // args[0] holds a size written as "WxH", e.g. "120x80" fills 120 and 80; the
                // fields are filled only when splitting gives exactly two parts.
                String[] value = args[0].split("x");
                if (value.length == 2) {
                    xText.setText(value[0]);
                    yText.setText(value[1]);
                }
            }

            // 버튼의 클릭이벤트 설정
            open.setOnClickListener(new ActionClickListener(this, 7));
            // The numeric codes choose which action ActionClickListener performs for this
            // activity.
            delete.setOnClickListener(new ActionClickListener(this, 8));
            apply.setOnClickListener(new ImageApplyClickListener(this, listView, xText, yText)); // 선택된 이미지를 적용
            cancelBtn.setOnClickListener(new ActionClickListener(this, 9));

            // 추가
            tableLayout.addView(imageDialog);
            break;
        case 3: // GPS 좌표
            controlPanel.setVisibility(View.VISIBLE);
            gpsDialog = View.inflate(this, R.layout.dialog_gps, null);
            hideKeyboard(gpsDialog);
            // 지도보기 버튼의 리스너를 등록
            Button showMap = gpsDialog.findViewById(R.id.show_map);
            // The show-map button is given the cell's current text, which holds the formatted
            // coordinates written by applyGpsCoordinates.
            showMap.setOnClickListener(new TextActionClickListener(this, cell.value.text, 1));
            // 추가
            tableLayout.addView(gpsDialog);
            break;
        case 4: // 계산식(계산식 선택 및 편집)
            // The formula editor turns on the table's pick mode with no hovered cell; cancelPick
            // is called wherever this editor is removed.
            controlPanel.setVisibility(View.GONE);
            formulaDialog = View.inflate(this, R.layout.dialog_formula, null);
            tableView.pickMode = true;
            tableView.hovered = null;
            hideKeyboard(formulaDialog);

            TextView formula = formulaDialog.findViewById(R.id.formula);
            // 기존 데이터 불러옴
            args = cell.value.args;
            if (args != null) {
                formula.setText(args[0]);
            }

            // One CalculatorKeyListener serves every key in the editor and is given both the
            // formula view and the cell being edited.
            CalculatorKeyListener calculator = new CalculatorKeyListener(this, formula, cell);
            // 클릭이벤트 설정
            formulaDialog.findViewById(R.id.apply).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.cancel).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_0).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_1).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_2).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_3).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_4).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_5).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_6).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_7).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_8).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.num_9).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.div).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.multiply).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.minus).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.plus).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.help).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.dot).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.del).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.open_paren).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.close_paren).setOnClickListener(calculator);
            formulaDialog.findViewById(R.id.clear).setOnClickListener(calculator);

            // 추가
            tableLayout.addView(formulaDialog);
            break;
        // Plain text and numbers share one layout; setupTextDialog chooses the keyboard from the
        // type.
        case 0: // 텍스트 파라미터
        case 5: // 숫자 파라미터
            controlPanel.setVisibility(View.VISIBLE);
            textDialog = View.inflate(this, R.layout.dialog_text, null);
            setupTextDialog(cell.value.type, cell);
            break;
        default:
            break;
        }
    }

    /**
     * Selecting several cells at once has no effect in this activity.
     */
    @Override
    public final void onCellsSelected(List<LayoutCell> cells) {
    }

    /**
     * Appends the picked cell's address to the formula being edited, replacing whatever operand
     * ends it: "A1+3.5" and "A1+C4" both become "A1+B2" when B2 is picked, and "2x3" becomes
     * "2xB2". Nothing happens when no formula editor is open or the formula ends in ')'.
     */
    @Override
    public final void onCellPicked(LayoutCell cell) {
        if (formulaDialog == null) {
            return;
        }
        TextView formula = formulaDialog.findViewById(R.id.formula);
        String expr = formula.getText().toString();

        // 닫는 괄호 뒤에는 셀 참조를 붙일 수 없음
        if (endsWithAnyOf(expr, ")")) {
            return;
        }
        // 셀 참조(예: C4)로 끝나면 기존 참조를 제거
        if (endsWithCellReference(expr)) {
            // Removing a trailing reference first means a new pick replaces the previous pick
            // instead of joining it, e.g. "A1+C4" becomes "A1+".
            expr = stripTrailingCellReference(expr);
        }

        // 숫자 값으로 끝나면 마지막 숫자를 삭제
        boolean endsWithNumber = !expr.isEmpty();
        if (endsWithNumber) {
            char c;
            int pos = expr.length();
            // Digits and '.' are scanned back to the first other character; reaching an uppercase
            // letter means the digits belong to a reference left after stripping (as "A1" from
            // "A1B2"), so they are kept.
            for (int i = pos - 1; i > -1; --i) {
                c = expr.charAt(i);
                if ((c >= '0' && c <= '9') || c == '.') {
                    pos = i;
                } else if (c >= 'A' && c <= 'Z') {
                    // 셀 참조의 일부이므로 그대로 둠
                    endsWithNumber = false;
                    break;
                } else {
                    break;
                }
            }
            if (endsWithNumber) {
                expr = expr.substring(0, pos);
            }
        }

        // An empty formula just becomes the picked address, e.g. "B2".
        formula.setText(expr + cell.address());
    }

    // 갤러리에서 이미지를 선택
    public final void openGallery() {
        // The picker is limited to JPEG and PNG and answers with request code 2, which
        // onActivityResult handles.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{ "image/jpeg", "image/png" });
        startActivityForResult(intent, 2);
    }

    /**
     * Request codes: 1 camera capture, 2 gallery pick, 4 text picker, 5 settings screen, 6 only
     * shows a fixed message.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1: // 카메라 촬영
            if (resultCode == RESULT_OK) {
                loadCapturedImage();
            }
            break;
        case 2: // 갤러리 선택
            if (resultCode == RESULT_OK) {
                // A picked image is used in one of two ways: with the image editor open it is
                // copied into the image folder as a caption image; otherwise it is captioned and
                // saved like a camera photo.
                Uri uri = data.getData();
                if (imageDialog != null) {
                    InputStream in = null;
                    OutputStream out = null;
                    // The whole stream is read into memory before any file is created, so a failed
                    // read creates nothing.
                    try {
                        in = getContentResolver().openInputStream(uri);
                        // The whole stream is read; an empty one saves nothing.
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        Utils.copyStream(in, buffer);
                        byte[] bytes = buffer.toByteArray();
                        if (bytes.length > 0) {
                            in.close();
                            // byte buffer를 IMAGE 폴더에 저장
                            String fileName = fileNameFromUri(uri);
                            if (Utils.isScopedStorage()) {
                                // An image folder file with the picked name is reused and
                                // overwritten; otherwise a new one is created.
                                DocFile newFile = Utils.findFile(this, imageFolder, fileName);
                                if (newFile == null) {
                                    newFile = imageFolder.createFile("image/jpeg", fileName);
                                }
                                if (newFile == null) {
                                    Toast.makeText(this, R.string.fail_createfile, Toast.LENGTH_LONG).show();
                                } else {
                                    out = getContentResolver().openOutputStream(newFile.uri);
                                    out.write(bytes); // 파일 쓰기
                                    out.close();
                                }
                            } else {
                                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                                out = new FileOutputStream(rootPath + "/DONGSAN/IMAGE" + File.separator + fileName);
                                out.write(bytes); // 파일 쓰기
                                out.close();
                            }
                            // 이미지 목록을 갱신함
                            refreshImageList();
                        }
                    } catch (FileNotFoundException ex) {
                        showErrorToast(ex.getMessage());
                    } catch (IOException ex) {
                        showErrorToast(ex.getMessage());
                    } finally {
                        // Streams are closed again in finally so a failure part way through still
                        // releases them; errors from these closes are ignored.
                        try {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        } catch (IOException ignored) {
                        }
                    }
                } else {
                    // 갤러리에서 선택한 이미지에 캡션을 넣어 저장하고 표시함
                    Bitmap bitmap = null;
                    // The source is decoded with no rotation at the "ImageSize" limit; a failure
                    // shows a toast and leaves the current preview as it is.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                    final int imageSize = pref.getInt("ImageSize", 2048);
                    try {
                        bitmap = Util.resizedBitmapFromUri(getContentResolver(), uri, imageSize, 0f);
                    } catch (Exception ex) {
                        showErrorToast(ex.getMessage());
                        break;
                    } catch (OutOfMemoryError ex) {
                        showErrorToast(ex.getMessage());
                        break;
                    }
                    // 파일명을 획득
                    captureFileName = fileNameFromUri(uri);
                    // 기존 미리보기 이미지를 해제
                    setPreviewBitmap(null);
                    // captureFileName now holds the picked file's name, so saveImageFile appends
                    // that name instead of a camera counter name.
                    if (bitmap != null) {
                        if (!bitmap.isMutable()) {
                            Bitmap copiedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                            if (copiedBitmap != bitmap) {
                                bitmap.recycle();
                                bitmap = copiedBitmap;
                            }
                        }
                        // EXIF 정보 읽기
                        Map exif = Util.loadExif(this, uri);
                        // 이미지의 GPS 좌표를 입력함
                        String coord1 = (String) exif.get(ExifInterface.TAG_GPS_LATITUDE);
                        // As with a camera photo, GPS from the picked image's EXIF fills the GPS
                        // cells before drawing.
                        String coord2 = (String) exif.get(ExifInterface.TAG_GPS_LONGITUDE);
                        if (coord1 != null && coord2 != null) {
                            applyGpsCoordinates(coord1, coord2, (String) exif.get(ExifInterface.TAG_GPS_LATITUDE_REF),
                                (String) exif.get(ExifInterface.TAG_GPS_LONGITUDE_REF));
                        }
                        // 텍스트를 레이어에 기록
                        drawTextLayer(pref, false, new Canvas(bitmap));
                        // 레이어 합성된 최종 사진을 저장함
                        saveImageFile(bitmap, exif);
                        // The composite is saved before setPreviewBitmap takes over the bitmap.
                        setPreviewBitmap(bitmap); // 미리보기에 표시
                        // 원본 이미지를 컨트롤에 등록
                        imageUri = uri;
                        // Unlike a camera capture, the picked source is always kept as imageUri
                        // and never deleted, so the bottom button and magnifier are shown whatever
                        // saveOriginal says.
                        imageRotation = 0f;
                        // 하단 버튼 보임
                        if (bottomButton.getVisibility() == View.GONE) {
                            bottomButton.setVisibility(View.VISIBLE);
                        }
                        // 돋보기 보임
                        if (magnifier.getVisibility() == View.GONE) {
                            magnifier.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            break;
        case 4: // 텍스트 선택
            if (resultCode == RESULT_OK) {
                Bundle params = data.getExtras();
                // The picked text arrives in the "data" extra; null is treated as an empty string.
                String input = params.getString("data");
                if (textDialog != null) {
                    // 텍스트 박스에 반영함
                    if (input == null) {
                        input = "";
                    }
                    MyEditText text = textDialog.findViewById(R.id.text);
                    text.setText(input);
                    text.requestFocus();
                    // tableView의 텍스트에 반영함
                    LayoutCell cell = tableView.selected;
                    // The text goes into both the editor and the selected cell so the table shows
                    // it even before onCellChanged runs.
                    if (cell != null) {
                        cell.value.text = input;
                    }
                    tableView.requestLayout();
                }
            }

            // Runs whatever the result code, so the keyboard comes back on the text editor even
            // when the picker was cancelled.
            focusTextEditor();
            break;
        case 5: // 설정
            // Each setting falls back to its current value when the result lacks that extra;
            // without any data the table and settings stay unchanged.
            if (data != null) {
                String json = data.getStringExtra("contents");

                tableView.createTable(json, false);
                // 테이블 설정 읽기
                folderIndex = data.getIntExtra("folder", folderIndex);
                fileIndex = data.getIntExtra("file", fileIndex);
                fileIndex2 = data.getIntExtra("file2", fileIndex2);
                historyLimit = data.getIntExtra("itemSize", historyLimit);
                saveOriginal = data.getBooleanExtra("saveOriginal", saveOriginal);
                useFileName2 = data.getBooleanExtra("useFileName2", useFileName2);
            }
            // Folders are checked again after the settings screen; if they cannot be made, the
            // activity closes with RESULT_CANCELED.
            if (!ensureFolders()) {
                Toast.makeText(this, R.string.can_not_create_root_folder, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }
            break;
        case 6:
            showErrorToast("REQUEST_DELETE_FILE");
            break;
        default:
        }
    }

    /**
     * Back closes the open image, GPS or formula editor, checked in that order, and only reaches
     * the default handling when none is open.
     */
    @Override
    public final void onBackPressed() {
        if (imageDialog != null) {
            closeImageDialog();
            return;
        }
        if (gpsDialog != null) {
            tableView.notifyCellChanged(false, false);
            tableLayout.removeView(gpsDialog);
            gpsDialog = null;
            controlPanel.setVisibility(View.VISIBLE);
            return;
        }
        if (formulaDialog != null) {
            if (tableView.selected != null) {
                // A null cell with close false makes onCellChanged in this class store nothing, so
                // back drops the edited formula; the selection is then cleared and the table
                // redrawn.
                tableView.listener.onCellChanged(null, false, true);
                tableView.selected = null;
                tableView.invalidate();
            }
            tableLayout.removeView(formulaDialog);
            tableView.cancelPick();
            formulaDialog = null;
            controlPanel.setVisibility(View.VISIBLE);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds the screen in order: fonts, table view, magnifier and bottom button, saved settings,
     * the table itself, button listeners, then folders. When the folders cannot be made the
     * activity finishes before the drawers are set up.
     */
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_board);

        // The default table text is loaded from resources before preferences are read, so it is
        // the fallback for "project_inf".
        defaultProjectInfo = getString(R.string.default_init);

        instance = this;
        // SharedPreference 객체 가져오기
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String savedTableInfo = pref.getString("project_inf", defaultProjectInfo);

        // 폰트 목록을 읽어옴
        loadFonts();

        // 이미지 뷰
        previewImage = findViewById(R.id.previewImage);
        controlPanel = findViewById(R.id.control);
        tableLayout = findViewById(R.id.tableLayout);
        // 하단부 레이아웃
        bottomLayout = findViewById(R.id.bottomLayout);
        // 테이블 뷰 구성 및 설정
        tableView = new TableView(this, this);
        // The table fills the width of tableLayout and takes only the height it needs.
        tableLayout.addView(tableView, LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // 돋보기 구성 및 설정
        magnifier = new MagnifierView(this);
        // The 100x100 size is temporary; placeMagnifier sets the real size and margins once a
        // preview exists.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);

        // 돋보기를 안 보이게함
        magnifier.setVisibility(View.GONE);
        // Children are added at fixed indexes so the magnifier comes before the bottom button,
        // which is added at index 2.
        bottomLayout.addView(magnifier, 1, lp);

        // 하단 버튼
        bottomButton = new ImageView(this);
        bottomButton.setImageResource(R.drawable.b6);

        // 버튼 크기는 화면 높이의 6/100, 아래 여백은 3/100
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        // Integer division happens first: a 1920-pixel-high screen gives 19 * 6 = 114 pixels for
        // the button and 19 * 3 = 57 for the bottom margin.
        int buttonWidth = screenHeight / 100 * 6;
        lp = new RelativeLayout.LayoutParams(buttonWidth, buttonWidth);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = screenHeight / 100 * 3;

        // 하단 버튼을 안 보이게 함
        bottomButton.setVisibility(View.GONE);

        bottomLayout.addView(bottomButton, 2, lp);
        // The bottom button gets both a touch listener (mode 1) and a click listener (action 6);
        // the preview image gets touch mode 0 below.
        bottomButton.setOnTouchListener(new BoardTouchListener(this, 1));
        bottomButton.setOnClickListener(new ActionClickListener(this, 6));

        // 세부 설정을 불러옴
        if (savedTableInfo.startsWith("table(")) {
            // Same two formats as loadTableSettings: a "table(" layout reads flat indexes, while
            // any other layout maps stored item numbers by n * 2 + 1 and never has a second file
            // name.
            folderIndex = pref.getInt("item_folder", folderIndex);
            fileIndex = pref.getInt("item_file", fileIndex);
            fileIndex2 = pref.getInt("item_file2", -1);
        } else {
            folderIndex = pref.getInt("item_folder", 0) * 2 + 1;
            fileIndex = pref.getInt("item_file", 1) * 2 + 1;
            fileIndex2 = -1;
        }
        historyLimit = pref.getInt("item_size", historyLimit);
        saveOriginal = pref.getBoolean("save_original", saveOriginal);
        useFileName2 = pref.getBoolean("use_FileName2", useFileName2);
        // 테이블 구성 및 설정
        tableView.createTable(savedTableInfo, true);

        // No second file-name cell means the option is off, whatever the saved preference says.
        if (fileIndex2 == -1) {
            // 파일명2 항목이 지정되지 않았으면 사용하지 않음
            useFileName2 = false;
        }

        // 메인 버튼들의 리스너를 등록
        findViewById(R.id.callCamera1).setOnClickListener(new ActionClickListener(this, 11));
        // Each main and sub button gets an ActionClickListener with its own action code.
        findViewById(R.id.callCamera2).setOnClickListener(new ActionClickListener(this, 12));
        findViewById(R.id.callGallery).setOnClickListener(new ActionClickListener(this, 13));
        findViewById(R.id.callBoard).setOnClickListener(new ActionClickListener(this, 14));
        findViewById(R.id.callSetup).setOnClickListener(new ActionClickListener(this, 15));
        findViewById(R.id.shared).setOnClickListener(new ActionClickListener(this, 16));
        // 서브 버튼들의 리스너를 등록
        findViewById(R.id.open).setOnClickListener(new ActionClickListener(this, 17));
        findViewById(R.id.save).setOnClickListener(new ActionClickListener(this, 0));
        findViewById(R.id.del).setOnClickListener(new ActionClickListener(this, 1));
        findViewById(R.id.send).setOnClickListener(new ActionClickListener(this, 2));
        findViewById(R.id.receive).setOnClickListener(new ActionClickListener(this, 3));
        findViewById(R.id.setText).setOnClickListener(new ActionClickListener(this, 4));
        findViewById(R.id.setVoice).setOnClickListener(new ActionClickListener(this, 5));
        // 사진영역의 터치 리스너를 등록
        previewImage.setOnTouchListener(new BoardTouchListener(this, 0));

        // 파일명과 폴더명을 미리 불러옴
        fileName = pref.getString("fileName", null);
        folderName = pref.getString("folderName", null);

        if (!ensureFolders()) {
            Toast.makeText(this, R.string.can_not_create_root_folder, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // 한국어 설정이 아니면 영어로 기재된 이미지 리소스를 설정
        MultiDirectionSlidingDrawer slidingDrawerLeft;
        SlidingDrawer slidingDrawerRight;
        ImageView handleLeft, handleRight;
        Locale systemLocale = getResources().getConfiguration().locale;
        String language = Locale.KOREAN.getLanguage();
        slidingDrawerLeft = findViewById(R.id.slidingLeft);
        // Non-Korean system languages get drawer handle images with English labels.
        if (language.compareTo(systemLocale.getLanguage()) != 0) {
            slidingDrawerRight = findViewById(R.id.slidingRight);
            handleLeft = (ImageView) slidingDrawerLeft.getHandle();
            handleRight = (ImageView) slidingDrawerRight.getHandle();
            handleLeft.setImageResource(R.drawable.leftbar_en);
            handleRight.setImageResource(R.drawable.rightbar_en);
        }
        // 왼쪽 슬라이딩 드로어가 열릴 때에 이벤트 핸들러 추가
        slidingDrawerLeft.setOnDrawerOpenListener(new DrawerOpenListener());
    }

    /**
     * Code 1 matches the request made by requestPhotoPermissions. Any denied permission shows an
     * explanation dialog and stops; when all are granted, the method is called again with retry
     * false so the permission check is skipped and the record dialog opens.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.permission_error_message)
                        .setTitle(R.string.permission_error_title)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener(this, 3))
                        .show();
                    return;
                }
            }
            // 권한을 취득했으므로 다시 호출
            requestPhotoPermissions(false);
        }
    }

    /**
     * The third DbHelper argument 1 selects the text history table. Scoped storage passes a bare
     * name to DbHelper, while legacy storage places the file under DsanActivity's root path.
     */
    public final void openTextDb() {
        // 텍스트 히스토리 DB를 처음 쓰기 전에 DbHelper 생성
        if (textDbHelper == null) {
            if (Utils.isScopedStorage()) {
                // The third argument to DbHelper selects which table it makes: 1 for text
                // history here, 0 for the project list.
                textDbHelper = new DbHelper(this, "Texts.db", 1);
            } else {
                textDbHelper = new DbHelper(this, String.format("%s/Texts.db", DsanActivity.getRootPath()), 1);
            }
        }
    }

    /**
     * Returns every name in the project table, or null after a toast when SQLite fails. The helper
     * is created on first use, with argument 0 for the project table.
     */
    public final ArrayList loadProjectNames() {
        // 프로젝트 정보 DB를 처음 쓰기 전에 DbHelper 생성
        if (projectDbHelper == null) {
            if (Utils.isScopedStorage()) {
                projectDbHelper = new DbHelper(this, "project.db", 0);
            } else {
                projectDbHelper = new DbHelper(this, String.format("%s/project.db", DsanActivity.getRootPath()), 0);
            }
        }

        try {
            ArrayList result = new ArrayList();
            SQLiteDatabase db = projectDbHelper.getReadableDatabase();

            Cursor cursor = db.rawQuery("select name from project", null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
            // Closing the database here means the next call reopens it through the helper.
            db.close();

            return result;
        } catch (SQLiteException ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();

            return null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Stops the location tracker, releases the preview, deletes temporary font copies, clears the
     * font map and table caches, and closes both databases before clearing the static instance.
     */
    @Override
    public final void onDestroy() {
        if (locationTracker != null) {
            locationTracker.stop();
            locationTracker = null;
        }

        // 미리보기용 Bitmap 메모리를 해제
        setPreviewBitmap(null);
        // 폰트 임시 파일을 모두 삭제
        if (Utils.isScopedStorage()) {
            // Only scoped storage made temporary copies; on legacy storage the map points at the
            // user's real font files, so they are left alone.
            if (FontManager.fontMap != null) {
                for (Map.Entry kv : FontManager.fontMap.entrySet()) {
                    File tmpFile = new File((String) kv.getValue());
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                }
            }
        }
        FontManager.fontMap = null;
        // 테이블 뷰의 리소스 해제
        tableView.clearBitmapCache();
        // 텍스트 히스토리 DB 접속 해제
        if (textDbHelper != null) {
            textDbHelper.close();
        }
        // 프로젝트 정보 DB 접속 해제
        if (projectDbHelper != null) {
            projectDbHelper.close();
        }
        // 인스턴스 해제
        instance = null;

        super.onDestroy();
    }

    // 마지막 양식과 설정을 저장
    @Override
    public final void onPause() {
        // 설정 객체 가져오기
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Saves the current table as text along with the item settings, so onCreate can rebuild
        // the same state.
        SharedPreferences.Editor editor = pref.edit();

        // 테이블 구성과 항목 설정을 저장
        editor.putString("project_inf", tableView.toText());
        editor.putInt("item_folder", folderIndex);
        editor.putInt("item_file", fileIndex);
        editor.putInt("item_file2", fileIndex2);
        editor.putInt("item_size", historyLimit);
        editor.putBoolean("save_original", saveOriginal);
        editor.putBoolean("use_FileName2", useFileName2);
        // fileName and folderName are written only when set, so an earlier saved value is not
        // erased by a session that has saved nothing.
        if (fileName != null) {
            editor.putString("fileName", fileName);
        }
        if (folderName != null) {
            editor.putString("folderName", folderName);
        }
        // commit writes synchronously, so the values are stored before the activity is paused.
        editor.commit();

        super.onPause();
    }

    /**
     * Both helpers show a long toast through the application context.
     */
    public final void showResToast(int resId) {
        Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();
    }

    public final void showErrorToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    // 마지막 사진이 있으면 필요한 권한을 확인한 뒤 녹음 다이얼로그를 표시
    public final void requestPhotoPermissions(boolean retry) {
        // Needs the last saved composite, found from folderName and fileName; without it only a
        // "no photos" toast appears.
        Uri uri = findImageUri(folderName, fileName, false);
        if (uri == null) {
            Toast.makeText(this, R.string.no_photos, Toast.LENGTH_LONG).show();
            return;
        }

        // With retry true on Android M and later, RECORD_AUDIO is requested, plus READ_MEDIA_VIDEO
        // above API S_V2. When Utils.checkPermissions returns true this method stops, and the
        // result comes back through onRequestPermissionsResult with code 1.
        if (retry && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List permissions = new LinkedList();
            // 미디어 접근권한이 필요함
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            // 오디오 접근권한이 필요함
            permissions.add(Manifest.permission.RECORD_AUDIO);
            if (Utils.checkPermissions(this, permissions, 1)) {
                return;
            }
        }

        // Reached with retry false, before Android M, or when checkPermissions returns false.
        new RecordDialogBuilder(this, this).create().show();
    }

    // GPS 정보를 기록
    public final void applyGpsCoordinates(String coord1, String coord2, String ref1, String ref2) {
        // Converts EXIF degree/minute/second rationals such as "37/1,30/1,3600/100" into decimal
        // degrees and writes "lat, lon" into every GPS cell. Fewer than three comma parts, or a
        // part that is not exactly one fraction, leaves the table unchanged.
        String[] coords1 = coord1.split(",");
        String[] coords2 = coord2.split(",");
        if (coords1 == null || coords2 == null || coords1.length < 3 || coords2.length < 3) {
            // GPS좌표의 포맷이 이상
            return;
        }
        String[] coordX = coords1[0].split("/");
        String[] coordY = coords1[1].split("/");
        String[] coordZ = coords1[2].split("/");
        if (coordX == null || coordY == null || coordZ == null ||
            coordX.length != 2 || coordY.length != 2 || coordZ.length != 2) {
            // GPS시분초의 포맷이 이상
            return;
        }

        String[] coordX2 = coords2[0].split("/");
        String[] coordY2 = coords2[1].split("/");
        String[] coordZ2 = coords2[2].split("/");
        if (coordX2 == null || coordY2 == null || coordZ2 == null ||
            coordX2.length != 2 || coordY2.length != 2 || coordZ2.length != 2) {
            // GPS시분초의 포맷이 이상
            return;
        }
        // Each component is numerator divided by denominator, so "3600/100" gives 36 seconds.
        double x = Double.parseDouble(coordX[0]) / Double.parseDouble(coordX[1]);
        double y = Double.parseDouble(coordY[0]) / Double.parseDouble(coordY[1]);
        double z = Double.parseDouble(coordZ[0]) / Double.parseDouble(coordZ[1]);
        double x2 = Double.parseDouble(coordX2[0]) / Double.parseDouble(coordX2[1]);
        double y2 = Double.parseDouble(coordY2[0]) / Double.parseDouble(coordY2[1]);
        double z2 = Double.parseDouble(coordZ2[0]) / Double.parseDouble(coordZ2[1]);
        // 소수점 좌표(x, y)로 변환
        double coordValueX = x + y / 60.0 + z / 3600.0;
        // Degrees + minutes/60 + seconds/3600: 37, 30 and 36 give 37 + 0.5 + 0.01 = 37.51.
        double coordValueY = x2 + y2 / 60.0 + z2 / 3600.0;
        // South latitudes and west longitudes are negative.
        if ("S".equals(ref1)) coordValueX = -coordValueX;
        // Any other reference value, including null, leaves the coordinate positive.
        if ("W".equals(ref2)) coordValueY = -coordValueY;
        // GPS 텍스트 생성
        String gpsText = String.format("%.4f, %.4f", coordValueX, coordValueY);

        // Every type 3 cell gets the same text, e.g. "37.5100, 127.0000", with four decimals each.
        TableLayout table = tableView.grid;
        if (table != null) {
            List list = table.cells;
            if (list != null) {
                for (Object o : list) {
                    LayoutCell cell = (LayoutCell) o;
                    if (cell.value.type == 3) {
                        // 타입이 GPS이면 좌표를 반영
                        cell.value.text = gpsText;
                    }
                }
            }
        }
    }

    /**
     * Uri로부터 파일명을 획득
     * @param uri
     * @return
     */
    public final String fileNameFromUri(Uri uri) {
        // Starts from a name built from the current time plus ".jpg" and replaces it with the best
        // name the Uri gives. Content Uris use DISPLAY_NAME, or else the last segment of the DATA
        // path; file Uris use their last path segment; any other scheme appends "_" and the last
        // segment to the time-based name.
        String defaultName = new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + ".jpg";
        String result = defaultName;
        if (uri.getScheme().equals("content")) {
            ContentResolver cr = getContentResolver();
            Cursor cursor = cr.query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String displayName;
                if (index != -1 && (displayName = cursor.getString(index)) != null) {
                    result = displayName;
                } else {
                    int uriIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                    if (uriIndex != -1) {
                        String path = cursor.getString(uriIndex);
                        if (path != null) {
                            result = Uri.parse(path).getLastPathSegment();
                        }
                    }
                }
            }
            cursor.close();
        } else {
            if (uri.getScheme().compareTo("file") == 0) {
                result = uri.getLastPathSegment();
            } else {
                result += "_" + uri.getLastPathSegment();
            }
        }
        // 경로 구분자를 제외한 마지막 이름만 사용
        String name = new File(result.replace('\\', '/')).getName();
        // Only the last path component is kept after backslashes are treated as slashes, so
        // "a\\b.jpg" gives "b.jpg"; an empty result, "." or ".." falls back to the time-based
        // name.
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            name = defaultName;
        }
        return name;
    }

    public final Uri findImageUri(String folder, String fileName, boolean useMediaStore) {
        Uri uri = null;

        if (folder ==  null || fileName == null) {
            return uri;
        }

        if (Utils.isScopedStorage()) {
            DocFile file = Utils.findImageFile(this, rootFolder, folder, fileName);
            if (file != null) {
                uri = file.uri;
            }
        } else {
            String imagePath = DsanActivity.getImagePath(folder, fileName);
            File file = new File(imagePath);
            if (file.isFile()) {
                if (useMediaStore) {
                    uri = Util.UriFromFile(this, file);
                } else {
                    uri = Uri.fromFile(file);
                }
            }
        }
        return uri;
    }

}
