/*
 * Keeps bit 0x01 of one table cell's style in step with a checkbox. Checking sets the bit and
 * unchecking clears it. Alignment bits and the bottom-border bit 0x02 stay unchanged.
 */
package app.dialog;

import android.widget.CompoundButton;

import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.Util;

public class RightBorderToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final Util.LayoutCell item;
	
	/**
	 * コンストラクタ
	 * @param activity BoardSetActivity
	 * @param c 対象のテーブルのセル
	 */
	public RightBorderToggleListener(BoardSetActivity activity, Util.LayoutCell c) {
		item = c;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			item.value.style |= 0x01;
		} else {
			item.value.style &= ~0x01;
		}
	}
}
