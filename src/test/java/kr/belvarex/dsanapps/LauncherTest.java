/*
 * Checks under Robolectric that the launcher opens from the manifest's launch intent and shows its
 * six buttons, and that tapping runBoard starts BoardActivity for a result, which then shows its
 * preview image and table. Start.prepareHost must run first so that permissions and storage are
 * ready, and Start.run lets posted work finish before each check.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherStartsAndOpensTheBoard() throws Exception {
        Application app = Start.prepareHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        Start.run(500);
        for (int id : new int[] {R.id.runBoard, R.id.runDesc, R.id.shareApp, R.id.help, R.id.notice, R.id.language}) {
            // The button's resource entry name is the failure message, so a failed check names the
            // hidden button.
            assertTrue(launcher.getResources().getResourceEntryName(id), launcher.findViewById(id).isShown());
        }

        launcher.findViewById(R.id.runBoard).performClick();
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(BoardActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity board = Robolectric.buildActivity(BoardActivity.class, started.intent).setup().get();
        Start.run(300);
        assertNotNull(board.findViewById(R.id.previewImage));
        assertTrue(board.findViewById(R.id.tableLayout).isShown());
    }
}
