/*
 * Applies the choices of a cell style dialog to every selected cell of the board view. Alignment
 * runs first, then content type, and the dialog is closed after both. Alignment uses style bits
 * 0x04 left, 0x08 middle and 0x10 right. Each choice sets its own bit, clears the other two and
 * redraws. A content choice changes only cells not already of that type: it resets their text and
 * args, drops their cached image and requests a layout. Type 2 is handed to setImageCells.
 */
package app.dialog;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.belvarex.dsanapps.BoardSetActivity;
import kr.belvarex.dsanapps.R;
import kr.belvarex.dsanapps.Util;

public class ItemStyleDialog implements DialogInterface.OnShowListener {
	public final BoardSetActivity activity;
	public final AlertDialog dialog;
	public final RadioGroup alignGroup;
	public final RadioGroup contentGroup;
	
	/**
	 * コンストラクタ
	 * @param activity BoardSetActivity
	 * @param dialog AlertDialog
	 * @param alignGroup text alignment group
	 * @param contentGroup cell properties group
	 */
	public ItemStyleDialog(BoardSetActivity activity, AlertDialog dialog, RadioGroup alignGroup, RadioGroup contentGroup) {
		this.activity = activity;
		this.dialog = dialog;
		this.alignGroup = alignGroup;
		this.contentGroup = contentGroup;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// positive button
		this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar calendar;
				// With no alignment checked, no case matches and alignment is left as it was. The
				// content switch below works the same way.
				switch (alignGroup.getCheckedRadioButtonId()) {
				case R.id.align_left:
					// テーブルセルの文字揃え（左）
					TableView t1 = activity.boardView;
					for (Util.LayoutCell c : t1.selection) {
						// E.g. style 0x13 (right plus both border bits) becomes 0x07: the right
						// bit is cleared and the left bit set, while the border bits 0x01 and 0x02
						// set by the toggle listeners stay.
						c.value.style = (c.value.style & ~0x18) | 0x04;
					}
					t1.invalidate();
					break;
				case R.id.align_middle:
					// テーブルセルの文字揃え（中央）
					TableView t2 = activity.boardView;
					for (Util.LayoutCell c : t2.selection) {
						c.value.style = (c.value.style & ~0x14) | 0x08;
					}
					t2.invalidate();
					break;
				case R.id.align_right:
					// テーブルセルの文字揃え（右揃え）
					TableView t3 = activity.boardView;
					for (Util.LayoutCell c : t3.selection) {
						c.value.style = (c.value.style & ~0x0c) | 0x10;
					}
					t3.invalidate();
					break;
				}
				switch (contentGroup.getCheckedRadioButtonId()) {
				case R.id.radio0:
					// テーブルセルの書式変更
					TableView t0 = activity.boardView;
					for (Util.LayoutCell c : t0.selection) {
						// Cells that already have this type keep their text, so applying the same
						// type again changes nothing.
						if (c.value.type != 0) {
							c.value.text = "";
							c.value.type = 0;
							c.value.args = null;
							Util.clearImage(t0.bitmapCache, c.value);
						}
					}
					t0.requestLayout();
					break;
				case R.id.radio1:
					// テーブルセルの書式変更(日付)
					TableView t1 = activity.boardView;
					for (Util.LayoutCell c : t1.selection) {
						if (c.value.type != 1) {
							calendar = Calendar.getInstance();
							// The text is today's date as a four-digit year, two-digit month and
							// two-digit day joined by dots. The same pattern is stored as the
							// first arg.
							SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd"); 
							c.value.text = format.format(calendar.getTime());
							c.value.type = 1;
							c.value.args = new String[] {
								"yyyy.MM.dd",		// 日付フォーマット
								"N",
							};
							Util.clearImage(t1.bitmapCache, c.value);
						}
					}
					t1.requestLayout();
					break;
				case R.id.radio2:
					// テーブルセルの書式変更
					activity.boardView.setImageCells("@default", 1.0f, 1.0f);
					break;
				case R.id.radio3:
					// テーブルセルの書式変更（GPS）
					TableView t3 = activity.boardView;
					for (Util.LayoutCell c : t3.selection) {
						if (c.value.type != 3) {
							String text = "0, 0";
							// Either fine or coarse location permission is enough. Without both,
							// and when no fix is found, the text stays "0, 0".
							if (androidx.core.content.ContextCompat.checkSelfPermission(t3.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
								androidx.core.content.ContextCompat.checkSelfPermission(t3.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
								LocationManager locMgr = (LocationManager)t3.getContext().getSystemService(Context.LOCATION_SERVICE);
								Location loc = null;
								// 位置情報の取得(NETWORK_PROVIDER)
								if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
									loc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
									if (loc != null && !loc.hasAccuracy()) {
										// 誤差がない位置情報なので情報が取得できなかった扱いにする
										loc = null;
									}
								}
								// 位置情報の取得(GPS_PROVIDER)
								if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
									Location tmpLoc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
									// A GPS fix is used when there is no network fix, or when its
									// accuracy radius is smaller, e.g. 10 m from GPS beats 50 m
									// from the network.
									if (tmpLoc != null && tmpLoc.hasAccuracy()) {
										// 誤差の小さい方の位置情報を採用する
										if (loc == null || loc.getAccuracy() > tmpLoc.getAccuracy()) {
											loc = tmpLoc;
										}
									}
								}
								if (loc != null) {
									// Four decimals, e.g. latitude 12.345678 is written as
									// 12.3457.
									text = String.format("%.4f, %.4f", loc.getLatitude(), loc.getLongitude());
								}
							}
							c.value.text = text;
							c.value.type = 3;
							c.value.args = new String[] {
								"WGS84"	// 準拠する測地系
							};
							Util.clearImage(t3.bitmapCache, c.value);
						}
					}
					t3.requestLayout();
					break;
				case R.id.radio4:
					// テーブルセルの書式変更
					TableView t4 = activity.boardView;
					for (Util.LayoutCell c : t4.selection) {
						if (c.value.type != 4) {
							c.value.text = "";
							c.value.type = 4;
							c.value.args = new String[] {
								"",
								"4",
							};
							Util.clearImage(t4.bitmapCache, c.value);
						}
					}
					t4.requestLayout();
					break;
				case R.id.radio5:
					// テーブルセルの書式変更
					TableView t5 = activity.boardView;
					for (Util.LayoutCell c : t5.selection) {
						if (c.value.type != 5) {
							c.value.text = "0";
							c.value.type = 5;
							c.value.args = null;
							Util.clearImage(t5.bitmapCache, c.value);
						}
					}
					t5.requestLayout();
					break;
				}
				// The dialog is closed even when neither group has a checked button.
				ItemStyleDialog.this.dialog.dismiss();
			}
		});
		// negative button
		this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemStyleDialog.this.dialog.dismiss();
			}
		});
	}
}
