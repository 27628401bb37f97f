/*
 * Keeps bit 0x02 of one table cell's style in step with a checkbox: checking sets the bit,
 * unchecking clears it, and every other style bit is left as it was.
 */
package app.dialog;

import android.widget.CompoundButton;

import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.Util;

public class BottomBorderToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final Util.LayoutCell item;
	
	/**
	 * コンストラクタ
	 * @param activity BoardSetActivity
	 * @param c 対象のテーブルのセル
	 */
	public BottomBorderToggleListener(BoardSetActivity activity, Util.LayoutCell c) {
		item = c;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			item.value.style |= 0x02;
		} else {
			item.value.style &= ~0x02;
		}
	}
}
