package kr.belvarex.dsanapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

/**
 * The app's start under its host, Robolectric: grants the manifest's permissions as a user who taps
 * Allow, mounts legacy external storage, starts the launcher activity from the manifest's launcher
 * intent, lets it run and writes a picture of its window to target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** The device as a user leaves it after tapping Allow: permissions granted, legacy storage mounted. */
    public static android.app.Application prepareHost() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Grants everything the manifest requests, so the launcher never has to show a permission
        // request.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Lets the app use paths under Environment.getExternalStorageDirectory directly.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // FileProvider keeps its roots in a static cache; each test has another external storage folder
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        return app;
    }

    /** Lets the main looper and the app's background threads run for about ms milliseconds. */
    public static void run(int ms) throws Exception {
        // ms is counted in whole steps of 100: run(250) lasts 200 ms, and anything under 100 does
        // nothing.
        for (int i = 0; i < ms / 100; i++) {
            // Real time for the app's background threads, while the looper's clock moves on by the
            // same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The replacement web server (stubs/web) on the port that the app's web_server string names. */
    public static web.WebServer webServer(java.io.File folder) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new web.WebServer(folder, 8765);
            } catch (java.net.BindException e) {
                // Gives up after about 600 waits of 200 ms, roughly two minutes.
                if (i > 600) throw e;
                Thread.sleep(200); // another run on this machine holds the port
            }
        }
    }

    @Test
    public void start() throws Exception {
        android.app.Application app = prepareHost();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(DsanActivity.class, launch).setup().get();
        run(3000);
        View root = activity.getWindow().getDecorView();
        // With NATIVE graphics mode (see the class) drawing produces real pixels instead of an
        // empty bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which must hold a target folder.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + "; window written to target/start.png");
    }
}
