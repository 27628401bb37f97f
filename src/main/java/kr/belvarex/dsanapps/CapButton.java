/*
 * A Button that fills a small triangle in its top-left corner with the color given to setCapColor,
 * then draws the normal button over it.
 */
package kr.belvarex.dsanapps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Button;

public class CapButton extends Button {
	/**
	 * A plain Paint until setCapColor sets fill style and color.
	 */
	public Paint capPaint;
	@Override
	public void onDraw(Canvas canvas)
	{
		// filled triangle in the top-left corner
		canvas.save();
		// For a measured height of 50, h is 10 and v is 11, giving a triangle at (1,1), (11,1) and
		// (1,11).
		float h = this.getMeasuredHeight() / 5.0f;
		float v = h + 1;
		Path path = new Path();
		path.moveTo(1, 1);
		path.lineTo(v, 1);
		path.lineTo(1, v);
		canvas.drawPath(path, capPaint);
		canvas.restore();
		// super.onDraw runs after the triangle, so the button's own drawing lands on top of it.
		super.onDraw(canvas);
	}

	public CapButton(Context context)
	{
		super(context);
		capPaint = new Paint();
	}

	public CapButton(Context context,AttributeSet attributeSet)
	{
		super(context,attributeSet);
		capPaint = new Paint();
	}

	public CapButton(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context,attributeSet,defStyleAttr);
		capPaint = new Paint();
	}

	public void setCapColor(int c)
	{
		capPaint.setStyle(Paint.Style.FILL);
		capPaint.setColor(c);
	}
}
