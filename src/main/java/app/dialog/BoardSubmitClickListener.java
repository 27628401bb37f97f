/*
 * Applies the width and height typed into two fields to the board entry selected in a list, then
 * redraws the board and calls showPanel with null.
 */
package app.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.Util;

public class BoardSubmitClickListener implements View.OnClickListener
{
    public final ListView listView;
    public final EditText widthEdit;
    public final EditText heightEdit;
    public final BoardActivity activity;

    public BoardSubmitClickListener(final BoardActivity activity, final ListView listView, final EditText widthEdit, final EditText heightEdit)
    {
        this.activity = activity;
        this.listView = listView;
        this.widthEdit = widthEdit;
        this.heightEdit = heightEdit;
    }

    @Override
    public void onClick(final View v)
    {
        // The title of the row selected in listView identifies which stored entry gets the new
        // size.
        final String title = BoardActivity.getSelectedTitle(activity, listView);

        // 넓이 높이를 불러옴, 숫자가 아니면 그냥 1
        float w, h;
        w = Util.parseFloat(widthEdit.getText().toString(), 1.0f);
        h = Util.parseFloat(heightEdit.getText().toString(), 1.0f);

        // 크기 수정 요청함
        activity.boardDb.updateSize(title, w, h);

        // The redraw comes after the database update so the board reflects the new width and
        // height.
        activity.refreshBoard();

        activity.showPanel((View)null);
    }
}
