/*
 * Drives the app's start screen. It wires buttons that open the board, the gallery, outside pages,
 * sharing, the notice and a language picker. Once runtime permissions are granted, it prepares a
 * work folder on external storage and starts two downloads: one feeds a notice dialog shown in a
 * WebView, the other lists rotating advertisements whose images are cached in an SQLite table
 * inside the work folder. Timing runs through mHandler, whose message codes schedule the next ad,
 * a pulse animation, saving a downloaded ad on the main thread, a restart for a new language and
 * the automatic opening of the center drawer. Shared preferences hold the notice text, the
 * hide-notice flag, the app version last seen and the times used by the periodic blog prompt.
 */
package kr.belvarex.dsanapps;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import app.dialog.KakaoLinkSender;
import storage.DocFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DsanActivity extends Activity {
	/**
	 * Request code for the board screen; onActivityResult reacts to it by re-running
	 * initDirectory. It has the same value as REQUEST_PERMISSIONS, which only reaches
	 * onRequestPermissionsResult, so the two are never compared in one place.
	 */
	public static final int REQUEST_BOARD = 1;

    /**
     * The four link images inside the center drawer; onCreate hides all of them when the UI
     * language is not Korean.
     */
    public ImageView button1;
    public ImageView button2;
    public ImageView button3;
    public ImageView button4;
    public SlidingDrawer centerSlider;

    //
    // member variables.
    //
    public final String STR_CHECK_TIME = "check_time";

    /**
     * Preference key for the last time checkVisitBlog ran its daily pass. It is kept apart from
     * STR_CHECK_TIME, which visitBlogCheck uses for the time the blog prompt was last shown or
     * first recorded.
     */
    public final String STR_CHECK_UPDATE = "check_update";

    /**
     * Preference key for the notice HTML last stored; the notice button replays it and checkNotice
     * compares each new download against it.
     */
    public final String STR_CHECK_NOTICE = "check_notice";

    /**
     * Preference key for the app versionCode stored together with the notice, so a different
     * installed version reshows the notice even when it is hidden.
     */
    public final String STR_CHECK_VERSION = "check_version";

    /**
     * Preference key for the hide-notice check box; when true, checkNotice shows the notice only
     * if its text or the app version changed.
     */
    public final String STR_HIDE_NOTICE = "hide_notice";

    /**
     * Message codes handled by mHandler. Each is posted with sendEmptyMessage or a delay and
     * cancelled with removeMessages, so all pending messages of one code can be dropped before
     * their delay runs out.
     */
    public final int MSG_SAVE_AD = 1;

    public final int MSG_NEXT_AD = 2;

    public final int MSG_ANI_AD = 3;

    public final int MSG_RESET_ACTIVITY = 4;

    public final int MSG_OPEN_SLIDINGDRAWER = 5;

    /**
     * Work folder shared by every instance. initDirectory sets it and the path helpers below
     * dereference it, so they may only be called after initDirectory has returned true. With a
     * work folder of /x/BOARD, getImagePath("a", "b.png") gives /x/BOARD/a/b.png.
     */
    public static File mWorkdir;

    public static DocFile rootFolder, imageFolder, fontFolder;

    public static String getRootPath() {
        return mWorkdir.getAbsolutePath();
    }

    public static String getFolderPath(String f) {
        return getRootPath() + "/" + f;
    }

    public static String getImagePath(String f, String n) {
        return getFolderPath(f) + "/" + n;
    }

    /**
     * Cache of ad images keyed by the name from the ad list. initActivity creates it, so it stays
     * null if permissions were refused or the folder could not be made.
     */
    public AdDatabase mAdDB;

    /**
     * Created lazily by the first showAdvertising call and placed over the title layout. Null
     * means no ad has been shown yet, and onPause and onResume use that to skip ad work.
     */
    public ImageView mAdView = null;

    /**
     * The bitmap currently on mAdView. It is recycled whenever it is replaced or hidden, and when
     * the activity pauses or is destroyed; onClickedAD and onSmallerAD do nothing while it is
     * null.
     */
    public Bitmap mAdImage = null;

    /**
     * Display mode of the ad. In mode 1 the ad is drawn at full size and a tap opens the ad menu.
     * In mode 0 it is drawn at 30% size with a pulse, and a tap switches back to 1. Mode 2 hides
     * ads and stops the rotation.
     */
    public int mAdType = 1;

    /**
     * True while a notice dialog is loading or showing, so a second request only gets a toast; OK,
     * cancel or a page load error clears it.
     */
    public boolean mRunNotice = false;

    /**
     * Menu entries for the ad on screen, rebuilt by showAdvertising from the ad's command.
     * onClickedAD looks items up by the dialog's index, so the labels and the items must stay in
     * the same order.
     */
    public List<AdMenuItem> mAdMenu = new ArrayList<AdMenuItem>();

    /**
     * Ads in the order read from the list. nextAdvertising cycles through them with mAdIndex; an
     * empty list makes both the rotation and the ad-request dialog do nothing.
     */
    public ArrayList<AdLink> mAdLinks = new ArrayList<AdLink>();

    /**
     * Index of the ad last shown; -1 before the first, so the first increment lands on 0.
     */
    public int mAdIndex = -1;

    //
    // override methods.
    //

    @Override
    public void attachBaseContext(Context newBase) {
        // Passes the base context through Util's locale helper before the activity uses it, so
        // resources resolve in the chosen language. recreate, used after a language change, goes
        // through this step again.
        super.attachBaseContext(Util.updateBaseContextLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dsan);

        // controllers.
        ImageView ad = findViewById(R.id.imageView1);
        ImageView runBoard = findViewById(R.id.runBoard);
        ImageView runDesc = findViewById(R.id.runDesc);

        Button shareApp = findViewById(R.id.shareApp);
        Button help = findViewById(R.id.help);
        Button notice = findViewById(R.id.notice);
        Button language = findViewById(R.id.language);

        button1 = findViewById(R.id.imageView2);
        button2 = findViewById(R.id.imageView3);
        button3 = findViewById(R.id.imageView4);
        button4 = findViewById(R.id.imageView5);

        // click event handler.
        ad.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no ads loaded there is nothing to rotate, so the question is skipped.
                if (mAdLinks.isEmpty()) {
                    return;
                }

                new AlertDialog.Builder(DsanActivity.this)
                        .setIcon(R.drawable.ic_launcher)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(R.string.want_see_ad)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes sets full-size mode, which also lifts the hidden mode 2 set
                                // by onHideAD, and requests the next ad at once instead of after a
                                // delay.
                                mAdType = 1;
                                mHandler.sendEmptyMessage(MSG_NEXT_AD);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        centerSlider = findViewById(R.id.slidingCenter);
        // Any touch on the drawer cancels the automatic opening that initActivity scheduled.
        // Returning false lets the drawer still handle the touch as usual.
        centerSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cleanCenterSliderMessage();
                return false;
            }
        });

        Locale locale = getResources().getConfiguration().locale;
        // Compares language codes only, so any regional variant of Korean keeps the Korean images
        // and the link buttons. Every other language gets the English images, and the four link
        // buttons are hidden.
        if (Locale.KOREAN.getLanguage().compareTo(locale.getLanguage()) != 0) {
            button1.setVisibility(View.INVISIBLE);
            button2.setVisibility(View.INVISIBLE);
            button3.setVisibility(View.INVISIBLE);
            button4.setVisibility(View.INVISIBLE);

            runBoard.setImageResource(R.drawable.board_run_en);
            runDesc.setImageResource(R.drawable.save_folder_en);

            // Each touch listener only swaps the pressed and normal images and returns false, so
            // the click listener set further down still receives the click.
            runBoard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    imageViewClickEffect(v, event, R.drawable.board_run_en,
                            R.drawable.board_run_en_d);
                    return false;
                }
            });
            runDesc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    imageViewClickEffect(v, event, R.drawable.save_folder_en,
                            R.drawable.save_folder_en_d);
                    return false;
                }
            });
        } else {
            runBoard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    imageViewClickEffect(v, event, R.drawable.board_run,
                            R.drawable.board_run_d);
                    return false;
                }
            });
            runDesc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    imageViewClickEffect(v, event, R.drawable.save_folder,
                            R.drawable.save_folder_d);
                    return false;
                }
            });
        }

        button1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewClickEffect(v, event, R.drawable.link1, R.drawable.link1_d);
                return false;
            }
        });
        button2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewClickEffect(v, event, R.drawable.link2, R.drawable.link2_d);
                return false;
            }
        });
        button3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewClickEffect(v, event, R.drawable.link3, R.drawable.link3_d);
                return false;
            }
        });
        button4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                imageViewClickEffect(v, event, R.drawable.link4, R.drawable.link4_d);
                return false;
            }
        });

        // Each drawer button closes the drawer and cancels its pending automatic opening before
        // acting, so the drawer does not slide open after the action has started.
        button1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onClickButton1();
            }
        });
        button2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onClickButton2();
            }
        });
        button3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onClickButton3();
            }
        });
        button4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onClickButton4();
            }
        });
        runBoard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onRunBoard();
            }
        });
        runDesc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCenterSlider();
                cleanCenterSliderMessage();
                onGallery();
            }
        });
        shareApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanCenterSliderMessage();
                onShareAppUrl();
            }
        });
        help.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanCenterSliderMessage();
                onHelpLink();
            }
        });
        notice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanCenterSliderMessage();

                // Replays the notice stored by checkNotice, or an empty string if none is stored
                // yet. It passes the current hide flag so the dialog's check box starts in that
                // state.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DsanActivity.this);
                boolean hide_notice = sp.getBoolean(STR_HIDE_NOTICE, false);
                String notice = sp.getString(STR_CHECK_NOTICE, "");
                String baseUri = getString(R.string.web_server) + "/DsanApps/";

                ShowNotice(baseUri, notice, hide_notice, sp);
            }
        });
        language.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanCenterSliderMessage();
                onChangeLanguage();
            }
        });

        // check permission for android 6 above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only devices with runtime permissions build this list; on older versions it stays
            // null and initActivity runs straight away.
            mCheckPermissions = new LinkedList<String>();
            mCheckPermissions.add("android.permission.INTERNET");
            mCheckPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            mCheckPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            mCheckPermissions.add("android.permission.CAMERA");
            mCheckPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            mCheckPermissions.add("android.permission.ACCESS_COARSE_LOCATION");

            // When any permission still has to be asked for, setup waits here.
            // onRequestPermissionsResult calls initActivity once every answer is a grant.
            if (!checkPermission()) {
                return;
            }
        }

        initActivity();
    }

    @Override
        public void onDestroy() {
        // mAdDB is null when initActivity never ran, for example after a refused permission.
        if (mAdDB != null) {
            mAdDB.close();
        }
        if (mAdImage != null) {
            mAdImage.recycle();
            mAdImage = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-reads the work folder preference after the board screen returns, so mWorkdir follows
        // its current value.
        if (requestCode == REQUEST_BOARD) {
            initDirectory();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        // REQUEST_PERMISSIONS is the request code that checkPermission sends. A single
        // denied permission shows the dialog and finishes the activity, and initActivity only runs
        // when every permission was granted.
        case REQUEST_PERMISSIONS: {
            for (int i=0; i<grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(DsanActivity.this)
                            .setMessage(R.string.permission_error_message)
                            .setTitle(R.string.permission_error_title)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .show();
                    return;
                }
            }
            initActivity();
        }
        }
    }

    @Override
    public void onPause() {
        // Pending ad messages are dropped and the bitmap recycled while paused; onResume restarts
        // the rotation.
        if (mAdView != null) {
            mHandler.removeMessages(MSG_ANI_AD);
            mHandler.removeMessages(MSG_NEXT_AD);

            mAdView.setVisibility(View.GONE);
            mAdView.setImageBitmap(null);
        }

        if (mAdImage != null) {
            mAdImage.recycle();
            mAdImage = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rotation that onPause stopped starts again, unless the ads are hidden.
        if (mAdView != null && mAdType != 2) {
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 300);
        }
        checkVisitBlog();
    }

    //
    // event handlers.
    //

    private void onChangeLanguage() {
        // Finds the index of the current language in locales. The loop breaks on a match, leaving
        // curIndex at that index, or runs through to locales.length. A Korean device stops at 1; a
        // French one reaches 2, and then no picker is shown.
        Locale locales[] = { Locale.ENGLISH, Locale.KOREAN };
        String localeNames[] = { "English", "Korean" };
        String langCurrent = getResources().getConfiguration().locale.getLanguage();

        int curIndex = 0;
        for (int i = 0; i < locales.length; ++i) {
            if (langCurrent.compareTo(locales[i].getLanguage()) == 0) {
                break;
            }
            curIndex++;
        }
        if (curIndex >= locales.length) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.select_language)
                .setSingleChoiceItems(localeNames, curIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // Picking the language already in use does nothing and leaves the dialog open.
                    String langCurrent = getResources().getConfiguration().locale.getLanguage();
                    Locale l = locales[which];

                    if (langCurrent.compareTo(l.getLanguage()) == 0) {
                        return;
                    }

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DsanActivity.this);
                    SharedPreferences.Editor editor = sp.edit();
                    // Stored with commit, which writes synchronously, so the value is saved before
                    // MSG_RESET_ACTIVITY recreates the activity 300 ms later.
                    editor.putString(Util.STR_LANGUAGE, l.getLanguage());
                    editor.commit();

                    dialog.dismiss();
                    mHandler.sendEmptyMessageDelayed(MSG_RESET_ACTIVITY, 300);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    public void onRunBoard() {
        Intent intent = new Intent(this, BoardActivity.class);
        // Started for a result so onActivityResult can refresh the work folder when the board
        // closes.
        startActivityForResult(intent, REQUEST_BOARD);
    }

    public void onGallery() {
        // The folder may not be set yet if setup has not run. If it cannot be made, initDirectory
        // has already shown a toast and the gallery is not opened.
        if (mWorkdir == null) {
            if (!initDirectory()) {
                return;
            }
        }

        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("workdir", mWorkdir.getAbsolutePath());
        startActivity(intent);
    }

    public void onLinkBlog() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://m.blog.example/"));
        startActivity(intent);
    }

    public void onHelpLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://blog.example/posts/1003"));
        startActivity(intent);
    }

    public void onClickButton1() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://m.blog.example/posts/1001"));
        startActivity(intent);
    }

    public void onClickButton2() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://m.blog.example/posts/1002"));
        startActivity(intent);
    }

    public void onClickButton3() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://m.otherblog.example/posts/2001"));
        startActivity(intent);
    }

    public void onClickButton4() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.you_want_call)
                .setIcon(R.drawable.ic_launcher)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms. ACTION_DIAL opens the dialer with the
                        // number filled in and does not place the call itself.
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:01000000000"));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void onShareAppUrl() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Marks the shared activity to be cleared when the task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        String title = getString(R.string.share_dongsan_board);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=kr.belvarex.dsanapps");

        // Create intent to show chooser
        Intent chooser = Intent.createChooser(intent, title);
        startActivity(chooser);
    }

    public void onShareKakaoLink() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.share_dongsan_board);
        builder.setMessage(R.string.inform_by_kakao);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Context context = getApplicationContext();
                // Checks that some installed app answers the link scheme before sending; with no
                // match the user gets a toast and nothing is sent.
                final KakaoLinkSender ks = new KakaoLinkSender(context);

                Uri uri = Uri.parse("kakaolink://sendurl");
                Intent intent = new Intent(Intent.ACTION_SEND, uri);
                List<ResolveInfo> list = ks.context
                        .getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean hasKatalk = (list != null && list.size() > 0);
                if (!hasKatalk) {
                    Toast.makeText(DsanActivity.this, R.string.katalk_not_installed,
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // The version name is looked up while the arguments are evaluated, so if that
                // lookup throws, sendLink is never called and only the stack trace is printed.
                try {
                    ks.sendLink(DsanActivity.this,
                            "https://play.google.com/store/apps/details?id=kr.belvarex.dsanapps",
                            getString(R.string.kakao_link_message),
                            getPackageName(),
                            getPackageManager()
                                    .getPackageInfo(getPackageName(), 0)
                                    .versionName,
                            getString(R.string.app_name),
                            "UTF-8");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    //
    // private methods.
    //

    private boolean initDirectory() {
        // Returns false with a toast when external storage is not mounted. Otherwise the folder
        // comes from the image_directory preference, which defaults to a fixed subfolder under the
        // external storage root.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.device_storage_not_found,
                    Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        String sdcard_path = Environment.getExternalStorageDirectory().getAbsolutePath();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String imgdir = sp.getString("image_directory", sdcard_path + "/SAMPLECO/BOARD");
        File workdir = new File(imgdir);

        // An existing folder is reused; otherwise mkdirs creates it together with any missing
        // parents. mWorkdir changes only on success, so a failure keeps any earlier folder.
        if (workdir.isDirectory() ||workdir.mkdirs()) {
            mWorkdir = workdir;
        } else {
            Toast.makeText(this, R.string.unable_create_work_folder, Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Helper for the ad cache at schema version 1. An upgrade drops and recreates the table, which
     * discards cached images. name is the primary key, so each ad name is stored at most once.
     */
    public class AdDatabase extends SQLiteOpenHelper {
        public AdDatabase(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE ad(name VCHAR PRIMARY KEY, command VCHAR, image BOLB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS ad");
            db.execSQL("CREATE TABLE ad(name VCHAR PRIMARY KEY, command VCHAR, image BOLB)");
        }
    }

    /**
     * One entry of the ad menu. label is shown in the dialog, command is the link or phone entry
     * passed on, and type picks the action in onClickedAD: 0 link, 1 call, 2 smaller, 3 hide.
     */
    public static class AdMenuItem {
        public AdMenuItem(String label, String command, int type) {
            this.label = label;
            this.command = command;
            this.type = type;
        }
        public String label;
        public String command;
        public int type;
    }

    /**
     * One ad from the list. name is both the cache key and the path appended to the web server
     * address for the download; command holds the comma-separated actions.
     */
    public static class AdLink {
        public String name;
        public String command;
    }

    /**
     * Cancels only the scheduled automatic opening; a drawer that is already open stays open.
     */
    private void cleanCenterSliderMessage() {
        mHandler.removeMessages(MSG_OPEN_SLIDINGDRAWER);
    }

    private void closeCenterSlider() {
        if (centerSlider.isOpened()) {
            centerSlider.close();
        }
    }

    /**
     * Only down, up and cancel change the image. Other actions, such as moves, leave it unchanged,
     * so a drag keeps the pressed image until up or cancel arrives.
     */
    public void imageViewClickEffect(View v, MotionEvent event, int normalImg, int pressImg) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                ((ImageView)v).setImageResource(pressImg);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                ((ImageView)v).setImageResource(normalImg);
                break;
        }
    }
    //
    //  public
    //

    public void loadAdvertising(Util.IniSection section) {
        // Replacing the list resets mAdIndex so the rotation starts again from the first ad.
        mAdLinks.clear();
        mAdIndex = -1;

        // Reads link1, link2 and so on in order and stops at the first missing key, so a gap ends
        // the list; at most 19 keys are read. Entries without a comma are skipped but do not stop
        // the loop.
        for (int i = 1; i < 20; ++i) {
            String key = String.format("link%d", i);

            String value = section.values.get(key);
            if (value == null) {
                break;
            }

            AdLink ad = checkADLink(value);
            if (ad != null) {
                mAdLinks.add(ad);
            }
        }

        // The rotation starts 300 ms later unless ads are hidden.
        if (mAdType != 2) {
            mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 300);
        }
    }


    private AdLink checkADLink(String value) {
        // Splits at the first comma only: "a.png,x,y" gives name "a.png" and command "x,y", so
        // later commas stay in the command.
        int pos = value.indexOf(',');
        if (pos == -1) {
            return null;
        }

        AdLink al = new AdLink();
        al.name = value.substring(0, pos);
        al.command = value.substring(pos + 1);

        return al;
    }

    public void nextAdvertising() {
        if (mAdLinks.isEmpty()) {
            return;
        }

        // Wraps around the list: with three ads the index goes 0, 1, 2, 0 and so on.
        // loadAdvertising sets it to -1, so the first call shows the first ad.
        mAdIndex++;
        if (mAdIndex >= mAdLinks.size()) {
            mAdIndex = 0;
        }

        final AdLink link = mAdLinks.get(mAdIndex);

        byte[] imageData = null;
        // Looks for a cached image under the ad name. A database error is reported by toast and
        // treated like a cache miss, so the ad is downloaded instead.
        try {
            SQLiteDatabase db = mAdDB.getReadableDatabase();
            String query = "select image from ad where name=?";
            Cursor c = db.rawQuery(query, new String [] { link.name });
            if (c.moveToFirst()) {
                imageData = c.getBlob(0);
            }
            c.close();
            db.close();
        } catch (SQLiteException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

        // A cached image is shown at once. Otherwise a new thread downloads it and hands the bytes
        // to mHandler as MSG_SAVE_AD, so saving and showing happen on the handler's thread, where
        // views may be changed.
        if (imageData != null) {
            showAdvertising(imageData, link.command);
        } else {
            new Thread() {
                public void run() {
                    try {
                        String url = getString(R.string.web_server) + link.name;
                        URL imgurl = new URL(url);
                        InputStream is = imgurl.openConnection()
                                                .getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte buff[] = new byte[64];
                        int nLength;

                        // Copies the whole response into memory, 64 bytes at a time, until read
                        // returns -1 at the end of the stream.
                        while ((nLength = bis.read(buff)) > -1) {
                            baos.write(buff, 0, nLength);
                        }

                        DownloadedAd ad = new DownloadedAd();
                        ad.name = link.name;
                        ad.command = link.command;
                        ad.image = baos.toByteArray();
                        mHandler.obtainMessage(MSG_SAVE_AD, ad).sendToTarget();
                    } catch (Exception e) {
                        Log.w("download thread", e.getMessage());
                        // The rotation goes on with the next ad, as after one that is shown.
                        mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 8000);
                    }
                }
            }.start();
        }
    }


    private void showAdvertising(byte[] bytes, String command) {
        RelativeLayout container = findViewById(R.id.titleLayout);

        // The view is created on first use with the title layout's current size and inserted at
        // child index 1, so it relies on the layout having been measured. Later calls only make it
        // visible again after onPause or onHideAD hid it.
        if (mAdView == null) {
            mAdView = new ImageView(this);
            mAdView.setLayoutParams(new ViewGroup.LayoutParams(container.getWidth(),
                                                                container.getHeight()));
            mAdView.setScaleType(ScaleType.MATRIX);
            container.addView(mAdView, 1);

            mAdView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickedAD();
                }
            });
        } else {
            if (mAdView.getVisibility() == View.GONE) {
               mAdView.setVisibility(View.VISIBLE);
            }
        }

        // The first pass decodes only the bounds. The sample size is the larger ratio of image to
        // container, rounded: for a 1200x400 image in a 600x200 container both ratios are 2, so
        // the second pass decodes at 600x200. A ratio below 1.5 rounds to 1 or 0, and the decoder
        // treats any value of 1 or less as no subsampling.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        float w = (float) opt.outWidth / container.getWidth();
        float h = (float) opt.outHeight / container.getHeight();
        opt.inSampleSize = Math.round(Math.max(w, h));
        opt.inJustDecodeBounds = false;
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);

        // After the second decode, outWidth and outHeight hold the sampled size, so r fits that
        // bitmap inside the container with a 5% margin. In the example, r = min(600/600, 200/200)
        // × 0.95 = 0.95, and the offsets centre it at (600 − 570) / 2 = 15 and (200 − 190) / 2 =
        // 5.
        float r = Math.min((float) container.getWidth() / opt.outWidth,
                                (float) container.getHeight() / opt.outHeight) * 0.95f;

        Matrix matrix = new Matrix();

        float offsetX = ((float) container.getWidth() - opt.outWidth * r) * 0.5f;
        float offsetY = ((float) container.getHeight() - opt.outHeight * r) * 0.5f;
        // Mode 1 draws the centred image. Any other mode draws it at 30% of that scale, with the
        // same left offset and moved down by 70% of the scaled height. In the example that gives a
        // 0.285 scale at x 15 and y 5 + 133 = 138, so its 57-pixel height ends at 195.
        if (mAdType == 1) {
            matrix.postScale(r, r);
            matrix.postTranslate(offsetX, offsetY);
        } else {
            matrix.postScale(0.3f * r, 0.3f * r);
            matrix.postTranslate(offsetX, offsetY + opt.outHeight * 0.7f * r);
        }

        mAdView.setImageBitmap(image);
        mAdView.setImageMatrix(matrix);
        // The old bitmap is recycled only after the view holds the new one.
        if (mAdImage != null) {
            mAdImage.recycle();
        }
        mAdImage = image;

        mAdMenu.clear();

        // Each comma-separated entry is matched, ignoring case, on the text before its first
        // colon: http gives a link item and phone a call item. Any other scheme, or an entry
        // without a colon, adds nothing. The hide item is always added last, so the menu is never
        // empty once an ad has been shown.
        String[] url = command.split(",");
        for (String u : url) {
            int pos = u.indexOf(':');
            if (pos != -1) {
                String scheme = u.substring(0, pos);
                if (scheme.compareToIgnoreCase("http") == 0) {
                    mAdMenu.add(new AdMenuItem("인터넷 주문하기", u, 0));
                } else if (scheme.compareToIgnoreCase("phone") == 0) {
                    mAdMenu.add(new AdMenuItem("전화 주문하기", u, 1));
                }
            }
        }

        mAdMenu.add(new AdMenuItem("광고 숨기기(1일)", null, 3));

        mAdView.clearAnimation();
        mAdView.startAnimation(fadeInAnimation);

        // In small mode the pulse starts after 4 s; in every mode the next ad follows 8 s after
        // this one.
        if (mAdType == 0) {
            mHandler.sendEmptyMessageDelayed(MSG_ANI_AD, 4000);
        }
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 8000);
    }

    public void onCallAD(String hpnumber) {
        int pos = hpnumber.indexOf("://");
        if (pos == -1) {
            return;
        }
        String hp = "tel:" + hpnumber.substring(pos + 3)
                                        .replace("-", "");
        Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse(hp));
        startActivity(it);
    }

    public void onLinkAD(String link) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(link));
        startActivity(it);
    }

    /**
     * Carries a finished download from the worker thread to mHandler as the message object.
     */
    public static class DownloadedAd {
        public String name;
        public String command;
        public byte[] image;
    }

    public void saveAdvertising(DownloadedAd save) {
        // The insert comes before the display, so the cache is filled for the next round. Because
        // name is the primary key, inserting a name already stored makes insert return -1 without
        // throwing, and the ad is still shown.
        try {
            SQLiteDatabase db = mAdDB.getWritableDatabase();
            ContentValues data = new ContentValues();
            data.put("name", save.name);
            data.put("command", save.command);
            data.put("image", save.image);
            db.insert("ad", null, data);
            db.close();

            showAdvertising(save.image, save.command);
        } catch (SQLiteException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    public void onClickedAD() {
        // Nothing happens before an ad has been shown, or after onPause or onHideAD dropped the
        // bitmap.
        if (mAdMenu.isEmpty()) {
            return;
        } else if (mAdImage == null) {
            return;
        }

        // In full-size mode the tap opens the menu. In small mode it only switches to full size,
        // which takes effect when the next ad is drawn.
        if (mAdType == 1) {
            int size = mAdMenu.size();
            String[] list = new String[size];
            for (int i = 0; i < size; ++i) {
                list[i] = mAdMenu.get(i).label;
            }

            new AlertDialog.Builder(this)
                    .setTitle(R.string.advertising_menu)
                    .setIcon(R.drawable.ic_launcher)
                    .setItems(list, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        AdMenuItem item = mAdMenu.get(which);
                        switch (item.type) {
                        case 0: // http
                            onLinkAD(item.command);
                            break;
                        case 1: // call
                            onCallAD(item.command);
                            break;
                        case 2: // advertising smaller.
                            onSmallerAD();
                            break;
                        case 3: // hide advertising
                            onHideAD();
                            break;
                        }
                        }
                    })
                    .setPositiveButton(R.string.close, null)
                    .show();
        } else {
            mAdType = 1;
        }

        // In both cases the pending pulse and rotation are cancelled and the next ad is set for 5
        // s from now, so a tap gives a fresh interval. A later menu choice may cancel or
        // reschedule it again.
        mHandler.removeMessages(MSG_ANI_AD);
        mHandler.removeMessages(MSG_NEXT_AD);
        mAdView.clearAnimation();
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 5000);
    }

    public void onSmallerAD() {
        // Builds a matrix at 30% of the bitmap's own pixel size, centred on the unscaled size and
        // moved down by 70% of its height. It then switches to mode 0, with the pulse after 1 s
        // and the next ad after 5 s.
        if (mAdImage == null) {
            return;
        }
        mHandler.removeMessages(MSG_ANI_AD);
        mHandler.removeMessages(MSG_NEXT_AD);

        RelativeLayout container = findViewById(R.id.titleLayout);
        Matrix matrix = new Matrix();
        float offsetX = ((float) container.getWidth() - mAdImage.getWidth()) * 0.5f;
        float offsetY = ((float) container.getHeight() - mAdImage.getHeight()) * 0.5f;
        matrix.postScale(0.3f, 0.3f);
        matrix.postTranslate(offsetX, offsetY + mAdImage.getHeight() * 0.7f);
        mAdView.setImageMatrix(matrix);

        mAdType = 0;
        mHandler.sendEmptyMessageDelayed(MSG_ANI_AD, 1000);
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_AD, 5000);
    }

    public void onHideAD() {
        // Type 2 turns off rotation until the Yes of the "want_see_ad" dialog (imageView1) sets a
        // new type; loadAdvertising and onResume start none while it holds. onPause also hides the
        // view but keeps the type.
        mAdType = 2;

        mHandler.removeMessages(MSG_ANI_AD);
        mHandler.removeMessages(MSG_NEXT_AD);

        // mAdView exists here, because the menu that leads to this method only opens from a tap on
        // it.
        mAdView.setVisibility(View.GONE);
        mAdView.setImageBitmap(null);
        if (mAdImage != null) {
            mAdImage.recycle();
            mAdImage = null;
        }
    }

    /**
     * Restarts the pulse from its beginning; the handler calls this for MSG_ANI_AD.
     */
    public void playAnimation() {
        mAdView.clearAnimation();
        mAdView.startAnimation(pulseAnimation);
    }

    /**
     * Fades the ad in from transparent over 2 s, slowing toward the end. The duration and
     * interpolator are set in initialize rather than at construction.
     */
    public Animation fadeInAnimation = new AlphaAnimation(0, 1) {
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new DecelerateInterpolator());
            setDuration(2000);
        }
    };

    /**
     * Each 1 s cycle follows rate = sin(t·π), which rises from 0 to 1 at the midpoint and falls
     * back to 0; a repeat count of 2 plays it three times. At the peak the view grows by 10% and
     * shifts left by 1% of its width and up by 11% of its height. For a 600x200 view that is a
     * 1.1× scale, 6 px left and 22 px up.
     */
    public Animation pulseAnimation = new Animation() {
        public int  viewWidth;
        public int  viewHeight;

        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            viewWidth = width;
            viewHeight = height;
            setDuration(1000);
            setInterpolator(new LinearInterpolator());
            setRepeatCount(2);
        }

        public void applyTransformation(float interpolatedTime, Transformation t) {
            float rate = (float) Math.sin(interpolatedTime * Math.PI);

            float scale = 1.0f + rate * 0.1f;
            float dx = viewWidth * 0.01f * rate;
            float dy = viewHeight * 0.11f * rate;

            Matrix matrix = t.getMatrix();
            matrix.postScale(scale, scale);
            matrix.postTranslate(-dx, -dy);
        }
    };

    //
    // internal message handler
    //
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created in a field initializer, so it is bound to the thread that
            // builds the activity, the main thread. The download thread posts to it so that
            // database writes and view changes happen there.
            switch (msg.what) {
            case MSG_SAVE_AD:
                saveAdvertising((DownloadedAd) msg.obj);
                break;
            case MSG_NEXT_AD:
                nextAdvertising();
                break;
            case MSG_ANI_AD:
                playAnimation();
                break;
            case MSG_RESET_ACTIVITY:
                restartApp();
                break;
            case MSG_OPEN_SLIDINGDRAWER:
                centerSlider.animateOpen();
                break;
            default:
                break;
            }
        }
    };

    /**
     * recreate builds a new instance, so attachBaseContext, onCreate and setup run again with the
     * stored language.
     */
    private void restartApp() {
        recreate();
    }

    //
    // check activity state.
    //

    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Permissions still to ask for. checkPermission removes the granted ones in place, so
     * afterwards the list holds only those being requested.
     */
    public List<String> mCheckPermissions;

    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkPermission() {
        // Drop the permissions that are already granted.
        Iterator<String> it = mCheckPermissions.iterator();
        while (it.hasNext()) {
            String permission = it.next();
            // Anything not reported as denied counts as granted and is dropped.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_DENIED) {
                it.remove();
            }
        }
        // Returns true only when nothing is left to ask. Otherwise the request goes out with
        // REQUEST_PERMISSIONS and the answer arrives in onRequestPermissionsResult.
        if (mCheckPermissions.size() > 0) {
            ActivityCompat.requestPermissions(this,
                    mCheckPermissions.toArray(new String[mCheckPermissions.size()]),
                    REQUEST_PERMISSIONS);
            return false;
        } else {
            return true;
        }
    }

    private void initActivity() {
        // Without a work folder the screen closes. The folder must exist before the next step,
        // because the ad database file is placed inside it.
        if (!initDirectory()) {
            finish();
            return;
        }

        // Passing a full path puts the database file in the work folder instead of the app's
        // private database folder.
        mAdDB = new AdDatabase(this, String.format("%s/ad.db", mWorkdir));

        // check notice
        checkNotice();
        // Both downloads start here and finish in callbacks. The drawer opens by itself 2 s later
        // unless a touch or button press cancels it.
        checkAdvertising();
        mHandler.sendEmptyMessageDelayed(MSG_OPEN_SLIDINGDRAWER, 2000);
    }


    private void checkVisitBlog() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long lastVisit = 0;

        try {
            lastVisit = sp.getLong(STR_CHECK_UPDATE, 0);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // Zero means no stored time, or a stored value of another type. The first pass runs the
        // blog check and stores the current time. Later passes run it again only after a whole
        // day: integer division turns 23 hours into 0 days and 25 hours into 1.
        if (lastVisit == 0) {
            visitBlogCheck();
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(STR_CHECK_UPDATE, new Date().getTime());
            editor.commit();
        } else {
            Date o = new Date(lastVisit);
            Date n = new Date();

            long days = (n.getTime() - o.getTime()) / (1000 * 60 * 60 * 24);
            if (days > 0) {
                visitBlogCheck();
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(STR_CHECK_UPDATE, n.getTime());
                editor.commit();
            }
        }
    }

    private void visitBlogCheck() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        long lastVisit = 0;

        try {
            lastVisit = sp.getLong(STR_CHECK_TIME, 0);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        // The first call only records the time. After that the prompt appears once more than 30
        // whole days have passed, that is 31 or more. The time is then reset whether the user
        // visits or not.
        if (lastVisit == 0) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(STR_CHECK_TIME, new Date().getTime());
            editor.commit();
        } else {
            Date o = new Date(lastVisit);
            Date n = new Date();
            long days = (n.getTime() - o.getTime()) / (1000 * 60 * 60 * 24);

            if (days > 30) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.notice);
                builder.setMessage(R.string.visit_blog_to_watch_news);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setPositiveButton(R.string.visit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onLinkBlog();
                    }
                });
                builder.setNegativeButton(R.string.check_next_time, null);
                builder.show();

                SharedPreferences.Editor editor = sp.edit();
                editor.putLong(STR_CHECK_TIME, n.getTime());
                editor.commit();
            }
        }
    }

    private void checkNotice() {
        // Uses base_uri both for the download and as the notice's base URL, while the notice
        // button uses web_server with a fixed path.
        final String url = getString(R.string.base_uri) + getString(R.string.notice_html);
        Util.DownloadURL(url, new Util.DataCallback() {
            @Override
            public void onError(String text) {
                Log.w("DownloadURL", text);
            }

            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    SharedPreferences sp =
                            PreferenceManager.getDefaultSharedPreferences(DsanActivity.this);

                    boolean hide_notice = sp.getBoolean(STR_HIDE_NOTICE, false);
                    String notice = new String(bytes, "utf-8");

                    String packageName = "kr.belvarex.dsanapps";
                    PackageManager pm = getPackageManager();
                    PackageInfo info =
                            pm.getPackageInfo(packageName, 0);
                    int currentVersion = info.versionCode;

                    // When the notice is not hidden, every download is stored and shown. When it
                    // is hidden, the notice reappears only if its text or the installed
                    // versionCode differs from what was stored, and the stored values are then
                    // updated.
                    if (!hide_notice) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(STR_CHECK_NOTICE, notice);
                        editor.putInt(STR_CHECK_VERSION, currentVersion);
                        editor.commit();

                        ShowNotice(getString(R.string.base_uri), notice, hide_notice, sp);
                    } else {
                        String oldNotice = sp.getString(STR_CHECK_NOTICE, "");
                        int oldVersion = sp.getInt(STR_CHECK_VERSION, 0);

                        if (notice.compareTo(oldNotice) != 0 ||
                                currentVersion != oldVersion) {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString(STR_CHECK_NOTICE, notice);
                            editor.putInt(STR_CHECK_VERSION, currentVersion);
                            editor.commit();

                            ShowNotice(getString(R.string.base_uri), notice, hide_notice, sp);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(DsanActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(DsanActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    private void checkAdvertising() {
        final String url = getString(R.string.base_uri) + getString(R.string.ad_ini);
        Util.DownloadURL(url, new Util.DataCallback() {
            @Override
            public void onError(String text) {
                Log.w("DownloadURL", text);
            }

            @Override
            public void onSuccess(byte[] bytes) {
                try {
                    // Parses the download as INI text and reads its advertising section; a missing
                    // section leaves the ad list unchanged.
                    Util.IniSection section = Util.getSection(Util.LoadINI(new String(bytes, "utf-8")), "advertising");
                    if (section != null) {
                        loadAdvertising(section);
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(DsanActivity.this, e.getMessage(), Toast.LENGTH_LONG)
                            .show();
                }
            }
        });
    }

    private void ShowNotice(String baseUri, String html,
                            final boolean hide_notice, final SharedPreferences shared) {
        // Only one notice dialog at a time; the flag is set before loading begins.
        if (mRunNotice) {
            Toast.makeText(this, R.string.ready, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        mRunNotice = true;

        // Inflating with a dialog-themed context gives the notice layout dialog styling.
        Context context = new ContextThemeWrapper(this, android.R.style.Theme_Dialog);

        LinearLayout view = (LinearLayout) View.inflate(context, R.layout.dialog_notice, null);
        final WebView webView = view.findViewById(R.id.webView);
        final CheckBox checkHide = view.findViewById(R.id.checkHide);

        // The dialog is built now but shown only when the page finishes loading, so no empty
        // dialog appears while the HTML loads.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(R.string.notice)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Saves the check box only when it differs from the value passed in, and
                        // clears the busy flag in every case.
                        if (checkHide.isChecked() != hide_notice) {
                            SharedPreferences.Editor editor = shared.edit();
                            editor.putBoolean(STR_HIDE_NOTICE, checkHide.isChecked());
                            editor.commit();
                        }
                        mRunNotice = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mRunNotice = false;
                    }
                })
                .create();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // Shows the dialog and then stretches its window to fill the screen. If the
                    // page finishes after the activity has gone, show throws BadTokenException,
                    // which is caught and only printed.
                    dialog.show();
                    dialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // On a load error the dialog is never shown, so the flag is cleared here to allow
                // a new request.
                Toast.makeText(DsanActivity.this, description, Toast.LENGTH_LONG).show();
                mRunNotice = false;
            }
            // Any link the user follows in the notice opens in an outside app; returning true
            // keeps the WebView on the notice.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent it = new Intent(Intent.ACTION_VIEW);
                it.setData(Uri.parse(url));
                startActivity(it);
                return true;
            }
        });

        checkHide.setChecked(hide_notice);
        // Relative links and images in the HTML are resolved against baseUri.
        webView.loadDataWithBaseURL(baseUri, html, "text/html", "utf-8", null);
    }
}
