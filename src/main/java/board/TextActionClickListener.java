package board;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;

/**
 * Code 1 shows the cell's "latitude, longitude" text on a map.
 */
public class TextActionClickListener implements View.OnClickListener {
    public final BoardActivity activity;
    public final String text;
    public final int code;

    public TextActionClickListener(BoardActivity activity, String text, int code) {
        this.activity = activity;
        this.text = text;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
        case 1: // 지도보기
            // Spaces are removed, so the text "37.5, 127.0" becomes the Uri "geo:37.5,127.0".
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + text.replace(" ", "")));
            activity.startActivity(intent);
            break;
        // Any other code does nothing.
        default:
            break;
        }
    }
}
