/*
 * Switches the board screen to page 2 through the activity's static switchPage whenever the view
 * is clicked.
 */
package app.dialog;

import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;

public class PageSwitchClickListener implements View.OnClickListener
{
    public final BoardActivity activity;

    public PageSwitchClickListener(final BoardActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v)
    {
        BoardActivity.switchPage(activity, 2);
    }
}
