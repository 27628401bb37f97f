/*
 * An EditText that catches the back key before the input method uses it and, once a listener is
 * set, removes the board activity's image-selection view and clears its reference.
 */
package kr.belvarex.dsanapps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class MyEditText extends EditText {
	
	// 選択した画像が存在する時に、EditTextのバックボタン後に消すためのリスナインターフェース
	public interface OnBackPressListener {}
	public OnBackPressListener onBackPressListener;
	
	// 親クラスのコンストラクタ
	public MyEditText(Context context) {
		super(context);
	}
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent e) {
		// Only the key release acts, so one back press runs the cleanup once instead of on both
		// down and up.
		if (keyCode == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_UP) {
			if (onBackPressListener != null) {
				// 選択した画像が存在する時に、EditTextのバックボタン後に消す。
				board.TextBackPressListener listener = (board.TextBackPressListener) onBackPressListener;
				if (listener.boardActivity.textDialog != null) {
					// 選択した画像開放
					listener.boardActivity.tableView.notifyCellChanged(true, true); // モード変換(OFF)
					listener.boardActivity.tableLayout.removeView(listener.boardActivity.textDialog); // 画像選択ウィンドーの削除
				}
				// ポイントを開放
				listener.boardActivity.textDialog = null;
			}
		}
		// Calling super keeps the default back handling, such as hiding the keyboard.
		return super.onKeyPreIme(keyCode, e);
	}

	// リスナのセッター
	public void setOnBackPressListener(OnBackPressListener onBackPressListener){
		this.onBackPressListener = onBackPressListener;
	}
}
