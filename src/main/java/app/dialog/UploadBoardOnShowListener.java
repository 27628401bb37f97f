/*
 * Uploads the current board as soon as its dialog is shown. The table text, the folder and file
 * indexes and the images from loadImageFiles are packed into one JSON object and posted to
 * "/upload". On a 200 reply, "filename" goes into the code1 field while a status line tells the
 * user to wait. The object has the shape DownloadFormOnShowListener reads back.
 */
package app.dialog;

import android.content.DialogInterface;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class UploadBoardOnShowListener implements DialogInterface.OnShowListener {
    public final BoardActivity activity;
    public final View view;
    public UploadBoardOnShowListener(BoardActivity activity_, View v) {
        activity = activity_; view = v;
    }
    @Override
    public void onShow(DialogInterface dialogInterface) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter jsonWriter = new JsonWriter(stringWriter);
        try {
            jsonWriter.beginObject();
            jsonWriter.name("contents"); jsonWriter.value(Util.ToBase64(activity.tableView.toText()));
            // For folderIndex 2 and fileIndex 5 this encodes "folderName=2\r\nfileName=5\r\n"
            // before base64.
            jsonWriter.name("ext"); jsonWriter.value(Util.ToBase64(String.format("folderName=%d\r\nfileName=%d\r\n", activity.folderIndex, activity.fileIndex)));
            Map<String, byte[]> images = activity.tableView.loadImageFiles();
            // The "images" key is left out when there are none, and the download side simply never
            // meets it.
            if(images.size() > 0) {
                jsonWriter.name("images");
                jsonWriter.beginArray();
                for (Map.Entry<String, byte[]> entry : images.entrySet()) {
                    jsonWriter.beginObject();
                    jsonWriter.name("name"); jsonWriter.value(entry.getKey());
                    // Base64.DEFAULT inserts line breaks, which the Base64.DEFAULT decode on
                    // download accepts.
                    jsonWriter.name("image"); jsonWriter.value(Base64.encodeToString(entry.getValue(), Base64.DEFAULT));
                    jsonWriter.endObject();
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();
            jsonWriter.flush();

            Util.HttpPost(activity.getString(R.string.web_server)+"/upload", stringWriter.toString().getBytes("utf-8"), "xxx", "xxxx", new Util.ResponseCallback() {
                @Override
                public void onResponse(int code, String text) {
                    TextView editText = view.findViewById(R.id.code1);
                    TextView status = view.findViewById(R.id.string);
                    // Only "filename" is read from the reply and other keys are skipped. A reply
                    // without it leaves code1 unchanged but still shows the waiting text.
                    if(code == 200) {
                        JsonReader reader = new JsonReader(new StringReader(text));
                        try {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String field = reader.nextName();
                                if (field.equals("filename"))
                                    editText.setText(reader.nextString());
                                else
                                    reader.skipValue();
                            }
                            reader.endObject();
                            reader.close();

                            status.setText(activity.getString(R.string.wait_form_receiving));
                        } catch (IOException e) {
                            status.setText("exception :"+e.getMessage());
                        }
                    } else {
                        status.setText("error :"+text);
                    }
                }
            });
        } catch(IOException e) {
            // A failure while building the JSON is only logged, so nothing is posted and no status
            // is shown.
            e.printStackTrace();
        }
    }
}
