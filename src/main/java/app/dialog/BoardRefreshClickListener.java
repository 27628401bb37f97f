/*
 * Refreshes the board screen's lists when the view is clicked, then calls the activity's showPanel
 * with null.
 */
package app.dialog;

import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;

public class BoardRefreshClickListener implements View.OnClickListener
{
    public final BoardActivity activity;

    public BoardRefreshClickListener(final BoardActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v)
    {
        BoardActivity.refreshLists(activity);
        activity.showPanel((View)null);
    }
}
