package kr.belvarex.dsanapps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backup.BackupServer;

/** The gallery's backups against the replacement lookup and backup server (stubs/backup). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    File work, site, store;
    GalleryActivity gallery;
    BackupServer server;
    String password = "pw1";
    /**
     * Paths under the work folder from GalleryTest.fill. The first four are in site, the current
     * folder, and old/c.jpg is not.
     */
    static final List<String> ALL = Arrays.asList("site/a.jpg", "site/a.txt", "site/a.3gp", "site/b.jpg", "old/c.jpg");

    @Before
    public void open() throws Exception {
        Intent intent = GalleryTest.launch();
        work = new File(intent.getStringExtra("workdir"));
        site = GalleryTest.fill(work);
        // A fresh store per test, so every test starts with an empty server.
        store = org.robolectric.RuntimeEnvironment.getTempDirectory().create("backup").toFile();
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        Start.run(500);
    }

    @After
    public void stop() throws Exception {
        // Releases the lookup port for the next test.
        if (server != null) server.stop();
    }

    /** The server on the lookup port that the app's udp_port string names. */
    void serve(String version) throws Exception {
        // Retries every 200 ms, about two minutes over 601 tries, then rethrows the BindException.
        for (int i = 0; server == null; i++) {
            try {
                // The password is taken here, so a test that changes it must do so before serve().
                server = new BackupServer(store, "bob", password, 8766, 0, version);
            } catch (java.net.BindException e) {
                if (i > 600) throw e;
                Thread.sleep(200); // another run on this machine holds the port
            }
        }
    }

    /** backup button, then a way; with a login dialog the fields left null keep what it shows. */
    AlertDialog pick(int way) throws Exception {
        gallery.findViewById(R.id.backup).performClick();
        // way is the item index: 0 the PC backup, 1 the photo backup, 2 the SD card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(way);
        Start.run(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the dialog's positive button and runs until a closing toast with nothing left open. */
    String start(AlertDialog dialog) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        // Cleared so that received holds only what this run sent.
        if (server != null) server.received.clear();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when a new toast has shown and both the connection and the progress dialog are
        // gone.
        runWhile(() -> ShadowToast.shownToastCount() == toasts || gallery.connection != null || gallery.progress != null);
        return ShadowToast.getTextOfLatestToast();
    }

    void runWhile(java.util.function.BooleanSupplier going) throws Exception {
        // one main-thread task at a time, so that a test sees each step of a backup
        for (int i = 0; i < 5000 && going.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // The real sleep lets the server's thread answer before the looper clock moves 2
                // ms.
                Thread.sleep(2);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    String backup(int way, String user, String password, String folder, boolean checkOnly) throws Exception {
        AlertDialog login = pick(way);
        if (user != null) ((EditText) login.findViewById(R.id.user)).setText(user);
        if (password != null) ((EditText) login.findViewById(R.id.password)).setText(password);
        if (folder != null) ((EditText) login.findViewById(R.id.folder)).setText(folder);
        ((CheckBox) login.findViewById(R.id.checkOnly)).setChecked(checkOnly);
        return start(login);
    }

    static void assertSame(File from, File to, List<String> paths) throws Exception {
        for (String p : paths) {
            assertArrayEquals(p, Files.readAllBytes(new File(from, p).toPath()), Files.readAllBytes(new File(to, p).toPath()));
        }
    }

    List<String> under(String prefix, List<String> paths) {
        // For example "bob/" and "site/a.jpg" give "bob/site/a.jpg", the server's received form.
        return paths.stream().map(p -> prefix + p).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void pcBackupSendsWhatTheServerLacksComparedByCrc() throws Exception {
        serve("1.1");
        String done = gallery.getString(R.string.backup_files_complete);
        // The first run sends all five files under the user's folder.
        assertEquals(done, backup(0, "bob", "pw1", null, false));
        assertEquals(new java.util.HashSet<>(under("bob/", ALL)), new java.util.HashSet<>(server.received));
        assertSame(work, new File(store, "bob"), ALL);

        assertEquals(done, backup(0, null, null, null, false));   // the dialog keeps DNS_NAME/DNS_PASSWORD
        // Nothing has changed, so nothing is sent.
        assertEquals(0, server.received.size());

        File a = new File(site, "a.jpg");
        GalleryTest.photo(a, Color.YELLOW);
        a.setLastModified(3_000_000L);                              // same time: only the CRC tells
        assertEquals(done, backup(0, null, null, null, false));
        // Only the file whose bytes changed goes again.
        assertEquals(Arrays.asList("bob/site/a.jpg"), server.received);
        assertSame(work, new File(store, "bob"), ALL);
    }

    @Test
    public void photoBackupSendsTheCurrentFolderIntoTheTargetComparedByTime() throws Exception {
        serve("1.2");
        String done = gallery.getString(R.string.backup_files_complete);
        // The current folder's four files; old/c.jpg stays out.
        List<String> current = ALL.subList(0, 4);
        assertEquals(done, backup(1, "bob", "pw1", "Site1", true));
        // Files land under user/folder, e.g. "bob/Site1/site/a.jpg".
        assertEquals(new java.util.HashSet<>(under("bob/Site1/", current)), new java.util.HashSet<>(server.received));
        assertSame(work, new File(store, "bob/Site1"), current);

        assertEquals(done, backup(1, null, null, null, true));      // DNS_FOLDER kept too
        assertEquals(0, server.received.size());

        new File(site, "a.txt").setLastModified(9_000_000L);       // same bytes, newer time
        assertEquals(done, backup(1, null, null, null, true));
        // Only a.txt goes, though its bytes are the same: this way compares by time.
        assertEquals(Arrays.asList("bob/Site1/site/a.txt"), server.received);
    }

    @Test
    public void cancelClosesTheConnectionAndTheNextBackupSendsTheRest() throws Exception {
        serve("1.1");
        AlertDialog login = pick(0);
        ((EditText) login.findViewById(R.id.user)).setText("bob");
        ((EditText) login.findViewById(R.id.password)).setText("pw1");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Cancels only after at least one file has arrived, so the run stops partway.
        runWhile(() -> server.received.isEmpty());
        gallery.progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // its "no" button
        runWhile(() -> gallery.connection != null);
        assertTrue(ShadowToast.showedToast(gallery.getString(R.string.backup_files_canceled)));
        int sent = server.received.size();
        // Some files, but not all of them.
        assertTrue(sent + " sent", sent < ALL.size());
        // The fields the dialog kept carry the second run.
        assertEquals(gallery.getString(R.string.backup_files_complete), start(pick(0)));
        // The next run sends exactly the rest; with 2 sent, 3 follow.
        assertEquals(ALL.size() - sent, server.received.size());
    }

    @Test
    public void aPasswordWithAnAmpersandAndAnEqualsSignReachesTheServerWhole() throws Exception {
        // Set before serve() so the server expects this password.
        password = "pw&x=1";
        serve("1.2");
        for (int way : new int[] {0, 1}) {
            // Only way 1 takes a folder.
            assertEquals(gallery.getString(R.string.backup_files_complete), backup(way, "bob", password, way == 1 ? "Site1" : null, false));
            // Each way writes to its own target, "bob/" or "bob/Site1/", so all five go both
            // times.
            assertEquals(ALL.size(), server.received.size());
        }
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        serve("1.2");
        String toast = backup(0, "bob", "nope", null, false);
        // The toast joins the not-found text with the server's message and its status 403.
        assertTrue(toast, toast.startsWith(gallery.getString(R.string.not_found_backup)) && toast.endsWith("wrong password(403)"));
        assertEquals(0, server.received.size());
        // A refused login leaves no connection open.
        assertEquals(null, gallery.connection);
    }

    @Test
    public void aLookupReplyWhoseStatusIsNoNumberShowsAsNotFound() throws Exception {
        // This socket answers on the lookup port in place of a BackupServer, so serve() is not
        // called here.
        try (java.net.DatagramSocket lookup = new java.net.DatagramSocket(8766)) {
            new Thread(() -> {
                try {
                    java.net.DatagramPacket p = new java.net.DatagramPacket(new byte[512], 512);
                    lookup.receive(p);
                    // The reply's status part is not a number.
                    byte[] reply = "busy: try again later".getBytes();
                    lookup.send(new java.net.DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (java.io.IOException e) {
                }
            }).start();
            String toast = backup(0, "bob", "pw1", null, false);
            // A status that cannot be read as a number shows as -1.
            assertTrue(toast, toast.startsWith(gallery.getString(R.string.not_found_backup)) && toast.endsWith("(-1)"));
        }
    }

    /** The device's second storage: Robolectric's getExternalFilesDirs names the first one only. */
    @Implements(className = "android.app.ContextImpl")
    public static class SecondStorage extends ShadowContextImpl {
        /**
         * Static, so it outlives a test; null means no card is present.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            if (card == null) return dirs;
            // The card's app folder follows the same layout as the first storage.
            File dir = new File(card, "Android/data/kr.belvarex.dsanapps/files/" + type);
            dir.mkdirs();
            // The first storage stays at index 0 and the card is index 1.
            return new File[] {dirs[0], dir};
        }
    }

    @Test
    @Config(shadows = SecondStorage.class)
    public void sdCardBackupCopiesTheWorkFolderAndSkipsUnchangedFiles() throws Exception {
        // Reset because a value from an earlier test would remain.
        SecondStorage.card = null;
        pick(2);
        // With no second storage, way 2 stops at this toast.
        assertEquals(gallery.getString(R.string.backup_storage_not_found), ShadowToast.getTextOfLatestToast());

        SecondStorage.card = ShadowEnvironment.addExternalDir("sdcard");   // a card is put in
        File sd = gallery.getExternalFilesDirs(Environment.DIRECTORY_DCIM)[1];
        String done = gallery.getString(R.string.backup_files_complete);
        assertEquals(done, start(pick(2)));
        assertSame(work, sd, ALL);
        // The copy also carries files.inf in the site folder.
        assertTrue(new File(sd, "site/files.inf").isFile());

        // Only the copy is changed, so the source still counts as unchanged.
        Files.write(new File(sd, "site/a.txt").toPath(), "CRACK IN WALL 3".getBytes());   // unchanged at the source
        GalleryTest.photo(new File(site, "b.jpg"), Color.BLACK);
        assertEquals(done, start(pick(2)));
        // The edit survives, so a.txt was skipped.
        assertEquals("CRACK IN WALL 3", new String(Files.readAllBytes(new File(sd, "site/a.txt").toPath())));
        // b.jpg changed at the source and was copied again; the other files still match.
        assertSame(work, sd, Arrays.asList("site/b.jpg", "site/a.jpg", "old/c.jpg"));
    }
}
