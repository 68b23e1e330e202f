/*
 * Lists saved history entries in a ListView and manages the ads around them. onCreate sets up the
 * up button, reads the entries from HistoryDatabase, reverses them and hands them to a
 * HistoryAdapter, then picks a native or banner ad and requests an interstitial. When the settings
 * allow, the gift menu item appears two seconds after the menu is built. The clear action empties
 * both the database and the in-memory list, and onDestroy detaches the ad callbacks held by the
 * NativeAdLoader singleton and the banner loader.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.InterstitialAdManager;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.adapter.HistoryAdapter;
import am.video.alldownloader.history.HistoryDatabase;
import am.video.alldownloader.model.Option;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows the saved history list, newest entries first.
 */
public class HistoryActivity extends AppCompatActivity {
    private ListView historyList;
    private HistoryDatabase historyDatabase;
    private HistoryAdapter historyAdapter;
    /**
     * This is the list the adapter was built from; clearHistory empties it in place and then
     * notifies that adapter.
     */
    private ArrayList<Option> historyItems;
    /**
     * Stays null unless loadAds took the banner path, which is why onDestroy checks it before
     * clearing its callback.
     */
    BannerAdLoader adLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        initActionBar();
        // loadHistory sets the database, list and adapter that clearHistory dereferences, so it
        // has to run before the menu's clear action can be chosen.
        loadHistory();
        loadAds();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        // The gift icon is set up only when rating mode is off and getShowAd(3) is on; otherwise
        // the item is simply hidden.
        if (!AdUpdateManager.getInstance().ratingEnabled && AppSettings.getInstance().getShowAd(3)) {
            MenuItem giftItem = menu.findItem(R.id.giftDownload);
            giftItem.setVisible(false);
            ImageView giftView = new ImageView(this);
            // The item starts hidden and becomes visible 2000 ms later. The image's width is the
            // banner height and its height is the small banner height.
            new Handler().postDelayed(() -> showGiftItem(giftItem, giftView), 2000);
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
        giftView.setPadding(0, 0, 10, 0);
    }

    private void onGiftClick(View view) {
        AppHelper.showAppWall(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass, and its result is what is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_clear) {
            clearHistory();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdUpdateManager.getInstance().onResume(this);
    }

    private void clearHistory() {
        // The database, the list and the adapter are each updated, so the stored history and the
        // screen agree afterwards.
        historyDatabase.clearHistory();
        historyItems.clear();
        historyAdapter.notifyDataSetChanged();
    }

    private void loadHistory() {
        historyList = findViewById(R.id.lv_history);

        historyDatabase = HistoryDatabase.getInstance(this);
        historyItems = historyDatabase.getHistory();
        // The order from getHistory is reversed in place before the adapter sees it. For example,
        // entries [a, b, c] display as c, b, a.
        Collections.reverse(historyItems);
        historyAdapter = new HistoryAdapter(this, historyItems);
        historyList.setAdapter(historyAdapter);
    }

    private void loadAds() {
        // A native ad takes precedence. The banner loads only when getShowAd(1) is off and
        // getShowAd(2) is on, and the interstitial request below runs in every case.
        if (AppSettings.getInstance().getShowAd(1)) {
            loadNativeAd(findViewById(R.id.adContainer));
        } else {
            if (AppSettings.getInstance().getShowAd(2)) {
                loadBannerAd();
            }
        }
        InterstitialAdManager.getInstance().showAd(this, true);
    }

    private void loadBannerAd() {
        adLoader = new BannerAdLoader(this, findViewById(R.id.adContainer));
        adLoader.setCallback(this::onBannerAdEvent);
        adLoader.loadBanner(100);
    }

    private void onBannerAdEvent(int eventType, Object ad) {
        adLoader.showAd(eventType, ad, findViewById(R.id.adContainer));
    }

    private void loadNativeAd(RelativeLayout nativeAdContainer) {
        // No native ad is requested in rating mode or when adFree is set.
        if (AdUpdateManager.getInstance().ratingEnabled || AdUpdateManager.getInstance().adFree) {
            return;
        }
        NativeAdLoader.getInstance().setActivity(this);
        // The callback is stored on the shared NativeAdLoader singleton and captures this activity
        // and container, so onDestroy has to clear it.
        NativeAdLoader.getInstance().setCallback(adIndex -> {
            onNativeAdLoaded(nativeAdContainer, adIndex);
        });
        NativeAdLoader.getInstance().requestAd(true);
    }

    private void onNativeAdLoaded(RelativeLayout nativeAdContainer, int adIndex) {
        NativeAdLoader.getInstance().showInLayout(this, nativeAdContainer, adIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NativeAdLoader.getInstance().clearCallback();
        if (adLoader != null) {
            adLoader.clearCallback();
        }
    }
}
