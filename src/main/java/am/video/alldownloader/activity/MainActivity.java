/*
 * Runs the app's main screen: a search bar, a grid of site shortcuts and a WebView that shows
 * pages in place of the grid. Typed text, shortcuts and history results reach openUrl, which
 * checks the address on a background task before loading it, or loads a search if that check
 * fails. As pages load, the WebView callbacks copy the page title into the search bar, save
 * history and, for certain hosts, fetch downloadable formats into videoFormats. The download
 * button offers those formats as dialogs that either enqueue a download or open the stream. Fields
 * such as atHome, currentUrl, pageTitle, query and videoFormats are shared by all these callbacks,
 * which run on the main thread, apart from the reachability check.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;
import am.video.alldownloader.adapter.SuggestionAdapter;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.InterstitialAdManager;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.download.PermissionHelper;
import am.video.alldownloader.extractor.MediaCallback;
import am.video.alldownloader.extractor.MediaResult;
import am.video.alldownloader.extractor.MediaSource;
import am.video.alldownloader.FormatCallback;
import am.video.alldownloader.AppHelper;
import am.video.alldownloader.FormatFetchTask;
import am.video.alldownloader.model.KeyValue;
import am.video.alldownloader.model.Option;
import am.video.alldownloader.history.HistoryDatabase;
import am.video.alldownloader.util.SearchSite;
import am.video.alldownloader.util.UrlUtils;
import am.video.alldownloader.util.VideoFormatUtils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as the FormatCallback for FormatFetchTask, so found formats arrive in onSuccess, and as the
 * listener for the navigation drawer's items.
 */
public class MainActivity extends AppCompatActivity implements FormatCallback,
        NavigationView.OnNavigationItemSelectedListener {
    /**
     * True while the shortcut grid is shown. resetToHome sets it and showResults clears it.
     * onProgressChanged and onBackPressed read it to decide whether the WebView may appear and
     * what back does. It is static, so its value is shared by every instance.
     */
    public static boolean atHome = true;
    public Context context;
    private HistoryDatabase historyStore;
    private SuggestionAdapter suggestionAdapter;
    private final int maxItems = 4;
    /**
     * Formats offered by the download button, each with the media URL as key and a label such as
     * "720p" as value. onSuccess and fetchVimeoFormats fill it, and updateSearchText empties it
     * when a page starts.
     */
    public ArrayList<KeyValue> videoFormats = new ArrayList<>();
    public EditText searchInput;
    public GridView suggestionGrid;
    public FrameLayout frameLayout;
    public ProgressBar progressBar;
    /**
     * Last text submitted from the search bar. It is shown again whenever the WebView has no back
     * history.
     */
    public String query;
    /**
     * URL of the page last reported by a WebView callback, or the shortcut or history URL just
     * requested. It picks the title rules for downloads and is saved on pause.
     */
    public String currentUrl = "";
    /**
     * Page URL for which fetchVimeoFormats was last started, so a single page load triggers one
     * fetch however often doVisitedHistory fires.
     */
    public String lastVimeoUrl = "";
    public String lastOtherUrl = "";
    public WebView webView;
    String logTag = "MainActivity";
    /**
     * URL to reload on resume. onPause sets it only when the page being left is on the
     * "youtube.com" host, and empties it otherwise.
     */
    private String pendingUrl = "";
    /**
     * Title from the latest page callback. The download dialog and the format picker build their
     * labels from it.
     */
    private String pageTitle = "";
    /**
     * The search bar appends the URL-encoded query to this prefix.
     */
    private final String vimeoSearchUrl = "https://vimeo.com/search?q=";
    /**
     * Shortcut grid entries. Their order is relied on by position in onSuggestionClicked.
     */
    public ArrayList<SearchSite> shortcuts = new ArrayList<>();
    private BannerAdLoader adManager;
    /**
     * Refreshed from settings on every onPostResume. onPageFinishedUpdate adds history entries
     * only while it is true.
     */
    private boolean saveHistory = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_avd);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Both setup calls must run before resetToHome, which uses the search field, the WebView
        // and the suggestion grid they look up.
        setupSearchBar();
        historyStore = HistoryDatabase.getInstance(this);
        setupWebView();
        // Starts on the home state: grid shown, WebView and download button hidden.
        resetToHome();
        DrawerLayout drawer = findViewById(R.id.drawer_layout1);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The network check only decides between loadSettings and the offline toast.
        // AdUpdateManager is started in either case.
        if (AdUpdateManager.getInstance().isNetworkAvailable()) {
            loadSettings();
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
        AdUpdateManager.getInstance().start(this);
    }


    /**
     * Called on every resume. If consent is already granted, ads load right away. Otherwise a
     * listener is registered whose two events both route to handleBackendEvent.
     */
    private void initBackendThenLoad() {
        if (AdUpdateManager.getInstance().consentGranted) {
            handleBackendEvent("Backend_Loaded");
        } else {
            AdUpdateManager.getInstance().setReadyListener(new AdUpdateManager.ReadyListener() {
                @Override
                public void onBackendLoaded() {
                    handleBackendEvent("Backend_Loaded");
                }

                @Override
                public void onConsentGranted() {
                    handleBackendEvent("consentGranted");
                }
            });
        }
    }

    /**
     * Loads the banner and reloads native ads only if the app preferences contain a key with the
     * event's name, such as "Backend_Loaded". Only the key's presence is checked, never its value.
     */
    private void handleBackendEvent(String event) {
        if (RootApp.getInstance().getPreferences().contains(event)) {
                initAd();
                NativeAdLoader.getInstance().reload();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home:
                searchInput.setText("");
                if (webView.getVisibility() == View.VISIBLE) webView.setVisibility(View.GONE);
                resetToHome();
                break;
            case R.id.share:
                AppHelper.shareApp(this, getString(R.string.app_name), getPackageName());
                break;
            case R.id.downloads:
                // Request code 771 matches the onRequestPermissionsResult branch that opens
                // downloads once every permission is granted.
                if (PermissionHelper.hasStoragePermissions(MainActivity.this, 771)) {
                    AppHelper.openDownloads(MainActivity.this);
                }
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.history:
                Intent intent = new Intent(this, HistoryActivity.class);
                // Request code 2 is what onActivityResult checks before loading the URL picked
                // from history.
                startActivityForResult(intent, 2);
                break;
            case R.id.rateapp:
                AppHelper.openPlayStore(this, getPackageName());
                break;
            case R.id.quit:
                AdUpdateManager.getInstance().showRatingDialog();
                break;
            case R.id.Privacy:
                AppHelper.openUrlInBrowser(this, getString(R.string.privacy_policy_link));
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout1)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If any requested permission was denied, or the request was cancelled (no results),
        // nothing follows. Both request codes need every permission granted.
        for (int permission : grantResults) {
            if (permission == PackageManager.PERMISSION_DENIED)
                return;
        }
        if (grantResults.length == 0) return;
        switch (requestCode) {
            case 770:
                AppHelper.showToast(MainActivity.this, "You can download Video now");
                break;
            case 771:
                AppHelper.openDownloads(MainActivity.this);
                break;
        }
    }

    /**
     * When the install is reported as coming from the store and rating is off, the text goes to
     * AppHelper.startSearch instead of the WebView. True tells the caller to stop. The shortcut
     * grid calls this with a null query.
     */
    private boolean handleUnsupportedUrl(String query) {
        if (AdUpdateManager.getInstance().isPlayStoreInstall() && !AdUpdateManager.getInstance().ratingEnabled) {
            AppHelper.startSearch(this, query);
            pendingUrl = "";
            return true;
        }
        return false;
    }

    private void setupSearchBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }
        this.searchInput = findViewById(R.id.et_input);
        // The field starts unfocusable so no keyboard opens at launch. A touch makes it focusable,
        // and hideKeyboard makes it unfocusable again after each editor action.
        searchInput.setFocusableInTouchMode(false);
        searchInput.setFocusable(false);
        // Returning false lets the touch go on to the field's normal handling, so the cursor and
        // keyboard still appear.
        searchInput.setOnTouchListener((v, event) -> {
            searchInput.setFocusableInTouchMode(true);
            searchInput.setFocusable(true);
            return false;
        });
        searchInput.setOnEditorActionListener((v, keyCode, event) -> {
            hideKeyboard(MainActivity.this, searchInput);
            // Either a hardware Enter key or the IME Done action submits. Any other editor action
            // only hides the keyboard.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (keyCode == EditorInfo.IME_ACTION_DONE)) {
                if (searchInput.getText() == null || searchInput.getText().length() <= 0) {
                    AppHelper.showToast(MainActivity.this,getString(R.string.error_empty));
                    return false;
                } else {
                    query = searchInput.getText().toString();
                    if (handleUnsupportedUrl(query)) return false;
                    // A query containing "facebook.com" opens through AppHelper.openFacebookWeb
                    // instead of the WebView search.
                    if (query.toLowerCase().contains("facebook.com")){
                        AppHelper.openFacebookWeb(MainActivity.this);
                        return false;
                    }
                    // currentUrl briefly holds the raw typed text until the page callbacks replace
                    // it with the real page URL.
                    currentUrl = searchInput.getText().toString();
                    // The search page URL is built from the encoded query, so "cats dogs" becomes
                    // "cats%20dogs". Letters and dots are left as they are, so a query containing
                    // "youtube.com" still makes openUrl show the warning.
                    openUrl(vimeoSearchUrl + Uri.encode(query));
                    showResults();
                }
            }
            return false;
        });
    }

    private void loadSettings() {
        SharedPreferences settings = getSharedPreferences("video_downloader_settings", Context.MODE_PRIVATE);
        settings.getString("settings_home_page_url", "about:blank");
        settings.getInt("settings_start_up_page", 0);
    }

    /**
     * Also empties the search field and hides the download button. The grid then covers the area
     * the WebView used.
     */
    private void resetToHome() {
        this.atHome = true;
        webView.stopLoading();
        searchInput.setText("");
        webView.setVisibility(View.GONE);
        findViewById(R.id.fabDownload).setVisibility(View.GONE);
        suggestionGrid.setVisibility(View.VISIBLE);
        // Clearing the back stack makes canGoBack false, so onBackPressed and the title updates
        // treat the next page as the first.
        webView.clearHistory();
    }

    /**
     * Hides the grid and shows the download button before any page has loaded. The WebView itself
     * appears only when progress reaches 100.
     */
    private void showResults() {
        atHome = false;
        suggestionGrid.setVisibility(View.GONE);
        findViewById(R.id.fabDownload).setVisibility(View.VISIBLE);
    }

    private void setupWebView() {
        // Also wires the download button and the suggestion grid, because resetToHome needs both
        // to exist.
        findViewById(R.id.fabDownload).setOnClickListener(this::onFabDownloadClick);
        this.suggestionGrid = findViewById(R.id.gv_suggestion);
        this.setupSuggestions();
        this.webView = findViewById(R.id.wv_home);
        webView.getSettings().setJavaScriptEnabled(true);
        frameLayout = findViewById(R.id.frameLayout);
        this.progressBar = findViewById(R.id.progressBar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Applies the HTML5 storage settings by name through reflection, in order. One try covers
        // all six calls, so the first missing method stops the rest, and the settings already
        // applied stay in force. For example, if setAppCacheMaxSize is absent, the two app-cache
        // calls after it are skipped.
        try {
            Log.d(logTag, "Enabling HTML5-Features");
            Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", boolean.class);
            m1.invoke(webSettings, Boolean.TRUE);
            Method m2 = WebSettings.class.getMethod("setDatabaseEnabled", boolean.class);
            m2.invoke(webSettings, Boolean.TRUE);
            Method m3 = WebSettings.class.getMethod("setDatabasePath", String.class);
            // Database and cache folders are built from the package name under the app's data
            // directory.
            m3.invoke(webSettings, "/data/data/" + this.getPackageName() + "/databases/");
            Method m4 = WebSettings.class.getMethod("setAppCacheMaxSize", long.class);
            m4.invoke(webSettings, 1024 * 1024 * 8);
            Method m5 = WebSettings.class.getMethod("setAppCachePath", String.class);
            m5.invoke(webSettings, "/data/data/" + this.getPackageName() + "/cache/");
            Method m6 = WebSettings.class.getMethod("setAppCacheEnabled", boolean.class);
            m6.invoke(webSettings, Boolean.TRUE);
            Log.d(logTag, "Enabled HTML5-Features");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "Reflection fail", e);
        } catch (InvocationTargetException e) {
            Log.e(logTag, "Reflection fail", e);
        } catch (IllegalAccessException e) {
            Log.e(logTag, "Reflection fail", e);
        }
        // Shows the bar on every progress update. At 100, the WebView is revealed and the overlay
        // that shouldOverrideUrlLoading showed is hidden.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                if (progress == 100) {
                    // The atHome check keeps a load that finishes after a return home from
                    // covering the grid.
                    if (webView.getVisibility() == View.GONE && !atHome) {
                        webView.setVisibility(View.VISIBLE);
                    }
                    if (frameLayout.getVisibility() == View.VISIBLE) {
                        frameLayout.setVisibility(View.GONE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Shows the loading overlay for links followed inside a page. Returning the super
                // result lets the WebView load the link itself.
                frameLayout.setVisibility(View.VISIBLE);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Pages on the "youtube.com" host show the warning, which loads another page, and
                // skip the title update.
                if (url.toLowerCase().contains("youtube.com")) {
                    showYoutubeWarning();
                    return;
                }
                int startIndex;
                if (view.getTitle().contains("status") && (startIndex = view.getTitle().indexOf("status")) != -1) {
                    // Skips "status" plus the two characters after it, or up to the end of a shorter
                    // title. For "a status: hi" the index is 2, 2 + 6 + 2 = 10, and the result is "hi".
                    String text = view.getTitle().substring(Math.min(startIndex + "status".length() + 2, view.getTitle().length()));
                    updateSearchText(url, text);
                } else if (!view.getTitle().contains("status")) {
                    updateSearchText(url, view.getTitle());
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Same title extraction as onPageStarted, but through the committed variant, which
                // keeps videoFormats and the last-URL markers.
                super.onPageCommitVisible(view, url);
                int startIndex;
                if (view.getTitle().contains("status") && (startIndex = view.getTitle().indexOf("status")) != -1) {
                    String text = view.getTitle().substring(Math.min(startIndex + "status".length() + 2, view.getTitle().length()));
                    updateSearchTextCommitted(url, text);
                } else if (!view.getTitle().contains("status")) {
                    updateSearchTextCommitted(url, view.getTitle());
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean update) {
                super.doUpdateVisitedHistory(view, url, update);
                // The full title is set first. For "twitter.com" URLs whose title contains
                // "status", it is then replaced by the text after that word.
                updateSearchTextCommitted(url, view.getTitle());
                if (url.contains("twitter.com")) {
                    if (view.getTitle().contains("status")) {
                        int start = view.getTitle().indexOf("status");
                        if (start != -1) {
                            String text = view.getTitle().substring(Math.min(start + "status".length() + 2, view.getTitle().length()));
                            updateSearchTextCommitted(url, text);
                        }
                    }
                }
                // lastOtherUrl keeps repeated history callbacks within one page load from starting
                // a new format fetch each time. Each new load (reload, back, another page) fetches
                // again, since updateSearchText forgets the marker.
                if ((url.contains("dailymotion.com") || url.contains("soundcloud.com")
                        || url.contains("imgur.com") || url.contains("9gag.com")) && !lastOtherUrl.equals(url)) {
                    lastOtherUrl = url;
                    fetchTopVideoLinks(url);
                }
                // Pages on the "vimeo.com" host get their formats from MediaSource instead of
                // FormatFetchTask, again once per marker value.
                if (url.contains("vimeo.com") && !lastVimeoUrl.equals(url)) {
                    lastVimeoUrl = url;
                    fetchVimeoFormats(url);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // Titles containing "status" make onPageFinishedUpdate run twice, so with history
                // on, two entries are added: one with the full title and one with the trimmed
                // text.
                onPageFinishedUpdate(url, webView.getTitle());
                if (webView.getTitle().contains("status")) {
                    int startIndex = webView.getTitle().indexOf("status");
                    if (startIndex != -1) {
                        String text = webView.getTitle().substring(Math.min(startIndex + "status".length() + 2, webView.getTitle().length()));
                        onPageFinishedUpdate(url, text);
                    }
                }
            }
        });
    }

    /**
     * Request code 770 matches the onRequestPermissionsResult branch that only shows a toast, so
     * after granting, the user taps the button again. An empty list makes showFormatChoices do
     * nothing.
     */
    private void onFabDownloadClick(View v) {
        if (PermissionHelper.hasStoragePermissions(MainActivity.this, 770)) {
            showFormatChoices(videoFormats);
        }
    }

    /**
     * fillSuggestions must run first because the adapter is given the same shortcuts list.
     */
    private void setupSuggestions() {
        this.fillSuggestions();
        this.suggestionAdapter = new SuggestionAdapter(shortcuts, this);
        this.suggestionGrid.setAdapter(this.suggestionAdapter);
        this.suggestionGrid.setOnItemClickListener(this::onSuggestionClicked);
    }

    /**
     * Positions follow the order in fillSuggestions. Position 0 opens through
     * AppHelper.openFacebookWeb. Position 4 has an empty URL, so unless handleUnsupportedUrl takes
     * it, openUrl receives an empty string.
     */
    private void onSuggestionClicked(AdapterView parent, View view, int position, long id) {
        if (position == 0) {
            AppHelper.openFacebookWeb(MainActivity.this);
            return;
        }
        if (position == 4 && handleUnsupportedUrl(null)) return;
        currentUrl = shortcuts.get(position).getUrl();
        openUrl(currentUrl);
    }

    /**
     * Clearing first keeps repeated calls from adding the five entries twice.
     */
    private void fillSuggestions() {
        this.shortcuts.clear();
        this.shortcuts.add(new SearchSite("Facebook", "https://facebook.com"));
        this.shortcuts.add(new SearchSite("Instagram", "https://instagram.com"));
        this.shortcuts.add(new SearchSite("Vimeo", "https://vimeo.com/search"));
        this.shortcuts.add(new SearchSite("Dailymotion", "https://dailymotion.com"));
        this.shortcuts.add(new SearchSite("Search Video", ""));


    }

    /**
     * Requires AdUpdateManager to report a network, otherwise only a toast appears and the grid
     * stays as it is.
     */
    public void openUrl(String url) {
        if (AdUpdateManager.getInstance().isNetworkAvailable()) {
            if (this.suggestionGrid.getVisibility() == View.VISIBLE) {
                this.suggestionGrid.setVisibility(View.GONE);
            }
            // The host check is case-insensitive, and the warning replaces the requested load.
            if (url.toLowerCase().contains("youtube.com")) {
                showYoutubeWarning();
                return;
            }
            showResults();
            // A new task is created per call, since an AsyncTask can run only once. It loads
            // either the checked URL or a search.
            new UrlCheckTask().execute(url);
        } else {
            Toast.makeText(this, getResources().getString(R.string.error_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog's OK button does nothing beyond closing it. The replacement page is loaded at
     * once through openUrl, and its URL doesn't contain the checked host, so this doesn't recurse.
     */
    void showYoutubeWarning() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.warning)).setMessage(getString(R.string.war_youtube))
                .setPositiveButton(R.string.ok, MainActivity::onWarningAcknowledged).show();
        openUrl("https://google.com");
        SharedPreferences pref = RootApp.getInstance().getPreferences();
        // Read-increment-write counter in the app preferences: a stored 2 becomes 3. A missing key
        // counts from 0.
        int warningCount = pref.getInt("YT_WARNING", 0);
        warningCount++;
        RootApp.getInstance().getPreferences().edit().putInt("YT_WARNING", warningCount).apply();
    }

    public void updateSearchText(String url, String title) {
        // Only the page-start path empties videoFormats, so a new page never offers the previous
        // page's formats. The committed and finished variants keep the list. The last-URL markers
        // are forgotten with it, so each page load fetches its formats once.
        this.videoFormats.clear();
        this.lastVimeoUrl = "";
        this.lastOtherUrl = "";
        this.pageTitle = title;
        this.currentUrl = url;
        // Starts from the submitted query, and replaces it with the page title only when the
        // WebView has back history.
        String updateText = this.query;
        if (webView.canGoBack()) {
            updateText = this.pageTitle;
            // On "vimeo.com" URLs, only the words "on Vimeo" are dropped: "Sunset on Vimeo"
            // becomes "Sunset " with its trailing space.
            if (this.currentUrl.contains("vimeo.com")) {
                if (updateText.contains("on Vimeo")) updateText = updateText.replace("on Vimeo", "");
            }
            this.searchInput.setText(updateText);
        } else {
            this.searchInput.setText(this.query);
        }
    }

    public void updateSearchTextCommitted(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        String updateText = this.query;
        if (webView.canGoBack()) {
            updateText = this.pageTitle;
            if (this.currentUrl.contains("vimeo.com")) {
                if (updateText.contains("on Vimeo")) updateText = updateText.replace("on Vimeo", "");
            }
            this.searchInput.setText(updateText);
        } else {
            this.searchInput.setText(this.query);
        }
    }

    /**
     * Same title rules as updateSearchTextCommitted, and it also records the page in history when
     * saveHistory is on.
     */
    public void onPageFinishedUpdate(String url, String title) {
        this.pageTitle = title;
        this.currentUrl = url;
        if (webView.canGoBack()) {
            String updateText = this.pageTitle;
            if (this.currentUrl.contains("vimeo.com")) {
                if (updateText.contains("on Vimeo")) updateText = updateText.replace("on Vimeo", "");
            }
            this.searchInput.setText(updateText);
        } else {
            this.searchInput.setText(this.query);
        }
        if (this.saveHistory) {
            // Only "vimeo.com" URLs whose title contains "on Vimeo" lose that phrase, with no
            // leading space, so "Sunset on Vimeo" is saved as "Sunset ". Any other title is saved
            // unchanged.
            String saveTitle = currentUrl.contains("vimeo.com") ? title.contains("on Vimeo") ? title.replace("on Vimeo", "") : title : title;
            historyStore.addHistory(new Option(saveTitle, currentUrl, 0));
        }
    }

    /**
     * The page URL is appended to the lookup request without encoding. The task reports results to
     * onSuccess or onError on this activity.
     */
    public void fetchTopVideoLinks(String url) {
        String request = "https://topvideodownloader.com/?url=" + url;
        Log.d("link", request);
        FormatFetchTask task = new FormatFetchTask();
        task.setListener(this);
        task.execute(request);
    }

    @Override
    public void onSuccess(ArrayList<KeyValue> found) {
        int found_size = found.size();
        for (int i = 0; i < found_size; i++) {
            if (!VideoFormatUtils.containsFormat(videoFormats, found.get(i))) {
                videoFormats.add(found.get(i));
            }
        }
    }

    /**
     * Clears the list before the request, so formats from any earlier lookup are dropped as well.
     */
    public void fetchVimeoFormats(String url) {
        videoFormats.clear();
        MediaSource.getInstance().fetchVideo(url, null, new MediaCallback() {
            @Override
            public void onSuccess(MediaResult result) {
                // Up to four qualities are added, in the order 1080p, 720p, 540p, 360p, which
                // becomes the picker's order. A missing quality is skipped.
                final String quality_1080p = result.getQualityUrls().get("1080p");
                final String quality_720p = result.getQualityUrls().get("720p");
                final String quality_540p = result.getQualityUrls().get("540p");
                final String quality_360p = result.getQualityUrls().get("360p");
                if (quality_1080p != null) {
                    final KeyValue format = new KeyValue(quality_1080p, "1080p");
                    if (!VideoFormatUtils.containsFormat(videoFormats, format))
                        videoFormats.add(format);
                }
                if (quality_720p != null) {
                    final KeyValue format = new KeyValue(quality_720p, "720p");
                    if (!VideoFormatUtils.containsFormat(videoFormats, format))
                        videoFormats.add(format);
                }
                if (quality_540p != null) {
                    final KeyValue format = new KeyValue(quality_540p, "540p");
                    if (!VideoFormatUtils.containsFormat(videoFormats, format))
                        videoFormats.add(format);
                }
                if (quality_360p != null) {
                    final KeyValue format = new KeyValue(quality_360p, "360p");
                    if (!VideoFormatUtils.containsFormat(videoFormats, format))
                        videoFormats.add(format);
                }
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }

    /**
     * Zero formats do nothing, one goes straight to the download dialog, and more open a picker
     * first.
     */
    public void showFormatChoices(ArrayList<KeyValue> formatList) {
        if (formatList.size() > 0) {
            if (formatList.size() == 1) {
                showDownloadDialog(formatList.get(0));
            } else {
                showFormatPicker(formatList);
            }
        }
    }

    /**
     * For "vimeo.com" pages, the title is the page title without " on Vimeo" plus " - " and the
     * label. For other hosts it is only " - 720p", for example.
     */
    public void showDownloadDialog(KeyValue format) {
        String url = format.getKey();
        StringBuilder title = new StringBuilder();
        // Unlike the history path, this strips " on Vimeo" with its leading space, so "Sunset on
        // Vimeo" gives "Sunset - 720p".
        if (currentUrl.contains("vimeo.com")) title.append(pageTitle.replace(" on Vimeo", ""));
        title.append(" - ").append(format.getValue());
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle(getResources().getString(R.string.ask_download));
        builder.setMessage(title.toString());
        builder.setPositiveButton(getResources().getString(R.string.download), (dialog, id) -> {
            // The dialog title doubles as the file's base name, and the extension is taken from
            // the media URL.
            downloadFile(url, title.toString(), getFileExtension(url));
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.open), (dialog, id) -> {
            playVideo(url);
            dialog.dismiss();
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each row reads as the title, " -" and the label. Rows are added in list order, so a tapped
     * index maps directly to formatList.
     */
    private void showFormatPicker(ArrayList<KeyValue> formatList) {
        ArrayList<String> formatNames = new ArrayList<>();
        for (int i = 0; i < formatList.size(); i++) {
            // Rewrites the shared pageTitle field itself. The replace is idempotent, so repeating
            // it for each row has no further effect.
            if (currentUrl.contains("vimeo.com"))
                pageTitle = pageTitle.replace(" on Vimeo", "");
            formatNames.add(pageTitle + " -" + formatList.get(i).getValue());
        }
        ListView modeList = new ListView(this);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(MainActivity.this,
                android.R.layout.simple_list_item_1, formatNames);
        modeList.setAdapter(modeAdapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                MainActivity.this);
        builder.setTitle(getResources().getString(R.string.pick_video));
        builder.setView(modeList);
        builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        // The download dialog is shown first, and then the picker is dismissed if it is still
        // open.
        modeList.setOnItemClickListener((av, v, index, id) -> {
            final KeyValue format = formatList.get(index);
            showDownloadDialog(format);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void playVideo(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent);
    }

    /**
     * The file name is the sanitized title plus the extension, for example "Sunset - 720p" and
     * ".mp4". An existing file of that name gets a toast instead of a second download.
     */
    public void downloadFile(String url, String format, String extension) {
        if (currentUrl.contains("vimeo.com")) format = format.replace(" on Vimeo", "");
        String filebase = AppHelper.sanitizeFileName(this, format);
        String filename = filebase + extension;
        // The existence check looks up the file through AppHelper.getDownloadFile before
        // enqueueing.
        if (AppHelper.getDownloadFile(MainActivity.this, filename).exists()) {
            Toast.makeText(MainActivity.this, getString(R.string.msg_exists), Toast.LENGTH_LONG).show();
        } else {
            AppHelper.enqueueDownload(MainActivity.this, url, format, filename, true);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout1);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // At home, a press leads to handleExit. Otherwise it steps back through the WebView
        // history, and returns home once that history is exhausted.
        if (atHome) {
            handleExit();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                resetToHome();
            }
        }
    }

    /**
     * Only the ad-free case lets the default back behaviour run. Otherwise each press shows an
     * interstitial or the rating dialog, based on the parity of the stored press count.
     */
    private void handleExit() {
        if (AdUpdateManager.getInstance().adFree) {
            super.onBackPressed();
        } else if (registerBackPress()) {
            // On even counts, a ready interstitial is shown if there is one, and the rating dialog
            // appears only when showLoadedAd reports false.
            if (!InterstitialAdManager.getInstance().showLoadedAd(MainActivity.this)) {
                AdUpdateManager.getInstance().showRatingDialog();
            }
        } else {
            AdUpdateManager.getInstance().showRatingDialog();
            InterstitialAdManager.getInstance().showAd(MainActivity.this, false);
        }
    }

    /**
     * Stored presses go up by one and even totals return true: a stored 3 becomes 4, which returns
     * true. The count is persisted, so the parity carries over between launches.
     */
    public boolean registerBackPress() {
        long backCount = RootApp.getInstance().getPreferences().getLong("back_count", 0);
        backCount++;
        RootApp.getInstance().getPreferences().edit().putLong("back_count", backCount).apply();
        return backCount % 2 == 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        updateGiftMenu(menu);
        return true;
    }

    /**
     * The gift item appears only when rating is off and AppSettings.getShowAd(3) is true. It is
     * hidden first, and then shown 2000 ms later with a Glide-loaded image as its action view.
     */
    private void updateGiftMenu(Menu menu) {
        final MenuItem item = menu.findItem(R.id.giftDownload);
        boolean showItem = !AdUpdateManager.getInstance().ratingEnabled;
        showItem = showItem && AppSettings.getInstance().getShowAd(3);
        if (showItem) {
            item.setVisible(false);
            final ImageView imgView = new ImageView(this);
            // The Handler is created on the main thread, so showGiftItem runs there after the
            // delay.
            new Handler().postDelayed(() -> showGiftItem(item, imgView), 2000);
            imgView.setLayoutParams(new RelativeLayout.LayoutParams(
                    AdUpdateManager.getInstance().getBannerHeight(this),
                    AdUpdateManager.getInstance().getSmallBannerHeight(this)));
            item.setActionView(imgView);
            Glide.with(this).load(R.drawable.gift1).into(imgView);
            item.getActionView().setOnClickListener(this::onGiftClicked);
        } else {
            menu.findItem(R.id.giftDownload).setVisible(false);
        }
    }

    private static void showGiftItem(MenuItem item, ImageView imgView) {
        item.setVisible(true);
        imgView.setPadding(0, 0, 10, 0);
    }

    private void onGiftClicked(View v) {
        AppHelper.showAppWall(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Besides hiding the keyboard, it makes the view unfocusable again, so only the touch listener
     * in setupSearchBar can give focus back.
     */
    public void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        view.setFocusableInTouchMode(false);
        view.setFocusable(false);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        this.loadHistoryPref();
    }

    private void loadHistoryPref() {
        SharedPreferences settings = getSharedPreferences("video_downloader_settings", Context.MODE_PRIVATE);
        // A missing setting counts as 1, so history is on by default, and any other stored value
        // turns it off.
        saveHistory = settings.getInt("settings_save_history", 1) == 1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!this.pendingUrl.equals("")) {
            if (this.pendingUrl != null) {
                webView.loadUrl(this.pendingUrl);
            }
        }
        AdUpdateManager.getInstance().onResume(this);
        initBackendThenLoad();
        // An empty field is left alone, so setText runs only when there is text.
        String edittext = searchInput.getText().toString();
        if (!edittext.isEmpty()) {
            searchInput.setText("");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveLastPage();
        if (currentUrl.contains("youtube.com")) {
            this.pendingUrl = webView.getUrl();
            webView.loadUrl("https://m.youtube.com");
        } else {
            this.pendingUrl = "";
        }
    }

    /**
     * Clearing first leaves settings_last_page_url as the only key in that file. commit writes
     * synchronously before onPause continues.
     */
    private void saveLastPage() {
        SharedPreferences mainSharedPref = this.getSharedPreferences("video_downloader_main", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = mainSharedPref.edit();
        prefEditor.clear();
        prefEditor.putString("settings_last_page_url", currentUrl);
        prefEditor.commit();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("resultUrlHistory");
                if (result != null) {
                    currentUrl = result;
                    openUrl(currentUrl);
                }
            }
        }
    }

    @Override
    public void onError(String message) {
    }

    public static String getFileExtension(String link) {
        String fullName = "";
        if (link.isEmpty() || !link.startsWith("http")) {
            return "";
        } else if (link.contains("?")) {
            try {
                // The backslash escapes "?", which split treats as a regex metacharacter.
                String[] splitUrl = link.split("\\?");
                link = splitUrl[0];
                String imageNameSplit = link.substring(link.lastIndexOf("/") + 1);
                fullName = imageNameSplit.substring(imageNameSplit.lastIndexOf("."));
            } catch (Exception e) {
                e.getMessage();
            }
        } else {
            try {
                String imageNameSplit = link.substring(link.lastIndexOf("/") + 1);
                fullName = imageNameSplit.substring(imageNameSplit.lastIndexOf("."));
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return fullName;
    }
    /**
     * The first call creates the loader on the ad container and registers the event callback.
     * Later calls reuse it, and start a new load only when none is in progress.
     */
    private void initAd() {
        if (adManager != null) {
            if (!adManager.loading) adManager.loadBanner(100);
            return;
        }
        adManager = new BannerAdLoader(this, findViewById(R.id.adContainer));
        adManager.setCallback(this::onAdEvent);
        adManager.loadBanner(100);
    }

    /**
     * Forwards each loader event and its data to showAd, together with the same container.
     */
    private void onAdEvent(int event, Object data) {
        adManager.showAd(event, data, findViewById(R.id.adContainer));
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the callback registered in initAd, if a loader was ever created.
        if (adManager != null) {
            adManager.clearCallback();
        }
    }

    // Loads the URL if reachable (trying https as fallback), otherwise a search for it.
    private class UrlCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * The URL actually connected to after normalization and, if needed, the https rewrite. It
         * is loaded on success.
         */
        private String resolvedUrl = "";
        private String originalUrl = "";

        /**
         * Runs on the background thread. No active network, an IOException or two non-200 answers
         * all leave the result false, which leads to a search for originalUrl.
         */
        protected Boolean checkUrlReachable(String... params) {
            Boolean result = false;
            resolvedUrl = params[0];
            originalUrl = params[0];
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                // The ConnectivityManager check repeats openUrl's network test at the moment the
                // task runs.
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    resolvedUrl = UrlUtils.normalizeUrl(resolvedUrl);
                    HttpURLConnection urlc = (HttpURLConnection) new URL(resolvedUrl).openConnection();
                    // Only the connect timeout is set, at 1000 ms. Reading the response code has
                    // no timeout of its own here.
                    urlc.setConnectTimeout(1000);
                    urlc.connect();
                    int httpStatus = urlc.getResponseCode();
                    urlc.disconnect();
                    if (httpStatus == 200) {
                        result = true;
                    } else {
                        // A non-200 answer gets one retry with the normalized URL's "http:" scheme
                        // rewritten to "https:" (an https URL is tried again as is). That URL is
                        // what gets loaded if the retry returns 200.
                        resolvedUrl = resolvedUrl.replaceFirst("^http:", "https:");
                        HttpURLConnection httpsUrlc = (HttpURLConnection) new URL(resolvedUrl).openConnection();
                        httpsUrlc.setConnectTimeout(1000);
                        httpsUrlc.connect();
                        httpStatus = httpsUrlc.getResponseCode();
                        httpsUrlc.disconnect();
                        if (httpStatus == 200) {
                            result = true;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the main thread through onPostExecute, so it can touch the WebView. A false
         * result loads UrlUtils.toSearchUrl built from the raw input.
         */
        protected void onUrlChecked(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                webView.loadUrl(resolvedUrl);
            } else {
                webView.loadUrl(UrlUtils.toSearchUrl(originalUrl));
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkUrlReachable(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUrlChecked(result);
        }
    }

    /**
     * Empty handler for the warning's OK button. The AlertDialog closes itself when a button is
     * pressed.
     */
    private static void onWarningAcknowledged(DialogInterface dialog, int which) {
    }
}
