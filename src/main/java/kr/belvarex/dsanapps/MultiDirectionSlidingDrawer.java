package kr.belvarex.dsanapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Stands in for the open-source multi-direction sliding drawer widget: a plain SlidingDrawer with
 * that widget's open listener type.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnDrawerOpenListener(final OnDrawerOpenListener listener) {
		if (listener == null) {
			super.setOnDrawerOpenListener(null);
			return;
		}
		super.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				listener.onDrawerOpened();
			}
		});
	}
}
