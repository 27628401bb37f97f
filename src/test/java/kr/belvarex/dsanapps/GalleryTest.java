/*
 * Drives the gallery the way a user reaches it. Each test runs the launcher, clicks its runDesc
 * button and takes the started intent, whose "workdir" extra names the work folder. The fixture
 * fills that folder with two dated subfolders of JPEG photos and memo files, and records the
 * photos in a fake MediaStore provider so deletes by path can be checked. The gallery is built
 * from that same intent. Tests tap grid cells, press buttons and answer dialogs, calling Start.run
 * after each action before checking files, view visibility and the activity's fields.
 */
package kr.belvarex.dsanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The gallery's jobs, opened from the launcher's runDesc button on photos written here. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * work is the folder the launcher passed as "workdir"; site is the newer subfolder that fill
     * returns and that the grid shows first.
     */
    File work, site;
    GalleryActivity gallery;

    /** The device's MediaStore: one row per photo path (_data), deleted by path. */
    public static class Media extends android.content.ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test code see one set;
         * launch clears it, so each test starts with only the rows fill adds.
         */
        static final java.util.Set<String> rows = new java.util.HashSet<>();
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, android.content.ContentValues v) { return null; }
        @Override public int update(Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
        /**
         * Only delete answers anything; the other operations return null or 0 because the gallery
         * is only checked for removing rows.
         */
        @Override public int delete(Uri uri, String where, String[] args) {
            // A row counts as deleted only when the selection is exactly "_data=?" and args[0] was
            // present, so one delete of site/b.jpg returns 1 and drops the row, and a second
            // delete of the same path returns 0.
            return where.equals(android.provider.MediaStore.Images.ImageColumns.DATA + "=?") && rows.remove(args[0]) ? 1 : 0;
        }
    }

    static void photo(File f, int color) throws Exception {
        // A real solid-color 64x48 JPEG gives the gallery a decodable thumbnail; the colors only
        // tell the photos apart.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void write(File f, String text) throws Exception {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The gallery intent that the launcher's runDesc button starts, on a host as a user leaves it. */
    static Intent launch() throws Exception {
        Application app = Start.prepareHost();
        // Rows are cleared before the provider is registered under the MediaStore authority, so
        // the gallery's deletes land in Media.
        Media.rows.clear();
        Robolectric.setupContentProvider(Media.class, android.provider.MediaStore.AUTHORITY);
        // The launcher starts from the package's own launch intent, as from the home screen.
        DsanActivity launcher = Robolectric.buildActivity(DsanActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Start.run(300);
        // Robolectric records the gallery intent instead of starting it, and
        // getNextStartedActivity hands it back for the test to build the gallery from.
        launcher.findViewById(R.id.runDesc).performClick();
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** The work folder: an older folder "old" with c.jpg, a newer "site" with a.jpg (text and voice memo) and b.jpg. */
    static File fill(File work) throws Exception {
        File old = new File(work, "old");
        File site = new File(work, "site");
        old.mkdirs();
        site.mkdirs();
        photo(new File(old, "c.jpg"), Color.GREEN);
        photo(new File(site, "a.jpg"), Color.RED);
        photo(new File(site, "b.jpg"), Color.BLUE);
        // The memos share a.jpg's base name, which ties them to that photo; b has none, so tapping
        // b hides the note icon.
        write(new File(site, "a.txt"), "crack in wall 3");
        write(new File(site, "a.3gp"), "voice");
        // Times order the listing: site (5,000,000 ms) is newer than old (1,000,000), so the
        // spinner lists site first, and a.jpg (3,000,000) is newer than b.jpg (2,000,000), so a
        // precedes b.
        new File(site, "a.jpg").setLastModified(3_000_000L);
        new File(site, "b.jpg").setLastModified(2_000_000L);
        // Folder times are set after their files are written, since writing a file into a folder
        // updates the folder's modification time.
        old.setLastModified(1_000_000L);
        site.setLastModified(5_000_000L);
        // Only site's two photos get rows; c.jpg has none.
        for (File f : new File[] {new File(site, "a.jpg"), new File(site, "b.jpg")}) Media.rows.add(f.getPath());
        return site;
    }

    @Before
    public void open() throws Exception {
        // launch must come first, because the work folder path is only known from the intent's
        // "workdir" extra.
        Intent intent = launch();
        work = new File(intent.getStringExtra("workdir"));
        site = fill(work);
        // The gallery is built after fill so its first scan already sees the photos.
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        Start.run(500);
    }

    GridView grid() {
        return gallery.findViewById(R.id.gridView1);
    }

    void tap(int position) throws Exception {
        GridView grid = grid();
        // getChildAt takes an index among the views on screen, so the adapter position is offset
        // by the first visible position.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        Start.run(200);
    }

    void click(int id) throws Exception {
        gallery.findViewById(id).performClick();
        Start.run(200);
    }

    @Test
    public void foldersListNewestFirstAndTheChosenOneFillsTheGrid() throws Exception {
        Spinner spinner = gallery.findViewById(R.id.spinner1);
        // site comes first because fill gave it the later modification time.
        assertEquals("site", spinner.getItemAtPosition(0));
        assertEquals("old", spinner.getItemAtPosition(1));
        assertEquals(2, grid().getAdapter().getCount());
        assertEquals("a", gallery.images.get(0).title);
        assertEquals("b", gallery.images.get(1).title);
        assertTrue(gallery.pendingLoads.isEmpty());      // both thumbnails loaded
        // Choosing spinner index 1 switches folderName and reloads the grid with that folder's
        // single photo.
        spinner.setSelection(1);
        Start.run(500);
        assertEquals("old", gallery.folderName);
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals("c", gallery.images.get(0).title);
    }

    @Test
    public void aTappedPhotoShowsInThePreviewWithItsMemosAndOpensInAViewer() throws Exception {
        // Tapping a fills the preview and shows both memo icons, because a.txt and a.3gp exist.
        tap(0);
        assertEquals(new File(site, "a.jpg").getPath(), gallery.currentImagePath);
        assertEquals(View.VISIBLE, gallery.noteImage.getVisibility());
        assertEquals(View.VISIBLE, gallery.soundImage.getVisibility());
        // b has no memos, so the note icon hides and the add icon shows instead.
        tap(1);
        assertEquals(View.GONE, gallery.noteImage.getVisibility());
        assertEquals(View.VISIBLE, gallery.addImage.getVisibility());
        // Clicking the preview opens the current photo b through the FileProvider's "external"
        // root, with the path relative to external storage as relative computes it.
        click(R.id.imageView1);
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://kr.belvarex.dsanapps.fileprovider/external/" + relative("b.jpg"), view.getData().toString());
    }

    String relative(String name) {
        // relativize strips the storage root's URI prefix, so storage/X/site/b.jpg gives
        // X/site/b.jpg.
        return android.os.Environment.getExternalStorageDirectory().toURI().relativize(new File(site, name).toURI()).getPath();
    }

    @Test
    public void selectModeCountsTheSelectedPhotos() throws Exception {
        // Select mode swaps the action buttons: delete shows and backup hides.
        click(R.id.select);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.delete).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.backup).getVisibility());
        tap(0);
        tap(1);
        assertEquals(2, gallery.selectedCount);
        // Taps toggle: a then b gives 2, and a again gives 1.
        tap(0);
        assertEquals(1, gallery.selectedCount);
        // select_all toggles: first press selects both, second clears to 0.
        click(R.id.select_all);
        assertEquals(2, gallery.selectedCount);
        click(R.id.select_all);
        assertEquals(0, gallery.selectedCount);
    }

    @Test
    public void shareSendsTheSelectedPhotosOrAsksForOne() throws Exception {
        click(R.id.select);
        // With nothing selected, share only toasts.
        click(R.id.share);
        assertEquals(gallery.getString(R.string.select_file_transfer), ShadowToast.getTextOfLatestToast());
        tap(1);
        click(R.id.share);
        // The started intent is a chooser; the ACTION_SEND_MULTIPLE it wraps carries one URI per
        // selected photo.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).toString().endsWith(relative("b.jpg")));
    }

    @Test
    public void deleteRemovesTheSelectedPhotosThenTheEmptyFolder() throws Exception {
        click(R.id.select);
        tap(1);
        click(R.id.delete);
        // Confirming deletes b's file and its MediaStore row, clears the selection and leaves one
        // cell.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertFalse(new File(site, "b.jpg").exists());
        assertFalse(Media.rows.contains(new File(site, "b.jpg").getPath()));
        assertTrue(new File(site, "a.jpg").exists());
        assertEquals(0, gallery.selectedCount);
        assertEquals(1, grid().getAdapter().getCount());
        click(R.id.delete);                                  // nothing selected now
        assertEquals(gallery.getString(R.string.select_file_delete), ShadowToast.getTextOfLatestToast());

        for (File f : site.listFiles()) f.delete();          // the folder is now empty: reload it
        ((Spinner) gallery.findViewById(R.id.spinner1)).setSelection(1);
        Start.run(300);
        ((Spinner) gallery.findViewById(R.id.spinner1)).setSelection(0);
        Start.run(300);
        // With the grid empty, delete in select mode raises a dialog; confirming removes site
        // itself and the spinner keeps only old.
        click(R.id.select);
        click(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertFalse(site.exists());
        Spinner spinner = gallery.findViewById(R.id.spinner1);
        assertEquals(1, spinner.getCount());
        assertEquals("old", spinner.getItemAtPosition(0));
    }

    /** The device's player knows this file: one second of sound. */
    static void media(File f) {
        // MediaInfo(1000, 0) is 1000 ms long with no preparation delay; Robolectric's player fails
        // to prepare a source it has no info for.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(f.getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    AlertDialog memo(int which) throws Exception {
        click(R.id.imageAdd);
        // Item 0 of the add menu opens the text memo dialog, item 1 the voice memo dialog; the
        // dialog it opens is returned.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        Start.run(200);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void textAndVoiceMemosAreWrittenAndDeleted() throws Exception {
        tap(1);
        AlertDialog text = memo(0);
        ((EditText) shadowOf(text).getView()).setText("pipe 12");
        text.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertEquals("pipe 12", new String(Files.readAllBytes(new File(site, "b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(View.VISIBLE, gallery.noteImage.getVisibility());
        // Once b.txt exists, the text memo dialog's neutral button deletes it and hides the note
        // icon.
        memo(0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.run(200);
        assertFalse(new File(site, "b.txt").exists());
        assertEquals(View.GONE, gallery.noteImage.getVisibility());

        AlertDialog voice = memo(1);
        View record = voice.findViewById(R.id.record);
        // The first click starts recording into work/recaudio.3gp and the second stops it; the
        // test writes that file itself in between.
        record.performClick();
        write(new File(work, "recaudio.3gp"), "amr take");   // what the microphone writes while recording
        record.performClick();
        media(new File(work, "recaudio.3gp"));
        voice.findViewById(R.id.play).performClick();        // the take is heard before it is saved
        assertEquals(gallery.getString(R.string.playing), ((android.widget.TextView) voice.findViewById(R.id.message)).getText().toString());
        // Saving stores the take as b.3gp beside the photo, byte for byte.
        voice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.run(200);
        assertEquals("amr take", new String(Files.readAllBytes(new File(site, "b.3gp").toPath()), StandardCharsets.UTF_8));
        assertEquals(View.VISIBLE, gallery.soundImage.getVisibility());
        // The voice dialog's neutral button deletes b.3gp and hides the sound icon.
        memo(1).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Start.run(200);
        assertFalse(new File(site, "b.3gp").exists());
        assertEquals(View.GONE, gallery.soundImage.getVisibility());
    }

    @Test
    public void theBackKeyOnTheVoiceMemoDialogReleasesItsPlayer() throws Exception {
        tap(0);
        media(new File(site, "a.3gp"));
        java.util.List<org.robolectric.shadows.ShadowMediaPlayer> players = new ArrayList<>();
        // Every player Robolectric creates is collected, so the dialog's own player can be checked
        // after the dialog goes.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AlertDialog voice = memo(1);
        voice.findViewById(R.id.play).performClick();
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // cancel is what the back key does on a dialog; the player must reach END, its released
        // state.
        voice.cancel();
        Start.run(200);
        assertEquals(org.robolectric.shadows.ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void theNoteShowsAndTheVoiceMemoPlaysToItsEnd() throws Exception {
        tap(0);
        click(R.id.imageNote);
        // The note dialog's message is a.txt's text.
        assertEquals("crack in wall 3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        media(new File(site, "a.3gp"));
        click(R.id.imageSound);
        assertTrue(gallery.mediaPlayer.isPlaying());
        // 1500 ms outlasts the registered 1000 ms, so playback completes.
        Start.run(1500);
        assertNull(gallery.mediaPlayer);                     // SoundCompletionListener at the end
    }
}
