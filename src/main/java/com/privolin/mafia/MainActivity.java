/*
 * Runs the app's main screen: a two-page pager with the game chat and the who-is-where list, a
 * sliding side menu, the options menu and the dialogs for writing messages, filtering the chat and
 * calling a moderator. onCreate applies the stored theme, opens the database, builds the pager and
 * menu, and registers listeners with the application object (kernel) before starting it. When the
 * kernel reports that authentication is needed, the account methods pick an account, fetch a token
 * off the UI thread and give it back to the kernel, which is then started again. Static helpers
 * shared with other screens handle the theme, the action bar colour, the cache folder, display
 * width, and inserting templates or smiles into a text field. GCM registration reuses a stored id
 * that is only valid for the same app version code.
 */
package com.privolin.mafia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.privolin.mafia.video.Tapjoy;
import com.privolin.mafia.video.Video;
import com.privolin.mafia.video.VideoListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;

public class MainActivity extends SlidingFragmentActivity {

    /**
     * Intent extra key, exposed for other classes; nothing in this class reads it.
     */
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key of the stored GCM registration id in the preferences file returned by getGcmPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Version code saved next to the registration id; getRegistrationId discards the id when it no
     * longer matches.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Last known GCM registration id, shared statically; set from storage in onCreate or by
     * registerInBackground on a worker thread.
     */
    static String gcmRegId;

    /**
     * Root of the app's files on external storage; clearCache empties it except for the shared
     * smiles folder.
     */
    static final String APP_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.privolin.mafia/";
    /**
     * Theme name loaded from the "Theme" preference in onCreate; the static setTheme and
     * setupActionBar read it, so other activities follow the same choice.
     */
    static String THEME = "blue";

    /**
     * Number of pager pages; used both as the adapter's count and as the offscreen limit, so every
     * page stays alive.
     */
    private final int FRAGMENTS_COUNT = 2;

    ViewPager viewPager;
    /**
     * Height of the title bar above the pages, measured after the first layout and broadcast to
     * the fragments.
     */
    public int internalFragmentPadding = 0;
    /**
     * Fragment tags indexed by pager position, filled by PagerAdapter.instantiateItem so
     * getFragment can find a page's fragment.
     */
    ArrayList<String> fragmentTags = new ArrayList<String>();
    GoogleCloudMessaging gcm;
    String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
    AtomicInteger msgId = new AtomicInteger();

    /**
     * Must run before the activity builds its views for the theme to apply. Only "white" and
     * "black" change it; "blue" and any other value leave the theme the activity already has.
     */
    static void setTheme(ContextThemeWrapper ctw) {
        if (THEME.equals("white")) {
            ctw.setTheme(R.style.AppTheme);
        } else if (THEME.equals("black")) {
            ctw.setTheme(R.style.AppBlackTheme);
        }
    }

    /**
     * Deletes the contents first and the directory last, because File.delete cannot remove a
     * directory that still has entries. listFiles returns null for a plain file or on an I/O
     * error, in which case only the final delete is tried.
     */
    private static void deleteDirectory(File dir) {
        File[] dirs = dir.listFiles();

        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                if (dirs[i].isDirectory()) {
                    deleteDirectory(dirs[i].getAbsoluteFile());
                } else {
                    dirs[i].delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Deletes every entry in the app folder except the one named "smiles", so downloaded smiles
     * survive. Afterwards it removes smiles/personal, so the user's own smiles are deleted anyway.
     */
    static void clearCache() {
        File dir = new File(APP_DIRECTORY_PATH);
        File[] dirs = dir.listFiles();

        if (dirs != null) {
            for (int i = 0; i < dirs.length; i++) {
                if (!dirs[i].getName().equals("smiles")) {
                    if (dirs[i].isDirectory()) {
                        deleteDirectory(dirs[i].getAbsoluteFile());
                    } else {
                        dirs[i].delete();
                    }
                }
            }
        }

        //delete custom user smiles
        deleteDirectory(new File(APP_DIRECTORY_PATH + "smiles/personal/"));
    }

    @SuppressLint("NewApi")
    static int getDisplayWidth(Display display) {
        int width;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        return width;
    }

    //Функция для работы с меню выбора смайлов

    static void setSmilesClickListener(final Context context, final SQLiteDatabase db, final ImageButton smiles, final EditText message) {
        smiles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor c = db.query("smiles", new String[]{"url", "code"}, null, null, null, null, null);

                if (c.getCount() > 0) {
                    // The two lists stay parallel: index i holds the image url and the text code
                    // of the same row, so a grid position maps straight to its code.
                    final ArrayList<String> selectedSmilesUrl = new ArrayList<String>();
                    final ArrayList<String> selectedSmilesCode = new ArrayList<String>();

                    if (c.moveToFirst()) {
                        do {
                            selectedSmilesUrl.add(c.getString(0));
                            selectedSmilesCode.add(c.getString(1));
                        } while (c.moveToNext());
                    }
                    // The cursor is closed on both branches before any dialog is shown.
                    c.close();

                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    GridView gridView = new GridView(context);

                    // Cell size taken from the "InsertSmileSize" preference: the default 3 gives 3
                    // * 10 + 50 = 80, and each step adds 10.
                    final int dpSmileMaxSize = PreferenceManager.getDefaultSharedPreferences(context).getInt("InsertSmileSize", 3) * 10 + 50;
                    gridView.setNumColumns(4);
                    gridView.setColumnWidth(dpSmileMaxSize);
                    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                    gridView.setAdapter(new GridAdapter(context, dpSmileMaxSize, selectedSmilesUrl));
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Spaces on both sides keep the code apart from the text around it, so
                            // it is inserted as a separate token.
                            pasteIntoCurPos(message, " " + selectedSmilesCode.get(position) + " ");
                            dialog.dismiss();
                        }
                    });
                    dialog.setContentView(gridView);
                    dialog.show();
                } else {
                    c.close();
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(R.string.no_smiles);
                    alert.setPositiveButton(R.string.ok, null);
                    alert.show();
                }
            }
        });
    }

    //Функция для работы с выпадающим меню шаблонов

    static void setTemplatesClickListener(final Context context, final SQLiteDatabase db, final ImageButton template, final EditText message) {
        template.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Cursor c = db.query("templates", new String[]{"id", "name", "template"}, null, null, null, null, null);

                if (c.getCount() > 0) {
                    final ArrayList<HashMap<String, String>> templates = new ArrayList<HashMap<String, String>>();

                    if (c.moveToFirst()) {
                        do {
                            // Each row is copied into a map keyed by column name, so "name" feeds
                            // the list adapter and "template" is read on click.
                            HashMap<String, String> tmp = new HashMap<String, String>();
                            for (int i = 0; i < c.getColumnCount(); i++) {
                                tmp.put(c.getColumnName(i), c.getString(i));
                            }
                            templates.add(tmp);
                        } while (c.moveToNext());
                    }
                    c.close();

                    SimpleAdapter simpleAdapter = new SimpleAdapter(context, templates, R.layout.templates_list_item, new String[]{"name"}, new int[]{R.id.name});

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    // A checked item of -1 means nothing is preselected; the index passed to the
                    // click handler matches the row order in the templates list.
                    alert.setSingleChoiceItems(simpleAdapter, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HashMap<String, String> tmp = templates.get(which);
                            pasteIntoCurPos(message, tmp.get("template"));
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } else {
                    c.close();
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(R.string.no_templates);
                    alert.setPositiveButton(R.string.ok, null);
                    alert.show();
                }
            }
        });
    }

    //Функция вставки текста шаблона или смайла в позицию курсора

    static void pasteIntoCurPos(EditText editText, String text) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        editText.getText().replace(Math.min(start, end), Math.max(start, end),
                text, 0, text.length());
    }

    /**
     * Writable database opened in onCreate and closed in onDestroy; the send-message dialog passes
     * it to the template and smile helpers.
     */
    SQLiteDatabase db;
    private SharedPreferences prefs;
    private MyApplication kernel;
    private AccountManager mAccountManager;
    /**
     * Set once the kernel reports a stop; with a single account, authentication then goes through
     * adding an account instead of reusing that account's token.
     */
    protected boolean kernelWasStopped;
    private Video videoAd;
    /**
     * Records whether this activity set the keep-screen-on flag, so exit only clears a flag it
     * set.
     */
    private boolean isKeepScreenOn = false;
    private boolean adForCash = true;
    /**
     * Ensures the video ad is set up at most once, even though the kernel may report onStart many
     * times.
     */
    private boolean isVideoAdInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Mafia", "Application start");
        //Set theme
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be read and applied before super.onCreate and setContentView, or the
        // views would be built with the previous theme.
        THEME = prefs.getString("Theme", "blue");
        setTheme(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        super.onCreate(savedInstanceState);

        setupActionBar(this);

        setContentView(R.layout.main);
        setBehindContentView(R.layout.menu);
        // The database stays open for the activity's whole life and is closed in onDestroy.
        DBHelper dbHelper = new DBHelper(this);
        db = dbHelper.getWritableDatabase();
        viewPager = (ViewPager) findViewById(R.id.pager);

        //Check for old app
        boolean found = false;
        // Looks for an earlier package of the game; NameNotFoundException is the normal result
        // when it is absent and only gets logged.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo("com.example.oldmafia", 0);
            found = pi != null;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (found) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.uninstall_old_app);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the system uninstall screen for that package; the user still has to
                    // confirm there.
                    Uri packageURI = Uri.parse("package:com.example.oldmafia");
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    startActivity(uninstallIntent);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }

        // With a limit of 2 and only two pages, both fragments stay created, so getFragment(0)
        // keeps working while the second page is shown.
        viewPager.setOffscreenPageLimit(FRAGMENTS_COUNT);

        PagerAdapter pagerAdapter = new PagerAdapter(super.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);

        // Lets the menu be dragged open from anywhere on the content, not only from the edge.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        setupSlidingMenu();

        final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
            }

            // Menu swiping is allowed only on the first page; on later pages horizontal swipes go
            // to the pager, so the user can scroll back instead of opening the menu.
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:
                        getSlidingMenu().setSlidingEnabled(true);
                        break;
                    default:
                        getSlidingMenu().setSlidingEnabled(false);
                        break;
                }
            }
        };

        TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.title);
        // When titles are shown, the listener goes to the indicator, which takes over the pager's
        // page-change callback and forwards it. When titles are hidden, the listener is set on the
        // pager directly.
        if (prefs.getBoolean("ShowTitles", true)) {
            titleIndicator.setVisibility(View.VISIBLE);
            final LinearLayout titleContainer = (LinearLayout) findViewById(R.id.titleContainer);

            if (THEME.equals("blue")) {
                titleIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
                float density = getResources().getDisplayMetrics().density;
                titleIndicator.setFooterLineHeight(0);
                titleIndicator.setTextSize(12 * density);
                titleIndicator.setViewPager(viewPager);
                titleIndicator.setOnPageChangeListener(onPageChangeListener);

                titleContainer.setPadding(0, 10, 0, 0);
                titleIndicator.setTopPadding(1 * density);
                titleIndicator.setFooterIndicatorPadding(2 * density);
                titleIndicator.setBackgroundColor(0xFF01a0a4);
                titleIndicator.setTextColor(0xFFFFFFFF);
                titleIndicator.setSelectedColor(0xFF000000);
                titleIndicator.setFooterColor(0xFF01bcef);
            } else {
                if (THEME.equals("black")) {
                    titleIndicator.setTextColor(0xAAFFFFFF);
                    titleIndicator.setSelectedColor(0xFFFFFFFF);
                    titleIndicator.setFooterColor(0xFFFFFFFF);
                } else {
                    titleIndicator.setTextColor(0xAA000000);
                    titleIndicator.setSelectedColor(0xFF000000);
                    titleIndicator.setFooterColor(0xFF000000);
                }
                float density = getResources().getDisplayMetrics().density;
                titleIndicator.setFooterLineHeight(1 * density);
                titleIndicator.setFooterIndicatorHeight(2 * density);
                titleIndicator.setTextSize(12 * density);
                titleIndicator.setViewPager(viewPager);
                titleIndicator.setOnPageChangeListener(onPageChangeListener);
            }

            // Waits for the first layout so the title bar has a real height, then tells the
            // fragments through a local broadcast how much top padding they need.
            titleContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @SuppressLint("NewApi")
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {

                            internalFragmentPadding = titleContainer.getBottom() - titleContainer.getTop();
                            Intent intent = new Intent("activity-fragment-intent");
                            intent.putExtra("padding", internalFragmentPadding);
                            LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);

                            // Removes itself after the first pass so the broadcast goes out once
                            // per onCreate. The removal method was renamed in API 16, hence the
                            // version check.
                            ViewTreeObserver obs = titleContainer.getViewTreeObserver();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                obs.removeOnGlobalLayoutListener(this);
                            } else {
                                obs.removeGlobalOnLayoutListener(this);
                            }

                        }
                    });
        } else {
            titleIndicator.setVisibility(View.GONE);
            viewPager.setOnPageChangeListener(onPageChangeListener);
        }

        if (prefs.getBoolean("KeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            isKeepScreenOn = true;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Posts an ongoing notification under id 1 that reopens the app through Splash; exit
        // cancels the same id.
        if (prefs.getBoolean("ShowNotification", false)) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher_square)
                            .setContentTitle(getString(R.string.app_name))
                            .setOngoing(true);

            Intent intent = new Intent(this, Splash.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("notification", true);
            // Request code 0 and flags 0 mean an existing matching PendingIntent is reused rather
            // than replaced.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            mBuilder.setContentIntent(pIntent);
            mNotificationManager.notify(1, mBuilder.build());
        }

        // Clears any notification posted under id 2 each time the screen is created.
        mNotificationManager.cancel(2);

        final ListView menuList = (ListView) findViewById(R.id.menu_list);
        View header = LayoutInflater.from(this).inflate(R.layout.menu_header, null);
        menuList.addHeaderView(header);
        menuList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.menu_items)));
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The order must match R.array.menu_items, since the list position picks the
                // screen.
                Class<?>[] screens = {PrefActivity.class, RatingActivity.class, ArtifactsShop.class, InfoList.class, Faq.class};
                // The header view takes list position 0, so it is subtracted. A click on the
                // header gives -1 and is ignored by the range check.
                int index = position - menuList.getHeaderViewsCount();
                if (index >= 0 && index < screens.length) {
                    startActivity(new Intent(MainActivity.this, screens[index]));
                }
            }
        });

        mAccountManager = AccountManager.get(this);

        kernel = (MyApplication) getApplication();
        kernel.setActivityContext(this);
        // The kernel calls onStop and onStart as its state changes; onStart also sets up the
        // rewarded video ad the first time, if the "AdForCash" preference is on.
        kernel.addOnReadyListener(new MyApplication.StateListener() {
            @Override
            public void onStop() {
                kernelWasStopped = true;
            }

            @Override
            public void onStart() {
                if (!isVideoAdInitialized) {
                    adForCash = prefs.getBoolean("AdForCash", true);
                    if (adForCash) {
                        isVideoAdInitialized = true;
                        // The free-cash link is looked up inside the menu list, where the header
                        // with this view was added.
                        final TextView freeCashLink = (TextView) menuList.findViewById(R.id.free_cash);
                        videoAd = new Video(MainActivity.this);
                        videoAd.setListener(new VideoListener() {
                            @Override
                            public void onAvailabilityChanged(boolean isAvailable) {
                                final boolean fAvailable = isAvailable;
                                // Availability may be reported from any thread, so the visibility
                                // change is posted to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        freeCashLink.setVisibility(fAvailable ? View.VISIBLE : View.GONE);
                                    }
                                });
                            }
                        });
                        videoAd.addNetwork(Tapjoy.class, kernel.getUid());
                        freeCashLink.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                alert.setTitle(R.string.free_cash);
                                alert.setMessage(R.string.free_cash_question);
                                alert.setNegativeButton(R.string.no, null);
                                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Closes the side menu before the video starts playing.
                                        getSlidingMenu().showContent();
                                        videoAd.show();
                                    }
                                });
                                alert.show();
                            }
                        });
                    }
                }
            }
        });
        // Chooses how to sign in: with several accounts the user picks one, with one its token is
        // requested, and with none the add-account flow starts.
        kernel.setOnAuthenticationNeededListener(new MyApplication.OnKernelEventListener() {
            @Override
            public void onKernelEvent() {
                Log.d("Mafia", "Authentication needed");
                final Account[] availableAccounts = authenticationGetAccounts();

                if (availableAccounts.length > 1) {
                    String[] name = new String[availableAccounts.length];

                    for (int i = 0; i < availableAccounts.length; i++) {
                        // Each entry shows the account's stored "login" user data followed by the
                        // account name in brackets.
                        name[i] = mAccountManager.getUserData(availableAccounts[i], "login") + " [" + availableAccounts[i].name + "]";
                    }

                    try {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.choose_account);
                        alert.setAdapter(new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_list_item_1, name), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                authenticationGetToken(availableAccounts[i]);
                            }
                        });

                        alert.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                exit();
                            }
                        });

                        alert.setNeutralButton(R.string.authorization, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.d("Mafia", "Auth button");
                                authenticationAddAccount();
                            }
                        });

                        alert.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                } else if (availableAccounts.length == 1) {
                    if (kernelWasStopped) {
                        Log.d("Mafia", "Stopped, 1 account");
                        authenticationAddAccount();
                    } else {
                        authenticationGetToken(availableAccounts[0]);
                    }
                } else {
                    Log.d("Mafia", "No accounts");
                    authenticationAddAccount();
                }
            }
        });
        // Started only after all listeners are registered, so the kernel's first events are not
        // missed.
        kernel.start();

        //Notifications
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            gcmRegId = getRegistrationId(this);

            if (TextUtils.isEmpty(gcmRegId)) {
                registerInBackground();
            } else {
                Log.i("Mafia", gcmRegId);
                kernel.setGcmRegId(gcmRegId);
            }
        } else {
            Log.i("Mafia", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Shared with other activities. Any exception here, for example from an activity with no
     * support action bar, is only logged, so it cannot stop the screen from opening.
     */
    public static void setupActionBar(AppCompatActivity activity) {
        try {
            if (MainActivity.THEME.equals("white")) {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            } else if (MainActivity.THEME.equals("black")) {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            } else {
                activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#01a0a4")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Account[] authenticationGetAccounts() {
        // Only accounts of the app's own account type are returned; the length of this array
        // decides the branch in the authentication listener.
        return mAccountManager.getAccountsByType("com.privolin");
    }

    /**
     * AccountManager may show its own screen using this activity. future.getResult blocks, so it
     * runs on a new thread and the result is passed back to the UI thread.
     */
    private void authenticationGetToken(final Account account) {
        Log.d("Mafia", "getToken Activity");
        final AccountManagerFuture<Bundle> future =
                mAccountManager.getAuthToken(account, "full access to privolin.com", null, MainActivity.this, null, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("Mafia", "getToken Activity Result");
                    final Bundle bnd = future.getResult();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On success the token and account are handed to the kernel, which is
                            // then started again so it continues with the new login.
                            kernel.setAuthenticated(bnd.getString(AccountManager.KEY_AUTHTOKEN), account);
                            kernel.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure, including a missing token, shows a toast and falls back
                            // to adding an account.
                            Toast.makeText(MainActivity.this, R.string.error_cannot_authenticate, Toast.LENGTH_SHORT).show();
                            authenticationAddAccount();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Opens the system screen to add an account of the app's type. With a null handler the
     * callback runs on the main thread, so it can show toasts and start the token request
     * directly.
     */
    private void authenticationAddAccount() {
        Log.d("Mafia", "AddAccount");

        mAccountManager.addAccount("com.privolin", "full access to privolin.com", null, null, MainActivity.this, new AccountManagerCallback<Bundle>() {

            public void run(AccountManagerFuture<Bundle> future) {
                Log.d("Mafia", "AddAccountCall");
                try {
                    Bundle bnd = future.getResult();

                    Account[] accounts = authenticationGetAccounts();
                    for (int i = 0; i < accounts.length; i++) {
                        // Looks up the newly added account by the name in the result and requests
                        // its token, telling the kernel not to re-check that token.
                        if (accounts[i].name.equals(bnd.getString(AccountManager.KEY_ACCOUNT_NAME))) {
                            kernel.doNotRevalidateToken();
                            authenticationGetToken(accounts[i]);
                            return;
                        }
                    }
                } catch (OperationCanceledException e) {
                    e.printStackTrace();
                    //Finish
                    exit();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached on any other error or when the new account is not found; the flow starts
                // again, so it repeats until it succeeds or the user cancels.
                Toast.makeText(MainActivity.this, R.string.error_cannot_authenticate, Toast.LENGTH_SHORT).show();
                authenticationAddAccount();
            }
        }, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The video object exists only after the kernel's first onStart with ads enabled, hence
        // both checks.
        if (videoAd != null && isVideoAdInitialized) {
            videoAd.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the 250dp menu width on every resume, as it is computed from the current
        // display metrics.
        setupSlidingMenu();
        // A mafia:// room link (LinksHandler) moves the chat there
        String changeRoom = prefs.getString("ChangeRoom", "");
        if (!TextUtils.isEmpty(changeRoom)) {
            // The preference is removed before the room is changed, so each request is handled
            // only once.
            prefs.edit().remove("ChangeRoom").apply();
            kernel.changeRoom(changeRoom);
        }
        if (videoAd != null && isVideoAdInitialized) {
            videoAd.onResume();
        }
        // Called here only for its logging; the result is ignored.
        checkPlayServices();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate; the static helpers hold this same database and
        // must not be used after this.
        db.close();
    }

    public void setupSlidingMenu() {
        getSlidingMenu().setBehindWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only exits while the side menu is hidden; otherwise the event goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && !getSlidingMenu().isMenuShowing()) {
            if (prefs.getBoolean("ConfirmExit", true)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setMessage(R.string.exit_question);
                alert.setTitle(R.string.app_name);
                alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exit();
                    }
                });

                alert.setNegativeButton(R.string.no, null);

                alert.show();

                // Returning true consumes the key while the confirmation is shown, so the activity
                // is not finished before the user answers.
                return true;
            } else {
                // exit ends the process, so the call to super below is not reached in this branch.
                exit();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles to the letters and filter menu items, kept from onCreateOptionsMenu.
     */
    MenuItem menuLetters;
    MenuItem menuFilter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        menuLetters = menu.findItem(R.id.menu_letters);
        menuFilter = menu.findItem(R.id.menu_filter_game);

        // The refresh item is hidden unless the "ShowRefreshButton" preference is on.
        menu.findItem(R.id.menu_refresh).setVisible(prefs.getBoolean("ShowRefreshButton", false));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                kernel.refreshChat(true, null);
                break;
            case R.id.menu_letters:
                // Opens the mail page in a browser and passes the kernel's current session id in
                // the query.
                Intent openlink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wap.mafia.example/mail.php?mbox=1&PHPSESSID=" + kernel.getSID()));
                startActivity(openlink);
                break;
            case R.id.menu_write_message:
                showSendMessageDialog(null);
                break;
            case R.id.menu_filter_game:

                // The filter works on the chat fragment at page 0 and does nothing until that
                // fragment exists.
                final Fragment fragment = getFragment(0);

                if (fragment != null) {
                    if (!item.isChecked()) {

                        final MenuItem filterItem = item;

                        String[] filterNames = getResources().getStringArray(R.array.filter_menu_items);
                        // Every filter category starts checked each time the dialog opens; earlier
                        // choices are not restored.
                        boolean[] filterChecked = new boolean[filterNames.length];

                        for (int i = 0; i < filterChecked.length; i++)
                            filterChecked[i] = true;

                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        alert.setTitle(R.string.filter_menu_header);
                        alert.setMultiChoiceItems(filterNames, filterChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
                        });

                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Builds a bit mask with one bit per checked category: if items 0
                                // and 2 are checked, the result is 1 + 4 = 5. The menu item shows
                                // as checked only when at least one bit is set.
                                int constraint = 0;
                                SparseBooleanArray sbArray = ((AlertDialog) dialog).getListView().getCheckedItemPositions();
                                for (int i = 0; i < sbArray.size(); i++) {
                                    int key = sbArray.keyAt(i);
                                    if (sbArray.get(key))
                                        constraint += Math.pow(2, key);
                                }
                                filterItem.setChecked(constraint > 0);

                                ((MyArrayAdapter.MyFilter) ((MainChat) fragment).mAdapter.getFilter()).filter(constraint);
                            }
                        });
                        alert.show();

                    } else {
                        // Tapping the item while it is checked clears the filter by applying an
                        // empty mask of 0.
                        item.setChecked(false);
                        ((MyArrayAdapter.MyFilter) ((MainChat) fragment).mAdapter.getFilter()).filter(0);
                    }
                    // Only the filter case returns here when the fragment exists; every other item
                    // falls through to the superclass.
                    return true;
                }

                break;
            case R.id.menu_moderator:

                final Dialog moderatorDialog = new Dialog(this);
                moderatorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                moderatorDialog.setContentView(R.layout.moderator);
                moderatorDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText reason = (EditText) moderatorDialog.findViewById(R.id.comment);

                reason.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Touching the field clears the "empty reason" error shown there.
                        reason.setError(null);
                        v.performClick();
                        return false;
                    }
                });

                Button call = (Button) moderatorDialog.findViewById(R.id.call);

                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty reason leaves the dialog open and shows an error on the field;
                        // a reason is required before the request is sent.
                        if (reason.length() > 0) {
                            moderatorDialog.dismiss();

                            HashMap<String, String> post = new HashMap<String, String>();
                            // The form sends the moderator flag, the current room id from the
                            // kernel and the typed reason.
                            post.put("moder", "1");
                            post.put("rm", kernel.getRoomId());
                            post.put("cause", reason.getText().toString());

                            kernel.requestPost(MainActivity.this, true, "http://wap.chat.mafia.example/chat.php", post, new DataLoader.OnFinishListener() {
                                @Override
                                public void onFinish(int result, Document document) {
                                    // A result of 0 counts as success; any other value shows the
                                    // failure toast.
                                    if (result == 0) {
                                        Toast.makeText(MainActivity.this, R.string.moderator_called, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(MainActivity.this, R.string.moderator_not_called, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                        } else {
                            reason.setError(getString(R.string.error_empty_reason));
                        }
                    }
                });

                moderatorDialog.show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the private-message dialog, optionally prefilled with initialText, with template and
     * smile buttons bound to its message field.
     */
    void showSendMessageDialog(String initialText) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.write_message);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final CheckBox sendToCompanions = (CheckBox) dialog.findViewById(R.id.send_to_companions);
        // The "send to companions" box is shown only when kernel.getBad() is true; when hidden it
        // stays unchecked, so false is sent.
        sendToCompanions.setVisibility(kernel.getBad() ? View.VISIBLE : View.GONE);

        final EditText message = (EditText) dialog.findViewById(R.id.message);
        if (initialText != null) message.setText(initialText);
        message.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                message.setError(null);
                v.performClick();
                return false;
            }
        });

        final ImageButton template = (ImageButton) dialog.findViewById(R.id.template);
        MainActivity.setTemplatesClickListener(this, db, template, message);

        final ImageButton smiles = (ImageButton) dialog.findViewById(R.id.smiles);
        MainActivity.setSmilesClickListener(this, db, smiles, message);

        final Button send_message = (Button) dialog.findViewById(R.id.send_message);
        send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty message shows an error and sends nothing. After a failed send the
                // dialog stays open, so the text can be sent again.
                if (message.length() > 0) {
                    kernel.sendMessage(MainActivity.this, message.getText().toString(), null, null, sendToCompanions.isChecked(), new DataLoader.OnFinishListener() {
                        @Override
                        public void onFinish(int result, Document document) {
                            if (result == 0) {
                                dialog.dismiss();
                            } else {
                                Toast.makeText(MainActivity.this, R.string.message_not_sent, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    message.setError(getString(R.string.error_empty_message));
                }
            }
        });

        dialog.show();
    }

    /**
     * Returns null until the pager has created the page at pos, since the tag list is filled only
     * by instantiateItem.
     */
    Fragment getFragment(int pos) {
        return pos < fragmentTags.size() ? getSupportFragmentManager().findFragmentByTag(fragmentTags.get(pos)) : null;

    }

    class PagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter gives fragments its own tags and reuses restored ones; recording
         * the tag per position lets getFragment find the live fragment after recreation.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            if (position < fragmentTags.size())
                fragmentTags.set(position, fragment.getTag());
            else
                fragmentTags.add(fragment.getTag());

            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = Fragment.instantiate(MainActivity.this, MainChat.class.getName());
                    break;
                case 1:
                    fragment = Fragment.instantiate(MainActivity.this, WhoWhere.class.getName());
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return FRAGMENTS_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String[] titles = new String[]{"Чат игры", "Кто где?"};
            return titles[position];
        }

        @Override
        public int getIconResId(int index) {
            return 0;
        }

    }

    /**
     * Returns true only when Play Services report SUCCESS; errors the user could fix and
     * unsupported devices are both just logged.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Log.i("Mafia", GooglePlayServicesUtil.getErrorString(resultCode));
            } else {
                Log.i("Mafia", "This device does not support Play services.");
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the id together with the current version code, so an app update makes
     * getRegistrationId ignore it. commit writes synchronously, which is fine here since it runs
     * on the background thread.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no id is stored or when the saved version code differs from the current one;
     * either case makes onCreate register again.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Mafia", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Mafia", "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // Uses a private preferences file named after this class, kept apart from the default
        // preferences that hold user settings.
        return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        kernel.setGcmRegId(gcmRegId);
    }

    /**
     * gcm.register is a blocking network call, so it runs in doInBackground. The id is passed to
     * the kernel before it is stored, and an IOException leaves nothing stored, so the next
     * onCreate tries again.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    gcmRegId = gcm.register(PROJECT_NUMBER);
                    msg = "Device registered, registration ID=" + gcmRegId;

                    sendRegistrationIdToBackend();

                    // Persist the regID - no need to register again.
                    storeRegistrationId(MainActivity.this, gcmRegId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Only logs the outcome on the UI thread; nothing else depends on it.
                Log.i("Mafia", msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Cancels the ongoing notification (id 1), clears the keep-screen-on flag if this activity set
     * it, and finishes the activity. It then clears the cache unless "ClearCacheOnExit" is off,
     * and ends the process with System.exit, so nothing after it runs.
     */
    void exit() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        if (isKeepScreenOn) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
        if (prefs.getBoolean("ClearCacheOnExit", true)) MainActivity.clearCache();
        System.exit(0);
    }
}
