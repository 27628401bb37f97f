/*
 * Dispatches each board-screen button click by the integer code fixed at construction. Most codes
 * open an AlertDialog whose button, show or dismiss listeners do the real work; others call
 * straight into BoardActivity or start another activity for a result. The camera codes (11, 12)
 * use request code 1 and table layout (15) uses 5, so their results come back through the
 * activity's onActivityResult. showSettings builds the caption settings dialog from the default
 * shared preferences and hands its controls to BoardSettingsListener, which reads them when OK is
 * pressed.
 */
package board;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import app.dialog.BoardPositionHelpListener;
import app.dialog.BoardReadmeClickListener;
import app.dialog.BoardSelectionListener;
import app.dialog.BoardSettingsListener;
import app.dialog.DeleteImageClickListener;
import app.dialog.DeleteProjectsClickListener;
import app.dialog.DownloadFormOnShowListener;
import app.dialog.FontManager;
import app.dialog.FontSizeSeekListener;
import app.dialog.LoadBoardListener;
import app.dialog.NoteDialogBuilder;
import app.dialog.RemoveFileOnDismissListener;
import app.dialog.SaveBoardListener;
import app.dialog.UploadBoardOnShowListener;
import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.CameraActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;
import util.Utils;

/**
 * The buttons of the board screen, by code: 0 save, 1 delete, 2 send, 3 receive, 4 text memo,
 * 5 voice memo, 6 rotate, 7 import an image, 8 delete an image, 9 close the image dialog,
 * 11 the app camera, 12 the system camera, 13 caption a photo from the gallery, 14 caption
 * settings, 15 table layout, 16 share, 17 open.
 */
public class ActionClickListener implements View.OnClickListener {
    /**
     * Every case reads or changes state on this activity, and it is passed on to each listener
     * built here.
     */
    public final BoardActivity activity;
    /**
     * Set when the listener is attached; only the values handled in onClick have any effect.
     */
    public final int code;

    public ActionClickListener(BoardActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        final BoardActivity a = activity;
        switch (code) {
        case 0: { // 프로젝트 저장
            EditText name = new EditText(a);
            name.setSingleLine(true);
            // SaveBoardListener reads the typed name only when OK is pressed; Cancel just closes
            // the dialog.
            new AlertDialog.Builder(a).setView(name)
                .setPositiveButton(android.R.string.ok, new SaveBoardListener(a, name))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            break;
        }
        case 1: { // 프로젝트 삭제
            // loadProjectNames can return null, and then no dialog is shown at all.
            ArrayList names = a.loadProjectNames();
            if (names == null) {
                break;
            }
            // Holds one flag per project name, all false at first. BoardSelectionListener toggles
            // entries and DeleteProjectsClickListener reads them, so both must receive this same
            // array instance.
            boolean[] checked = new boolean[names.size()];
            new AlertDialog.Builder(a)
                .setMultiChoiceItems((String[]) names.toArray(new String[0]), checked, new BoardSelectionListener(a, checked))
                .setPositiveButton(android.R.string.ok, new DeleteProjectsClickListener(a, names, checked))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            break;
        }
        case 2: { // 양식 보내기
            View view = View.inflate(a, R.layout.dialog_code, null);
            // When sending, the code field is made non-focusable so it can't be typed into; in
            // receive mode (code 3) the same layout stays editable.
            view.findViewById(R.id.code1).setFocusable(false);
            AlertDialog dialog = new AlertDialog.Builder(a).setView(view)
                .setPositiveButton(R.string.close, null)
                .create();
            // Work is split between a show listener, which runs once the dialog is on screen, and
            // a dismiss listener, which runs however the dialog closes; both get the same inflated
            // view.
            dialog.setOnShowListener(new UploadBoardOnShowListener(a, view));
            dialog.setOnDismissListener(new RemoveFileOnDismissListener(a, view));
            dialog.show();
            break;
        }
        case 3: { // 양식 받기
            View view = View.inflate(a, R.layout.dialog_code, null);
            AlertDialog dialog = new AlertDialog.Builder(a).setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
            // OK and Cancel get null listeners here; the dialog itself is handed to
            // DownloadFormOnShowListener, which runs after the dialog is shown.
            dialog.setOnShowListener(new DownloadFormOnShowListener(a, view, dialog));
            dialog.show();
            break;
        }
        case 4: // 텍스트 메모
            new NoteDialogBuilder(a, a).create().show();
            break;
        case 5: // 음성 메모
            // Voice memo goes through the permission request with true instead of opening its
            // dialog directly.
            a.requestPhotoPermissions(true);
            break;
        case 6: // 회전
            // Each press adds a quarter turn and the sum is never wrapped, so four presses give
            // 360 rather than 0. rewriteSavedImage then redraws the saved photo using this value.
            a.imageRotation += 90f;
            a.rewriteSavedImage();
            break;
        case 7: // 이미지 가져오기
            a.openGallery();
            break;
        case 8: // 이미지 삭제
            // Reuses the delete listener by calling its onClick directly with this button's view.
            new DeleteImageClickListener(a).onClick(v);
            break;
        case 9: // 이미지 다이얼로그 닫기
            a.closeImageDialog();
            break;
        case 11: { // 앱 카메라
            // A null name means no output file could be named, so a toast is shown and no camera
            // starts.
            String path = a.nextFileName();
            if (path == null) {
                a.showResToast(R.string.fail_createfile);
                break;
            }
            Intent intent = new Intent(a, CameraActivity.class);
            intent.putExtra("path", path);
            // The table's current text is sent in the extras together with the target path.
            intent.putExtra("contents", a.tableView.toText());
            a.startActivityForResult(intent, 1);
            break;
        }
        case 12: { // 시스템 카메라
            String path = a.nextFileName();
            if (path == null) {
                a.showResToast(R.string.fail_createfile);
                break;
            }
            Uri uri;
            // With scoped storage, the output is a JPEG document created in originalFolder and
            // kept in the activity's captureFile, and a null document stops here. Otherwise the
            // plain file path is turned into a uri.
            if (Utils.isScopedStorage()) {
                a.captureFile = a.originalFolder.createFile("image/jpeg", path);
                if (a.captureFile == null) {
                    a.showResToast(R.string.fail_createfile);
                    break;
                }
                uri = a.captureFile.uri;
            } else {
                uri = Util.UriFromFile(a, new File(path));
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The camera app writes into the given uri, so it gets write access as well as read
            // access.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivityForResult(intent, 1);
            break;
        }
        case 13: // 갤러리의 사진에 캡션 넣기
            // Same call as code 7; both open the gallery.
            a.openGallery();
            break;
        case 14: // 캡션 설정
            showSettings();
            break;
        case 15: { // 표 구성 설정
            // Started with request code 5, which is distinct from the cameras' 1. The extras carry
            // the table text, folder and file indexes, history limit and save-original flag.
            Intent intent = new Intent(a, BoardSetActivity.class);
            intent.putExtra("contents", a.tableView.toText());
            intent.putExtra("folder", a.folderIndex);
            intent.putExtra("file", a.fileIndex);
            intent.putExtra("itemSize", a.historyLimit);
            intent.putExtra("saveOriginal", a.saveOriginal);
            a.startActivityForResult(intent, 5);
            break;
        }
        case 16: { // 마지막 사진 공유
            // A null uri from findImageUri stops the share with a long toast.
            Uri uri = a.findImageUri(a.folderName, a.fileName, true);
            if (uri == null) {
                Toast.makeText(a, R.string.no_photos, Toast.LENGTH_LONG).show();
                break;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app only needs read access to the stream uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(intent, a.getString(R.string.share)));
            break;
        }
        case 17: { // 프로젝트 열기
            ArrayList names = a.loadProjectNames();
            if (names == null) {
                break;
            }
            // LoadBoardListener gets the same list that supplies the shown names, so a picked
            // position matches its list entry.
            new AlertDialog.Builder(a)
                .setItems((String[]) names.toArray(new String[0]), new LoadBoardListener(a, names))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
            break;
        }
        // Code 10 and any other unlisted code do nothing.
        default:
            break;
        }
    }

    // 캡션 설정 다이얼로그(CameraActivity의 설정 다이얼로그와 같은 구성)
    public final void showSettings() {
        BoardActivity a = activity;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(a);
        // Defaults are used when a key was never saved: font size 21, position 0,0, color 0, an
        // empty font name and image size 2048.
        int fontSize = pref.getInt("fontSize", 21);
        int positionX = pref.getInt("positionX", 0);
        int positionY = pref.getInt("positionY", 0);
        int colorInfo = pref.getInt("colorInfo", 0);
        String fontInfo = pref.getString("fontInfoS", "");
        int imageSize = pref.getInt("ImageSize", 2048);

        LinearLayout boardOpView = (LinearLayout) View.inflate(a, R.layout.activity_board_op, null);
        SeekBar seekBar = boardOpView.findViewById(R.id.seekScale);
        Spinner resolution = boardOpView.findViewById(R.id.setResolution);
        Spinner resolution2 = boardOpView.findViewById(R.id.setResolution2);
        TextView scaleView = boardOpView.findViewById(R.id.scale);
        RadioGroup backGroup = boardOpView.findViewById(R.id.backGroup);
        RadioGroup fontGroup = boardOpView.findViewById(R.id.fontGroup);
        RadioGroup positionGroup = boardOpView.findViewById(R.id.positionGroup);
        Button userButton = boardOpView.findViewById(R.id.posUser);
        LinearLayout resolutionRow = boardOpView.findViewById(R.id.resolution_row);
        // 보드 화면에는 카메라 해상도가 없음
        resolutionRow.setVisibility(View.GONE);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        RadioButton radio = new RadioButton(a);
        radio.setText(R.string.system_basic);
        radio.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        // The system font radio has id 0, so checkedId stays pointing at it when the stored font
        // name matches no loaded font.
        radio.setId(0);
        fontGroup.addView(radio, llp);

        // Font radio ids are their child indexes, which BoardSettingsListener reads back.
        int checkedId = 0;
        HashMap<String, String> fontMap = FontManager.fontMap;
        if (fontMap != null) {
            // Loaded fonts get ids from 1 upward in the map's key iteration order. For example,
            // with fonts A then B the group holds ids 0, 1 and 2, and a stored name equal to B
            // checks id 2.
            int inx = 1;
            for (String key : fontMap.keySet()) {
                // compareTo returns zero only on an exact name match; with no match, checkedId
                // keeps 0.
                if (key.compareTo(fontInfo) == 0) {
                    checkedId = inx;
                }
                radio = new RadioButton(a);
                radio.setText(key);
                radio.setTypeface(Typeface.createFromFile(fontMap.get(key)));
                radio.setId(inx);
                fontGroup.addView(radio, llp);
                inx++;
            }
        }

        // The readme button is added after every radio, so it can't shift their child indexes.
        Button readmeButton = new Button(a);
        readmeButton.setText(R.string.install_additional_fonts);
        readmeButton.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        fontGroup.addView(readmeButton, llp);

        // The bar spans 0 to 20 and the size is offset by 15, so sizes 15 to 35 fit onto it; the
        // default 21 gives progress 6.
        seekBar.setMax(20);
        seekBar.setProgress(fontSize - 15);
        scaleView.setText(String.format("%s(%d)", a.getString(R.string.font_size), fontSize));
        // colorInfo must be a valid index into FontManager.colorRadioIds, or the lookup throws.
        backGroup.check(FontManager.colorRadioIds[colorInfo]);
        fontGroup.check(checkedId);

        // Only the four corners, with 0 or 100 on each axis, check a radio; any other stored
        // position leaves the group unchecked.
        if (positionX == 0 && positionY == 0) {
            positionGroup.check(R.id.posLB);
        } else if (positionX == 0 && positionY == 100) {
            positionGroup.check(R.id.posLT);
        } else if (positionX == 100 && positionY == 0) {
            positionGroup.check(R.id.posRB);
        } else if (positionX == 100 && positionY == 100) {
            positionGroup.check(R.id.posRT);
        }
        seekBar.setOnSeekBarChangeListener(new FontSizeSeekListener(a, scaleView));

        // These four strings are the only sizes the spinner offers, and their order fixes the
        // indexes used by the switch below.
        ArrayList<String> imgList = new ArrayList<String>();
        imgList.add("1024");
        imgList.add("2048");
        imgList.add("3072");
        imgList.add("4096");
        ArrayAdapter<String> imgAdapter = new ArrayAdapter<String>(a, android.R.layout.simple_spinner_item, imgList);
        imgAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolution2.setAdapter(imgAdapter);
        // A stored size outside the list leaves the spinner's selection unchanged.
        switch (imageSize) {
        case 1024:
            resolution2.setSelection(0);
            break;
        case 2048:
            resolution2.setSelection(1);
            break;
        case 3072:
            resolution2.setSelection(2);
            break;
        case 4096:
            resolution2.setSelection(3);
            break;
        default:
            break;
        }
        userButton.setOnClickListener(new BoardPositionHelpListener(a));

        // The settings listener gets every control plus the original colorInfo and reads them only
        // when OK is pressed; Cancel drops any changes.
        AlertDialog configDialog = new AlertDialog.Builder(a).setView(boardOpView)
            .setPositiveButton(android.R.string.ok, new BoardSettingsListener(a, seekBar, positionGroup, resolutionRow,
                resolution, resolution2, backGroup, colorInfo, fontGroup))
            .setNegativeButton(android.R.string.cancel, null)
            .show();
        // Set after show because it needs the dialog object that show returns.
        readmeButton.setOnClickListener(new BoardReadmeClickListener(a, configDialog));
    }
}
