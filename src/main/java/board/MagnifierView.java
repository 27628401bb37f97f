package board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Frame on the preview marking where the caption is drawn on the photo.
 */
public class MagnifierView extends View {
    public final Paint paint = new Paint();

    public MagnifierView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3f);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is inset by half the 3 px stroke so the whole line stays inside the view.
        // For example, a 100 px wide view draws from 1.5 to 98.5.
        canvas.drawRect(1.5f, 1.5f, getWidth() - 1.5f, getHeight() - 1.5f, paint);
    }
}
