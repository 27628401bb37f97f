/*
 * When the left drawer opens, hides the soft keyboard for whichever view holds focus, reaching the
 * activity through the static BoardActivity.instance; if that is null, nothing happens.
 */
package board;

import kr.belvarex.dsanapps.BoardActivity;
import kr.belvarex.dsanapps.MultiDirectionSlidingDrawer;

/**
 * Hides the keyboard when the left drawer opens.
 */
public class DrawerOpenListener implements MultiDirectionSlidingDrawer.OnDrawerOpenListener {
    @Override
    public void onDrawerOpened() {
        BoardActivity activity = BoardActivity.instance;
        if (activity != null) {
            activity.hideKeyboard(activity.getCurrentFocus());
        }
    }
}
