/*
 * Lists the downloaded mp4 files, newest first, each with its title, path, duration and
 * modification date. Every time the screen resumes, a ScanVideosTask reads the download folder on
 * a background thread and fills downloadedVideos. Back on the main thread it either binds a new
 * DownloadAdapter to the list or shows the empty view. Ads follow the same choice as elsewhere:
 * native for slot 1, otherwise banner for slot 2. An interstitial is also requested on create, and
 * a gift menu item appears after a delay.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.InterstitialAdManager;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.adapter.DownloadAdapter;
import am.video.alldownloader.util.FileUtils;
import am.video.alldownloader.model.DownloadRecord;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class DownloadActivity extends AppCompatActivity {
    BannerAdLoader adManager;
    public ListView listView;
    /**
     * Replaced by a new adapter on each scan that finds at least one mp4.
     */
    public DownloadAdapter adapter;
    /**
     * mp4 videos found among the downloaded files
     */
    public ArrayList<DownloadRecord> downloadedVideos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        setupActionBar();

        listView = findViewById(R.id.lv_downloaded);
        setupAds();
    }

    /**
     * The gift menu item follows the same rules as on the detail screen: hidden when rating is
     * enabled or slot 3 is off, otherwise revealed after 2000 ms.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_menu, menu);
        setupGiftMenu(menu);
        return true;
    }

    private void setupGiftMenu(Menu menu) {
        if (AdUpdateManager.getInstance().ratingEnabled || !AppSettings.getInstance().getShowAd(3)) {
            menu.findItem(R.id.giftDownload).setVisible(false);
            return;
        }

        MenuItem item = menu.findItem(R.id.giftDownload);
        item.setVisible(false);
        ImageView imageView = new ImageView(this);

        final Handler handler = new Handler();
        handler.postDelayed(() -> showGiftItem(item, imageView), 2000);

        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                AdUpdateManager.getInstance().getBannerHeight(this),
                AdUpdateManager.getInstance().getSmallBannerHeight(this)));
        item.setActionView(imageView);

        Glide.with(this).load(R.drawable.gift1).into(imageView);
        item.getActionView().setOnClickListener(this::onGiftClick);
    }

    private static void showGiftItem(MenuItem item, ImageView imageView) {
        item.setVisible(true);
        imageView.setPadding(0, 0, 10, 0);
    }

    private void onGiftClick(View v) {
        AppHelper.showAppWall(this);
    }

    @Override protected void onResume() {
        super.onResume();
        AdUpdateManager.getInstance().onResume(this);
    }

    private void setupActionBar() {
        //get supportActionBar:
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            Log.e("json", "actionbar null");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home finishes the screen, and the item is still passed to the superclass afterwards.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A scan starts on every resume, so files added or removed while the user was away show up on
     * return. Each scan brings its own progress dialog.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        loadDownloads();
    }

    private void loadDownloads() {
        new ScanVideosTask().execute();
    }

    /**
     * The result string is inverted: null means videos were found, and "OK" means there is nothing
     * to show.
     */
    private class ScanVideosTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the main thread in onPreExecute, before the background work starts. It is
            // dismissed in showLoadResult.
            progressDialog = new ProgressDialog(DownloadActivity.this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            File[] files = AppHelper.listDownloadedFiles(DownloadActivity.this);
            if (files == null) return "OK"; // the folder can't be read: nothing to show
            // The comparison is negated so the newest file comes first. A file modified at 200 ms
            // sorts before one modified at 100 ms.
            Arrays.sort(files, (f1, f2) -> -Long.compare(f1.lastModified(), f2.lastModified()));
            // This check follows the null check, so only an empty array reaches it.
            if (files.length <= 0) { // no downloaded files
                return "OK";
            }

            // A fresh list on every scan that has files. It is filled on the background thread and
            // only read in onPostExecute, after the work is done.
            downloadedVideos = new ArrayList<>();

            for (File file : files) {
                if (!file.isDirectory()) {
                    String name = file.getName();
                    String extension = FileUtils.getFileExtension(name);
                    // The extension is compared in lower case, so "MP4" is accepted too.
                    // getFileExtension returns the text after the last dot.
                    if (extension.toLowerCase().equals("mp4")) {
                        // Only the last extension is removed: "clip.final.mp4" becomes
                        // "clip.final".
                        String title = FileUtils.stripExtension(name);
                        String path = file.getPath();

                        // getVideoDuration rethrows any failure; an unreadable (corrupt or half
                        // downloaded) mp4 is listed without a duration.
                        String duration;
                        try {
                            duration = FileUtils.getVideoDuration(DownloadActivity.this, Uri.fromFile(new File(path)));
                        } catch (Exception e) {
                            duration = "";
                        }
                        Date date = FileUtils.getLastModifiedDate(path);
                        DownloadRecord record = new DownloadRecord(title, extension, path, duration, date);
                        downloadedVideos.add(record);
                    } else {
                        Log.e("json", "myLog" + " Do not add");
                    }
                } else {
                    Log.e("json", "myLog" + "Is directory");
                }
            }
            // A folder with files but no mp4 among them also yields "OK".
            return downloadedVideos.isEmpty() ? "OK" : null;
        }

        @Override
        protected void onPostExecute(String status) {
            showLoadResult(status);
        }

        public void showLoadResult(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            TextView emptyView = findViewById(R.id.empty_view);
            // When files exist but none is mp4, the status is "OK" too, so the empty view shows.
            if (result != null) {
                Toast.makeText(DownloadActivity.this, "You do not have any video!", Toast.LENGTH_SHORT).show();
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // The adapter receives the list built by this scan.
                adapter = new DownloadAdapter(DownloadActivity.this, downloadedVideos);
                listView.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void setupAds() {
        if (AppSettings.getInstance().getShowAd(1)) {
            loadNativeAd(findViewById(R.id.adContainer));
        }
        else if (AppSettings.getInstance().getShowAd(2)) {
            setupAdView();
        }
        // Requested on every create, whichever banner or native choice was made above.
        InterstitialAdManager.getInstance().showAd(this, true);
    }

    private void setupAdView() {
        adManager = new BannerAdLoader(this, findViewById(R.id.adContainer));
        adManager.setCallback(this::onAdEvent);
        adManager.loadBanner(100);
    }

    private void onAdEvent(int event, Object data) {
        adManager.showAd(event, data, findViewById(R.id.adContainer));
    }

    /**
     * Skipped when rating is enabled or the app is ad-free. Otherwise the shared loader is pointed
     * at this screen until onDestroy clears it.
     */
    private void loadNativeAd(RelativeLayout adContainer) {
        if (AdUpdateManager.getInstance().ratingEnabled || AdUpdateManager.getInstance().adFree) return;
        NativeAdLoader.getInstance().setActivity(this);
        NativeAdLoader.getInstance().setCallback(adType -> onNativeAdLoaded(adContainer, adType));
        NativeAdLoader.getInstance().requestAd(true);
    }

    private void onNativeAdLoaded(RelativeLayout container, int adType) {
        NativeAdLoader.getInstance().showInLayout(this, container, adType);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Detaches this screen from the shared ad loaders so they stop calling back into it once
        // it is gone.
        NativeAdLoader.getInstance().clearCallback();
        if (adManager != null) adManager.clearCallback();
    }
}
