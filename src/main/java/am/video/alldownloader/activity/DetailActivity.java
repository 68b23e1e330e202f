/*
 * Shows one YouTube video's thumbnail, title and description, and lets the user play, download or
 * share it. The launch intent picks the start: a "key_url" link has its 11-character id extracted
 * and passed to loadVideoInfo, while a serialized VideoInfo under "key_details" goes straight to
 * loadStreams. A VideoInfoTask answers through the Listener callbacks. onVideoInfo chains into
 * loadStreams, and onStreams stores the MediaExtractor in selectedStream, which the thumbnail
 * click and the download menu item read later. Ads and a delayed gift menu item are set up from
 * app settings alongside this flow.
 */
package am.video.alldownloader.activity;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.download.DownloadDialog;
import am.video.alldownloader.download.FormatUtils;
import am.video.alldownloader.download.PermissionHelper;
import am.video.alldownloader.extractor.VideoInfoTask;
import am.video.alldownloader.extractor.info.VideoInfo;
import am.video.alldownloader.extractor.media.stream.MediaExtractor;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailActivity extends AppCompatActivity implements VideoInfoTask.Listener {
    BannerAdLoader adManager;
    private RelativeLayout contentLayout;
    private ProgressBar progressBar;

    private ImageView thumbnailView;
    private TextView titleView;
    private TextView descriptionView;

    /**
     * Set before any stream fetch in both start modes, either from the intent extra or in
     * onVideoInfo. onStreams, showVideo, sharing and playback all read it, so none of them can run
     * before it is set.
     */
    private VideoInfo videoInfo = null;
    /**
     * Stays null until onStreams runs. The download menu checks for null. The thumbnail listener
     * is only attached after this is assigned, so the thumbnail path needs no check.
     */
    private MediaExtractor selectedStream = null;
    /**
     * True when the reported age limit is above 10. It is set in onStreams before the content is
     * shown.
     */
    private Boolean restricted = false;
    /**
     * Only the key_url path assigns this; the key_details path works from videoInfo.getId().
     */
    private String videoId = null;
    private Menu optionsMenu = null;
    /**
     * Set in onDestroy so that a stream result arriving after the screen is gone returns early
     * instead of touching its views.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_details);
        initViews();

        // When both extras are present, key_url wins and key_details is ignored.
        if (getIntent() != null && getIntent().hasExtra("key_url")) {
            String streamUrl = getIntent().getStringExtra("key_url");

            // Only youtu.be short links and watch?v= links with an 11-character id get past here; any
            // other value shows a toast and closes.
            if (streamUrl != null && (streamUrl.contains("://youtu.be/") || streamUrl.contains("youtube.com/watch?v="))) {
                Pattern compiledPattern = Pattern.compile("(?:[?&]vi?=|\\/embed\\/|\\/\\d\\d?\\/|\\/vi?\\/|https?:\\/\\/(?:www\\.)?youtu\\.be\\/)([A-Za-z0-9_\\-]{11})");
                Matcher matcher = compiledPattern.matcher(streamUrl);
                if (matcher.find()) {
                    Log.e("json", "Video ID: " + matcher.group(1));
                } else {
                    Log.e("json", " not matcher.find()");
                    Toast.makeText(this, "Link is not correct, it's not supported yet", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                // Reached only after a successful find(), so group 1 is present.
                videoId = matcher.group(1);

                loadVideoInfo(videoId);
            } else {
                Toast.makeText(this, "Link is not correct, it's not supported yet", Toast.LENGTH_LONG).show();
                finish();
            }
        } else if (getIntent() != null && getIntent().hasExtra("key_details")) {
            Serializable object = getIntent().getSerializableExtra("key_details");
            if (object != null) {
                // The cast throws ClassCastException if the extra holds some other Serializable
                // type.
                videoInfo = (VideoInfo) object;
                loadStreams(videoInfo.getId());
            }
        }

        // Runs in every path except the no-match branch, which returns before reaching it.
        setupAds();
    }

    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        contentLayout = findViewById(R.id.content_layout);
        // Hidden until showVideo. An error, a restricted video or a missing extra leaves it hidden
        // for good.
        contentLayout.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress_bar);

        thumbnailView = findViewById(R.id.thumbnailView);
        titleView = findViewById(R.id.txtTitle);
        descriptionView = findViewById(R.id.txtDesc);
    }

    /**
     * Only onStreams calls this, and only after the age check passes, so videoInfo and
     * selectedStream are both set here.
     */
    private void showVideo() {
        contentLayout.setVisibility(View.VISIBLE);
        Glide.with(this)
                .load(videoInfo.getThumbnailUrl())
                .into(thumbnailView);
        titleView.setText(videoInfo.getTitle());
        descriptionView.setText(videoInfo.getDescription());

        // The click listener is attached here rather than in initViews, so a tap cannot reach
        // downloadSelectedStream while selectedStream is still null.
        findViewById(R.id.thumbnailView).setOnClickListener(this::onThumbnailClick);
    }

    private void onThumbnailClick(View v) {
        downloadSelectedStream();
    }

    private void downloadSelectedStream() {
        List<VideoStream> videoStreams = FormatUtils.getSortedVideoStreams(DetailActivity.this, selectedStream.getVideoStreams(), selectedStream.getVideoOnlyStreams(), false);

        ArrayList<VideoStream> items = new ArrayList<>(videoStreams);
        // items.get(selected) relies on getDefaultResolutionIndex returning an index inside the list.
        int selected = FormatUtils.getDefaultResolutionIndex(this, items);

        // Playback gets the title, a watch URL rebuilt from the id, and the direct URL of the
        // stream picked by the default-resolution index.
        AppHelper.playVideo(this, videoInfo.getTitle(), "https://www.youtube.com/watch?v=" + videoInfo.getId(), items.get(selected).getUrl());
    }

    @Override
    public void onError(Exception e) {
        // Only the spinner is cleared. The content stays invisible and the user gets no message.
        progressBar.setVisibility(View.INVISIBLE);
        Log.e("json", "onExceptin " + e.getMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.video_detail_menu, menu);
        this.optionsMenu = menu;

        setupGiftMenu(menu);

        return true;
    }

    /**
     * The item is hidden outright when rating is enabled or ad slot 3 is off. Otherwise it starts
     * hidden with an ImageView as its action view and is revealed 2000 ms later on the thread that
     * built the menu.
     */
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

        // The width comes from getBannerHeight and the height from getSmallBannerHeight.
        imageView.setLayoutParams(new RelativeLayout.LayoutParams(
                AdUpdateManager.getInstance().getBannerHeight(this),
                AdUpdateManager.getInstance().getSmallBannerHeight(this)));
        item.setActionView(imageView);

        Glide.with(this).load(R.drawable.gift1).into(imageView);
        // With an action view set, taps go to this listener and never reach onOptionsItemSelected.
        item.getActionView().setOnClickListener(this::onGiftClick);
    }

    /**
     * Static, so the delayed task holds only the item and its view. It adds 10 px of right padding
     * when revealing them.
     */
    private static void showGiftItem(MenuItem item, ImageView imageView) {
        item.setVisible(true);
        imageView.setPadding(0, 0, 10, 0);
    }

    private void onGiftClick(View v) {
        AppHelper.showAppWall(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_download:
                // selectedStream is also set for videos that onStreams refused to show. The dialog
                // applies its own age limit of 16 or more.
                if (selectedStream != null) {
                    showDownloadDialog(selectedStream);
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_item_share: {
                if (videoInfo != null) {
                    // The id is passed as the first argument, and the text shared is the watch URL
                    // built from it.
                    AppHelper.shareText(this, videoInfo.getId(), "https://www.youtube.com/watch?v=" + videoInfo.getId());
                }

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Any denied permission ends here with no message. The toast needs every permission
        // granted and request code 770, the code passed to hasStoragePermissions; a cancelled
        // request (no results) shows nothing.
        for (final int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                // Permission denied
                return;
            }
        }

        if (requestCode == 770 && grantResults.length > 0) {
            // Permission is granted
            AppHelper.showToast(this, "You can download Video now");
        }
    }

    /**
     * Each call makes a fresh task with this activity as listener. The result arrives in
     * onVideoInfo or onError.
     */
    private void loadVideoInfo(final String videoId) {
        String videoUrl = "https://www.youtube.com/watch?v=" + videoId;

        progressBar.setVisibility(View.VISIBLE);
        // extract url
        VideoInfoTask task = new VideoInfoTask();
        task.setListener(this);
        task.fetchInfo(videoUrl);
    }

    @Override
    public void onVideoInfo(VideoInfo info) {
        // Stores the info, then fetches its streams as the key_details mode does; content becomes
        // visible only through onStreams.
        this.videoInfo = info;

        progressBar.setVisibility(View.INVISIBLE);
        // loadStreams shows the progress bar again at once, so the hide just above only lasts
        // between the two fetches.
        loadStreams(info.getId());
    }

    /**
     * Same pattern as loadVideoInfo, but it fetches streams, and the result arrives in onStreams.
     */
    private void loadStreams(final String videoId) {
        String videoUrl = "https://www.youtube.com/watch?v=" + videoId;

        progressBar.setVisibility(View.VISIBLE);
        // extract url
        VideoInfoTask task = new VideoInfoTask();
        task.setListener(this);
        task.fetchStreams(videoUrl);
    }

    @Override
    public void onStreams(MediaExtractor stream) {
        if (destroyed) {
            return;
        }
        progressBar.setVisibility(View.INVISIBLE);

        // The title is copied onto the stream so the download dialog and playback carry it.
        // videoInfo is set in both start modes before this can run.
        stream.setTitle(videoInfo.getTitle());
        selectedStream = stream;

        // The limit is compared with > 10. For example, 18 marks the video restricted, shows a
        // toast and leaves the content hidden, while 0 shows it.
        restricted = stream.getAgeLimit() > 10;
        if (restricted) {
            AppHelper.showToast(this, "Sorry, this video is restricted by Youtube");
            return;
        }

        showVideo();
    }

    public void showDownloadDialog(MediaExtractor info) {
        // Request code 770 is the one onRequestPermissionsResult checks. Without permission this
        // only shows a toast and returns, so the user has to choose download again afterwards.
        if (!PermissionHelper.hasStoragePermissions(this, 770)) {
            AppHelper.showToast(this, getString(R.string.need_permission));
            return;
        }

        // At 16 or more the dialog is refused. An age of 11 to 15 is turned away by onStreams but
        // not here.
        if (info.getAgeLimit() >= 16) {
            AppHelper.showToast(this, "Sorry, this video is restricted by Youtube");
            return;
        }

        // Any failure while creating or showing the dialog is only logged.
        try {
            DownloadDialog mainDialog = DownloadDialog.newInstance(this, info);
            mainDialog.show(getSupportFragmentManager(), "downloadDialog");


        } catch (Exception e) {
            Log.e("json", "error in dialog " + e.getMessage());
        }
    }

    /**
     * Slot 1 (native) takes precedence over slot 2 (banner), so at most one of them is set up.
     */
    private void setupAds() {
        if (AppSettings.getInstance().getShowAd(1)) {
            loadNativeAd(findViewById(R.id.adContainer));
        } else if (AppSettings.getInstance().getShowAd(2)) {
            createAdView();
        }
    }

    private void createAdView() {
        adManager = new BannerAdLoader(this, findViewById(R.id.adContainer));
        adManager.setCallback(this::onAdEvent);
        adManager.loadBanner(100);
    }

    /**
     * Forwards every banner event, with its data, back to the loader to render into the same
     * container.
     */
    private void onAdEvent(int event, Object data) {
        adManager.showAd(event, data, findViewById(R.id.adContainer));
    }


    /**
     * NativeAdLoader is a shared instance. The activity and callback set here stay in place until
     * another screen replaces them or onDestroy clears them.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing both callbacks stops the shared ad loaders from calling into this screen after
        // it is destroyed.
        NativeAdLoader.getInstance().clearCallback();
        if (adManager != null) adManager.clearCallback();

        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdUpdateManager.getInstance().onResume(this);
    }
}
