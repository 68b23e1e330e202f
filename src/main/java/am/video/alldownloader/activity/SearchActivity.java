/*
 * Runs a keyword search and pages through the results in a two-column grid. A query comes from the
 * "query_text" extra or from the search bar's action. search resets to page 1, clears the adapter
 * and calls fetchResults, which starts a VideoInfoTask whose callbacks fill the adapter. Scrolling
 * near the end makes the adapter ask for more through onLoadMore, which raises the page and
 * fetches again. The loading flag holds back new page requests during a fetch, and resultsTask
 * drops stale answers. A banner loads at start, a native ad may take its place inside the list
 * once data arrives, and onDestroy drops the listeners and the adapter.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.RootApp;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.appsetting.NativeAdViewHolder;
import am.video.alldownloader.extractor.SearchResultsAdapter;
import am.video.alldownloader.extractor.VideoInfoTask;
import am.video.alldownloader.extractor.info.VideoInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Runs a search query and shows the results page by page in a grid.
 */
public class SearchActivity extends AppCompatActivity implements SearchResultsAdapter.LoadMoreListener {
    SearchResultsAdapter searchAdapter;
    EditText searchBar;
    RecyclerView resultsRecycler;
    ProgressBar progressBar;
    /**
     * True from the start of a fetch until its result or error arrives; the scroll listener asks
     * for no new page while it is set.
     */
    boolean loading;
    String query;
    /**
     * The number of the page last requested. search sets it to 1, onLoadMore adds one, and a
     * failed later page rolls it back.
     */
    int page;
    LinearLayoutManager layoutManager;
    BannerAdLoader adLoader;

    private int lastVisiblePosition;
    private int itemCount;
    /** The latest fetch; the answer of an older one, such as a previous query's, is dropped. */
    private VideoInfoTask resultsTask;

    /**
     * How close to the last item the last visible position must come before the next page is asked
     * for.
     */
    private int prefetchThreshold = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);

        // Without the extra the query is empty, and setupViews then starts no search.
        if (getIntent() != null && getIntent().hasExtra("query_text")) {
            this.query = getIntent().getStringExtra("query_text");
        } else {
            this.query = "";
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        searchAdapter = new SearchResultsAdapter(this);

        searchBar = findViewById(R.id.search_bar);
        progressBar = findViewById(R.id.progress_bar);
        resultsRecycler = findViewById(R.id.list_recycler_view);
        resultsRecycler.setLayoutManager(createLayoutManager());

        resultsRecycler.setItemAnimator(new DefaultItemAnimator());

        resultsRecycler.setAdapter(searchAdapter);

        loading = false;
        setupViews();
        setupAds();
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        // The adapter's span lookup decides each item's span width within the two columns; it
        // needs searchAdapter, which is created before this runs.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(searchAdapter.createSpanSizeLookup(2));
        return layoutManager;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        if (!AdUpdateManager.getInstance().ratingEnabled && AppSettings.getInstance().getShowAd(3)) {
            MenuItem giftItem = menu.findItem(R.id.giftDownload);
            giftItem.setVisible(false);
            ImageView giftView = new ImageView(this);
            new Handler().postDelayed(() -> showGiftItem(giftItem,giftView), 2000);
            giftView.setLayoutParams(new RelativeLayout.LayoutParams(
                    AdUpdateManager.getInstance().getBannerHeight(this),
                    AdUpdateManager.getInstance().getSmallBannerHeight(this)));
            giftItem.setActionView(giftView);
            Glide.with(this).load(R.drawable.gift1).into(giftView);
            giftItem.getActionView().setOnClickListener(this::onGiftClick);
        } else {
            menu.findItem(R.id.giftDownload).setVisible(false);
        }
    }

    private static void showGiftItem(MenuItem giftItem, ImageView giftView) {
        giftItem.setVisible(true);
        giftView.setPadding(0,0,10,0);
    }

    private void onGiftClick(View view) {
        AppHelper.showAppWall(this);
    }

    private void setupViews() {
        searchBar.setText(query);
        searchBar.clearFocus();
        hideKeyboard(searchBar);
        searchBar.setOnEditorActionListener(this::onEditorAction);

        searchAdapter.setOnItemClickListener(this::onResultItemClick);

        // The cast holds because GridLayoutManager extends LinearLayoutManager.
        layoutManager = (LinearLayoutManager) resultsRecycler.getLayoutManager();
        // asks the adapter for the next page once the list is scrolled near its end
        resultsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                itemCount = searchAdapter.getItemCount();
                if (itemCount > itemCount - prefetchThreshold) {
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // Example: with 20 items and the last visible position at 16, 20 <= 16 + 4, so
                    // the next page is requested; at position 15 it is not.
                    if (!loading && (itemCount <= (lastVisiblePosition + prefetchThreshold))) {
                        searchAdapter.triggerLoadMore();
                    }
                }
            }
        });

        // Each time the adapter reports added data, a native ad may be requested.
        searchAdapter.setDataAddedListener(this::maybeShowAd);
        if (query != null && !query.isEmpty()) {
            search(query);
        }
    }

    // return false to perform default action
    private boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if ((searchBar.getText() != null) && (searchBar.getText().length() > 0)) {
            query = searchBar.getText().toString();
            search(searchBar.getText().toString());
        } else {
            AppHelper.showToast(SearchActivity.this, "Please enter your search keyword");
        }
        return false;
    }

    private void onResultItemClick(AdapterView<?> adapter, View view, int position, long id) {
        AppHelper.openDetails(this, searchAdapter.getItem(position));
    }

    private void maybeShowAd() {
        if (AppSettings.getInstance().getShowAd(1)) {
            loadNativeAd();
        }
    }

    /**
     * Clears the adapter's listeners and items and then nulls the adapter; the fetch callbacks
     * test for null to cope with this.
     */
    private void releaseResources() {
        NativeAdLoader.getInstance().clearCallback();
        searchAdapter.clearLoadMoreListener();
        searchAdapter.clearDataAddedListener();
        hideKeyboard(searchBar);
        searchBar.setOnEditorActionListener(null);
        searchBar.clearFocus();
        searchAdapter.clear();
        searchAdapter = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        searchBar.clearFocus();
        hideKeyboard(searchBar);
        AdUpdateManager.getInstance().onResume(this);
    }

    /**
     * Returns at once for a null view. The keyboard is hidden only if the input service is found,
     * but focus is cleared either way.
     */
    protected void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
    }

    private boolean showSafeDialogIfNeeded() {
        // SAFE_COUNT counts how often this dialog has been shown. Counts 0 to 3 pass the check, so
        // starting from 0 and with nothing else writing the key, it appears four times before the
        // count reaches 4.
        int safeCount = RootApp.getInstance().getPreferences().getInt("SAFE_COUNT", 0);
        if (AppSettings.getInstance().getShow(4) && safeCount <= 3) {
            new AlertDialog.Builder(this).setTitle("Error").setMessage(getString(R.string.error_safe))
                    .setPositiveButton(R.string.ok, this::onSafeDialogOk)
                    .show();
            RootApp.getInstance().getPreferences().edit().putInt("SAFE_COUNT", safeCount + 1).apply();
            return true;
        }
        return false;
    }

    private void onSafeDialogOk(DialogInterface dialogInterface, int i) {
        finish();
    }

    private void search(String query) {
        // A shown dialog cancels the search entirely, leaving the previous results and page
        // untouched; pressing OK finishes the activity.
        if (showSafeDialogIfNeeded()) return;
        page = 1;
        searchAdapter.clear();
        // onResultsLoaded registers the activity again once a page has arrived, so no load-more
        // listener is set while the first page is in flight.
        searchAdapter.clearLoadMoreListener();
        hideKeyboard(searchBar);
        searchBar.clearFocus();

        this.query = query;
        progressBar.setVisibility(View.VISIBLE);
        fetchResults(this.query, page);
    }

    private void fetchResults(final String query, int page) {
        loading = true;
        // Replacing resultsTask makes the callbacks of every earlier task return without effect.
        VideoInfoTask videoInfoTask = new VideoInfoTask();
        resultsTask = videoInfoTask;
        videoInfoTask.setListener(new VideoInfoTask.Listener() {
            @Override
            public void onPlaylist(List<VideoInfo> videos, int resultPage) {
                if (videoInfoTask == resultsTask) onResultsLoaded(videos, resultPage);
            }

            @Override
            public void onError(final Exception exception) {
                if (videoInfoTask != resultsTask) return;
                Log.e("json", "onException " + exception.getMessage());
                String message;
                // A message naming an unknown host or no network, or an UnknownHostException or
                // ConnectException, gives the internet error; any other failure gives the server
                // error.
                if (exception.getMessage() != null &&
                        exception.getMessage().contains("unknown host or no network")) {
                    message = getString(R.string.error_internet);
                } else if (exception instanceof UnknownHostException || exception instanceof ConnectException) {
                    message = getString(R.string.error_internet);
                } else {
                    message = getString(R.string.server_error);
                }
                AppHelper.showToast(SearchActivity.this, message);
                progressBar.setVisibility(View.GONE);
                // A failed next page takes its loading row away, and a later scroll asks for it again.
                if (page > 1 && searchAdapter != null) {
                    searchAdapter.hideLoading();
                    // Example: if page 3 fails, page goes back to 2, so the next onLoadMore
                    // requests page 3 again. A failed first page only clears the flag and the
                    // progress bar.
                    SearchActivity.this.page = page - 1;
                }
                loading = false;
            }
        });
        videoInfoTask.fetchPlaylist(query, page);
    }

    private void onResultsLoaded(List<VideoInfo> videos, int resultPage) {
        // searchAdapter is null after releaseResources, so a result that arrives after onDestroy
        // only touches the progress bar and the flag.
        if (searchAdapter != null) {
            // The first page is added as a fresh set. Later pages first remove the loading row
            // that onLoadMore showed, then append.
            if (resultPage == 1) {
                searchAdapter.addItems(videos);
            } else {
                searchAdapter.hideLoading();
                searchAdapter.appendItems(videos);
            }
            searchAdapter.setLoadMoreListener(this);
        }

        progressBar.setVisibility(View.INVISIBLE);
        loading = false;
    }

    @Override
    public void onLoadMore() {
        // page is raised before the fetch so that fetchResults gets the new number; onError rolls
        // it back if that page fails.
        searchAdapter.showLoading();
        page = page + 1;
        fetchResults(this.query, page);
    }

    private void setupAds() {
        // The banner is requested on every start regardless of ad settings; showAdInResults may
        // destroy it later.
        adLoader = new BannerAdLoader(this,findViewById(R.id.adContainer));
        adLoader.setCallback(this::onBannerAdEvent);
        adLoader.loadBanner(100);
    }

    private void onBannerAdEvent(int eventType, Object ad) {
        adLoader.showAd(eventType, ad, findViewById(R.id.adContainer));
    }

    private void loadNativeAd() {
        if (AdUpdateManager.getInstance().ratingEnabled || AdUpdateManager.getInstance().adFree) {
            return;
        }
        NativeAdLoader.getInstance().setActivity(this);
        NativeAdLoader.getInstance().setCallback(adIndex -> {
            showAdInResults(adIndex);
        });
        NativeAdLoader.getInstance().requestAd(true);
    }

    // puts the native ad into the results list and drops the banner
    private void showAdInResults(int adIndex) {
        // With fewer items than AD_STATIC_INDEX, nothing happens.
        if (searchAdapter.getItemCount() < SearchResultsAdapter.AD_STATIC_INDEX) return;
        // The holder is null when that position is not laid out, for example when it is scrolled
        // off screen. In that case the ad is not bound and the banner stays.
        RecyclerView.ViewHolder holder = resultsRecycler.findViewHolderForAdapterPosition(SearchResultsAdapter.AD_STATIC_INDEX);
        if (holder instanceof NativeAdViewHolder) {
            NativeAdLoader.getInstance().bindInto(this, (NativeAdViewHolder) holder, adIndex);
            // The banner is marked detached and destroyed only after the native ad is bound, so it
            // is not removed while no native ad is showing.
            adLoader.detached = true;
            adLoader.destroyAds(findViewById(R.id.adContainer));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
        NativeAdLoader.getInstance().clearCallback();
        if (adLoader != null) {
            adLoader.clearCallback();
        }
    }
}
