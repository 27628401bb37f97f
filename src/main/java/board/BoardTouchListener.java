package board;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

/**
 * Code 0: dragging on the preview moves the caption frame, and the release stores the position and
 * redraws the saved photo. Code 1: press effect of the bottom button; the click still follows.
 */
public class BoardTouchListener implements View.OnTouchListener {
    public final BoardActivity activity;
    public final int code;

    public BoardTouchListener(BoardActivity activity, int code) {
        this.activity = activity;
        this.code = code;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the view handle the touch too, so its click listener still runs.
        if (code == 1) {
            Util.imageViewClickEffect(v, event, R.drawable.b6, R.drawable.b6_d);
            return false;
        }
        BoardActivity a = activity;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 돋보기가 보일 때만 이동
            if (a.magnifier.getVisibility() != View.VISIBLE || a.previewImage.getDrawable() == null) {
                // Because DOWN is not consumed here, the MOVE and UP events of this gesture are
                // not delivered here either.
                return false;
            }
            a.touchX = event.getX();
            a.touchY = event.getY();
            a.touchMoved = false;
            return true;
        case MotionEvent.ACTION_MOVE:
            a.touchMoved = true;
            // Offsets are always measured from the DOWN point, not from the previous MOVE.
            a.placeMagnifier(event.getX() - a.touchX, event.getY() - a.touchY, false);
            return true;
        case MotionEvent.ACTION_UP:
            // A tap without movement stores nothing and does not redraw.
            if (a.touchMoved) {
                a.touchMoved = false;
                a.placeMagnifier(event.getX() - a.touchX, event.getY() - a.touchY, true);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(a).edit();
                editor.putInt("positionX", a.positionX);
                editor.putInt("positionY", a.positionY);
                // commit() writes before returning, on this thread.
                editor.commit();
                // 새 위치로 캡션을 다시 그려 저장
                a.rewriteSavedImage();
            }
            return true;
        // Other actions, such as CANCEL, are consumed without storing anything.
        default:
            return true;
        }
    }
}
