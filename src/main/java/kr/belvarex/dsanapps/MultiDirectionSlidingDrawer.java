package kr.belvarex.dsanapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * Stands in for the open-source multi-direction sliding drawer widget: a plain SlidingDrawer with
 * that widget's open listener type.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {
	/**
	 * Adds no methods, so any SlidingDrawer open listener body fits this type.
	 */
	public interface OnDrawerOpenListener extends SlidingDrawer.OnDrawerOpenListener {
	}

	/**
	 * The two-argument constructor lets the drawer be inflated from layout XML.
	 */
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
