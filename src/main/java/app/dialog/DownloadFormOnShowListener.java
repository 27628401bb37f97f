/*
 * Drives the form-download dialog once it is shown. Start fetches "/upload/<code>" from the web
 * server and reads a JSON object: the base64 "contents" and "ext" strings become the board
 * settings, and the "images" entries are saved as files. After that the dialog closes and the
 * settings are loaded. A text watcher keeps the code field in the xxxx-xxxx shape, and the soft
 * keyboard opens on it. The JSON shape read here is the one UploadBoardOnShowListener writes.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.JsonReader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class DownloadFormOnShowListener implements DialogInterface.OnShowListener {
    public final BoardActivity activity;
    public final View view;
    public final AlertDialog dialog;
    public DownloadFormOnShowListener(BoardActivity activity_, View v, AlertDialog dlg) {
        activity = activity_; view = v; dialog = dlg;
    }
    /**
     * Splits on both '/' and '\' so that "a/../b.png" counts as a parent reference while
     * "a..b.png" does not.
     */
    private static boolean hasParentReference(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals(".."))
                return true;
        }
        return false;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        final EditText codeField = view.findViewById(R.id.code1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String code = codeField.getText().toString();
                // An empty code does nothing, and the dialog stays open because this handler
                // replaces the button's auto-dismiss.
                if(code.isEmpty()) return;

                Util.DownloadURL(activity.getString(R.string.web_server)+String.format("/upload/%s", code), new Util.DataCallback() {
                    @Override
                    public void onError(final String msg) {
                        Toast.makeText(activity, R.string.form_download_fail, Toast.LENGTH_LONG).show();
                    }
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // Malformed JSON makes JsonReader throw an IOException, which ends in
                            // the toast of the catch below.
                            String json = new String(data, "utf-8");
                            JsonReader reader = new JsonReader(new StringReader(json));
                            reader.beginObject();

                            // Both stay null when their key is absent, and null is then what
                            // loadTableSettings receives.
                            String contents = null;
                            String ext = null;
                            while (reader.hasNext()) {
                                String field = reader.nextName();
                                if (field.equals("contents")) {
                                    contents = Util.FromBase64(reader.nextString());
                                } else if (field.equals("ext")) {
                                    ext = Util.FromBase64(reader.nextString());
                                } else if (field.equals("images")) {
                                    reader.beginArray();
                                    while(reader.hasNext()) {
                                        reader.beginObject();
                                        // path is reset for each image object. An image is saved
                                        // only if its "name" came earlier in the same object and
                                        // passed the parent-reference check; otherwise its data is
                                        // skipped.
                                        String path = null;
                                        while (reader.hasNext()) {
                                            String name = reader.nextName();
                                            if (name.equals("name")) {
                                                path = reader.nextString();
                                                if (hasParentReference(path))
                                                    path = null;
                                            } else if(name.equals("image") && path != null) {
                                                byte[] image = Base64.decode(reader.nextString(), Base64.DEFAULT);
                                                // Images are written as they are read, so they are
                                                // already on disk before loadTableSettings runs, and
                                                // they stay there even if a later field fails to
                                                // parse.
                                                BoardActivity.saveImage(activity, path, image);
                                            } else
                                                reader.skipValue();
                                        }
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                            reader.endObject();
                            reader.close();
                            // The dialog closes only after the whole object has parsed, and before
                            // the settings are loaded.
                            dialog.dismiss();
                            activity.loadTableSettings(contents, ext);

                        } catch(IOException e) {
                            Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
        // formats the code as "xxxx-xxxx" while typing
        codeField.addTextChangedListener(new TextWatcher() {
            // delta holds the old length after beforeTextChanged and the length change after
            // onTextChanged: typing a fourth digit gives 4 - 3 = 1.
            int delta = 0;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                delta = charSequence.length();
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                delta = charSequence.length() - delta;
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Typing "1234" appends '-' to make "1234-". Backspacing "1234-" to "1234" also
                // deletes index 3, leaving "123". The append and delete re-enter this watcher, but
                // the nested call sees length 5 or 3 and does nothing.
                if(editable.length() == 4) {
                    if (delta > 0)
                        editable.append('-');
                    else if(delta < 0)
                        editable.delete(3, 4);
                }
                // Anything past nine characters, the length of "xxxx-xxxx", is cut, which also
                // bounds pasted text.
                if(editable.length() > 9) {
                    int len = editable.length();
                    editable.delete(9, len);
                }
            }
        });

        // Focusing the field first lets showSoftInput open the keyboard on it right away.
        codeField.requestFocus();
        InputMethodManager inputMgr = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(codeField, InputMethodManager.SHOW_IMPLICIT);
    }
}
