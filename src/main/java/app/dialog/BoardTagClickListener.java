/*
 * Applies one fixed tag text to the board screen on each click; each button gets its own listener
 * holding its own tag.
 */
package app.dialog;

import android.view.View;

import kr.belvarex.dsanapps.BoardActivity;

public class BoardTagClickListener implements View.OnClickListener
{
    public final BoardActivity activity;
    public final String tagText;

    public BoardTagClickListener(final BoardActivity activity, final String tagText)
    {
        this.activity = activity;
        this.tagText = tagText;
    }

    @Override
    public void onClick(final View v)
    {
        BoardActivity.applyTag(activity, tagText);
    }
}
