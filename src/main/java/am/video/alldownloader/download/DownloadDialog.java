/*
 * Shows the streams of one extracted media item and queues the chosen one for download.
 * newInstance fills in the info, the sorted video list, the audio list and the default positions;
 * onCreate then reads those lists, so they must be set before the fragment is created. onCreate
 * pairs each video-only stream with an audio companion and builds the two spinner adapters.
 * onViewCreated wires the radio group and spinner, starts background size fetches that post back
 * to the main thread, and loads ads. Confirming builds one or two file names and queues one
 * download, or a video and audio pair linked by a saved id.
 */
package am.video.alldownloader.download;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;
import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.BannerAdLoader;
import am.video.alldownloader.appsetting.InterstitialAdManager;
import am.video.alldownloader.appsetting.NativeAdLoader;
import am.video.alldownloader.download.StreamAdapter.StreamSource;
import am.video.alldownloader.extractor.media.stream.AudioStream;
import am.video.alldownloader.extractor.media.stream.MediaExtractor;
import am.video.alldownloader.extractor.media.stream.Stream;
import am.video.alldownloader.extractor.media.stream.VideoStream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Download dialog that shows information about the video and a set of streams to be selected
 * before downloading.
 */
public class DownloadDialog extends DialogFragment
        implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Bound to the main looper so the size-fetch tasks, which run on an AsyncTask background
     * thread, can post spinner updates back to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaExtractor info;
    private StreamSource<AudioStream> audioList;
    private StreamSource<VideoStream> videoList;
    private StreamAdapter<AudioStream, Stream> audioAdapter;
    private StreamAdapter<VideoStream, AudioStream> videoAdapter;
    /**
     * Index of the chosen row in the video spinner. onItemSelected changes it only while the video
     * button is checked, so switching media type restores each list's own selection.
     */
    private int videoPosition = 0;
    private int audioPosition = 0;
    private Context appContext;
    private Spinner qualitySpinner;
    private RadioGroup mediaTypeGroup;
    private EditText fileNameInput;
    private BannerAdLoader adManager;
    private View rootView;
    private Activity activity;
    private Dialog dialog;
    /**
     * Empty sources mean onCreate's loop and the adapters still work when no info was ever set.
     */
    public DownloadDialog() {
        this.audioList = StreamSource.empty();
        this.videoList = StreamSource.empty();
    }

    /**
     * With null info the dialog gets no streams; onViewCreated then closes it.
     */
    public static DownloadDialog newInstance(
            Context context, MediaExtractor info) {
        DownloadDialog dialog = new DownloadDialog();
        if (info != null) {
            List<VideoStream> videoStreams = new ArrayList<>(
                    FormatUtils.getSortedVideoStreams(context, info.getVideoStreams(), info.getVideoOnlyStreams(), false));

            final int selectedVideoStreamIndex = FormatUtils.getDefaultResolutionIndex(context, videoStreams);
            dialog.setInfo(info);
            dialog.setVideoList(videoStreams);
            dialog.setVideoPosition(selectedVideoStreamIndex);
            // onViewCreated replaces this with FormatUtils.getDefaultAudioFormatIndex before the
            // audio list is first shown.
            dialog.setAudioPosition(selectedVideoStreamIndex);
            dialog.setAudioList(info.getAudioStreams());
        }
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.LightDialogTheme);
        return dialog;
    }

    private void setInfo(MediaExtractor info) {
        this.info = info;
    }

    private void setAudioList(List<AudioStream> audioList) {
        // Pairs the list with a context in a StreamSource, which the adapter and fetchSizes both
        // read.
        setAudioSource(new StreamSource<>(audioList, getContext()));
    }

    private void setAudioSource(StreamSource<AudioStream> newSource) {
        this.audioList = newSource;
    }

    private void setVideoList(List<VideoStream> videoList) {
        setVideoSource(new StreamSource<>(videoList, getContext()));
    }

    private void setVideoSource(StreamSource<VideoStream> newSource) {
        this.videoList = newSource;
    }

    private void setVideoPosition(int position) {
        this.videoPosition = position;
    }

    private void setAudioPosition(int position) {
        this.audioPosition = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getContext();

        // pair each video-only stream with a matching audio stream
        final SparseArray<StreamSelector<AudioStream>> videoToAudioMap = new SparseArray<>(4);
        List<VideoStream> videoStreams = videoList.getStreamsList();
        // The loop runs over indices because each video stream's position in videoList is its key
        // in the map. For example, with streams [muxed 720p, video-only 1080p], only key 1 gets an
        // entry, and key 0 stays absent, so a 720p download is a single file.
        for (int curVideoIndex = 0; curVideoIndex < videoStreams.size(); curVideoIndex++) {
            if (!videoStreams.get(curVideoIndex).isVideoOnly()) continue;
            AudioStream audioStreamForThisVideoStream = StreamSelector.findAudioCompanion(
                    audioList.getStreamsList(), videoStreams.get(curVideoIndex));

            // A video-only stream with no companion gets no entry, and SparseArray.get returns
            // null for it later.
            if (audioStreamForThisVideoStream != null) {
                videoToAudioMap.append(curVideoIndex,
                        new StreamSelector<>(audioList, audioStreamForThisVideoStream));
            }
        }

        // startDownload reads this map back through getSecondaryStreams, keyed by the same video
        // index.
        videoAdapter = new StreamAdapter<>(appContext, videoList, videoToAudioMap);
        audioAdapter = new StreamAdapter<>(appContext, audioList);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.download_dialog, container);
        // getDialog is null when the fragment is not shown as a dialog, and the window can also be
        // null, so the background is set only when both exist.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.light_shape);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Recreated by the system (after a rotation) through the no-argument constructor, the
        // dialog has no info and no streams, so it closes.
        if (info == null) {
            dismissAllowingStateLoss();
            return;
        }
        // These are kept for the click handlers and ad setup, which run after this method returns.
        rootView = view;
        activity=getActivity();
        dialog =getDialog();

        fileNameInput = view.findViewById(R.id.file_name);
        // The name is pre-filled sanitized, and buildFileName sanitizes again whatever the user
        // types.
        fileNameInput.setText(AppHelper.sanitizeFileName(getContext(), info.getName()));

        // default audio stream index
        audioPosition = FormatUtils.getDefaultAudioFormatIndex(getContext(), info.getAudioStreams());
        qualitySpinner = view.findViewById(R.id.quality_spinner);
        qualitySpinner.setOnItemSelectedListener(this);
        mediaTypeGroup = view.findViewById(R.id.video_audio_group);
        mediaTypeGroup.setOnCheckedChangeListener(this);
        // This must follow the assignment of mediaTypeGroup and both listeners, because it checks
        // a radio button (firing onCheckedChanged) and fills the spinner.
        setupStreamOptions();

        view.findViewById(R.id.no).setOnClickListener(this::onCancelClicked);
        view.findViewById(R.id.yes).setOnClickListener(this::onYesClicked);
        view.findViewById(R.id.rate).setOnClickListener((button) ->  onRateClicked(view,button));
        loadSources();
        setupAds();

    }

    /**
     * Ad callbacks registered in setupAds are cleared before the dialog closes, then the
     * interstitial is requested.
     */
    private void onCancelClicked(View view){
        releaseAds();
        dialog.dismiss();
       InterstitialAdManager.getInstance().showAd(getActivity(),true);
    }

    /**
     * startDownload dismisses only on success. If no radio button is checked or the file exists,
     * the dialog stays open.
     */
    private void onYesClicked(View view){
        releaseAds();
        InterstitialAdManager.getInstance().showAd(getActivity(),true);
        startDownload();
    }

    private void onRateClicked(View view,View button){
        releaseAds();
        dialog.dismiss();
        // The fixed package id passed here decides which store page opens.
        AppHelper.openPlayStore(view.getContext(),"com.example.downloader");
    }

    /**
     * AsyncTask.execute uses the default serial executor, so the video sizes are fetched before
     * the audio sizes, both off the main thread.
     */
    private void loadSources() {
        AsyncTask.execute(() -> loadVideoSources());
        AsyncTask.execute(() -> loadAudioSources());
    }

    /**
     * The finally block posts the refresh even when fetchSizes throws. The refresh is posted only
     * if video is still the checked type, so a shown audio list is not replaced.
     */
    private void loadVideoSources() {
        try {
            StreamSource.fetchSizes(videoList);
        } finally {
            if (mediaTypeGroup.getCheckedRadioButtonId() == R.id.video_button) {
                mainHandler.post(this::showVideoStreams);
            }
        }
    }

    private void loadAudioSources() {
        try {
            StreamSource.fetchSizes(audioList);
        } finally {
            if (mediaTypeGroup.getCheckedRadioButtonId() == R.id.audio_button) {
                mainHandler.post(this::showAudioStreams);
            }
        }
    }

    /**
     * The posted refresh can arrive after the fragment is detached; getContext is then null and no
     * view is touched. The adapter is applied again with the remembered position.
     */
    private void showAudioStreams() {
        if (getContext() == null) return;

        qualitySpinner.setAdapter(audioAdapter);
        qualitySpinner.setSelection(audioPosition);
        setDownloadButtonsEnabled(true);
    }

    private void showVideoStreams() {
        if (getContext() == null) return;

        qualitySpinner.setAdapter(videoAdapter);
        qualitySpinner.setSelection(videoPosition);
        setDownloadButtonsEnabled(true);
    }

    @Override public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * This also fires when setupStreamOptions calls setChecked. Ids outside the switch are
     * ignored.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.audio_button:
                showAudioStreams();
                break;
            case R.id.video_button:
                showVideoStreams();
                break;
        }
    }

    /**
     * The position is stored for whichever list is showing, including selections made by
     * setSelection in the show methods.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (mediaTypeGroup.getCheckedRadioButtonId()) {
            case R.id.audio_button:
                audioPosition = position;
                break;
            case R.id.video_button:
                videoPosition = position;
                break;
        }
    }

    /**
     * Video is preferred. For example, with zero video rows and three audio rows, only the audio
     * button is visible and audio is shown. With neither, a toast appears and the dialog closes.
     */
    private void setupStreamOptions() {
        setDownloadButtonsEnabled(false);

        RadioButton audioButton = mediaTypeGroup.findViewById(R.id.audio_button);
        RadioButton videoButton = mediaTypeGroup.findViewById(R.id.video_button);

        boolean isVideoStreamsAvailable = videoAdapter.getCount() > 0;
        boolean isAudioStreamsAvailable = audioAdapter.getCount() > 0;

        audioButton.setVisibility(isAudioStreamsAvailable ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(isVideoStreamsAvailable ? View.VISIBLE : View.GONE);

        if (isVideoStreamsAvailable) {
            videoButton.setChecked(true);
            showVideoStreams();
        } else if (isAudioStreamsAvailable) {
            audioButton.setChecked(true);
            showAudioStreams();
        } else {
            Toast.makeText(getContext(), R.string.no_streams_available_download, Toast.LENGTH_SHORT).show();
            dismiss();
        }
    }

    /**
     * Only the two radio buttons are toggled; the yes and no buttons stay as they are.
     */
    private void setDownloadButtonsEnabled(boolean enabled) {
        mediaTypeGroup.findViewById(R.id.audio_button).setEnabled(enabled);
        mediaTypeGroup.findViewById(R.id.video_button).setEnabled(enabled);
    }

    /**
     * For example, input of only spaces trims to empty and falls back to the media name.
     * enqueueDownload calls this again for each queued file.
     */
    private String buildFileName() {
        String fileName = fileNameInput.getText().toString().trim();
        if (fileName.isEmpty()) fileName = info.getName();
        fileName = AppHelper.sanitizeFileName(appContext, fileName);
        return fileName;
    }

    private void startDownload() {
        String fileExtAudio = null;
        String urlAudio = null;
        String fileExtVideo = null;
        String fileNameBase;
        char kind;
        Stream selectedStream;
        String selectedQuality = null;

        // If neither button is checked, the default branch returns with nothing queued.
        switch (mediaTypeGroup.getCheckedRadioButtonId()) {
            case R.id.audio_button: {
                kind = 'a';
                selectedStream = audioAdapter.getStream(audioPosition);
                break;
            }
            case R.id.video_button: {
                kind = 'v';
                selectedStream = videoAdapter.getStream(videoPosition);
                // indexOf maps the adapter's stream back to its position in videoList, the key
                // used in onCreate. It returns -1 for an absent stream, and SparseArray.get(-1)
                // gives null, so only the video URL is queued.
                StreamSelector<AudioStream> selector = videoAdapter
                        .getSecondaryStreams().get(videoList.getStreamsList().indexOf(selectedStream));
                selectedQuality = ((VideoStream) selectedStream).getResolution();
                fileExtVideo = selectedStream.getFormat().getSuffix();
                if (selector != null) {
                    urlAudio = selector.getSelected().getUrl();
                    fileExtAudio = selector.getSelected().getFormat().getSuffix();
                } else {
                    urlAudio = null;
                    fileExtAudio = null;
                }
                break;
            }
            default:
                return;
        }
        fileNameBase = buildFileName();

        // Example: base "clip", resolution "720p", suffix "mp4" give "clip-720p.mp4"; an audio
        // stream has no quality part, for example "clip.m4a".
        String fileName = kind == 'a' ? fileNameBase + "." + selectedStream.getFormat().getSuffix()
                : fileNameBase + "-" + selectedQuality + "." + fileExtVideo;

        String[] urls;
        String[] fileNames;

        //single stream
        if (urlAudio == null) {
            urls = new String[]{selectedStream.getUrl()};
            fileNames = new String[]{fileName};
        } else {
            //Both Audio and Video Download
            urls = new String[]{selectedStream.getUrl(), urlAudio};
            // For example, base "clip" with 1080p webm video and an m4a companion gives
            // "clip-1080p.webm" and "clip.m4a".
            fileNames = new String[]{fileName, fileNameBase+"."+fileExtAudio};


        }

        // Only the first file name is checked. On a match the method returns and nothing is
        // queued.
        if (AppHelper.getDownloadFile(appContext, fileNames[0]).exists()) {
            Toast.makeText(getActivity(), getString(R.string.msg_exists), Toast.LENGTH_LONG).show();
            return;
        }
        enqueueDownload(urls, fileNames, kind);
        Toast.makeText(getActivity(), "Video Downloading Starts", Toast.LENGTH_LONG).show();
        dismiss();

    }

    // Video and audio downloads are queued; a video's audio companion is linked to it by its id.
    private void enqueueDownload(String[] urls, String[] fileNames, char kind){
        // The first enqueue returns a value that is turned into a string. For example, results 12
        // and 13 give the pair id "12-13", which saveDownloadPair stores to link the audio to its
        // video. The true or false argument differs between the two calls.
        if (kind == 'v' || kind == 'a') {
            String video = "" + AppHelper.enqueueDownload(appContext, urls[0], buildFileName(), fileNames[0], true);
            if (urls.length > 1) {
                video += "-";
                String audio = "" + AppHelper.enqueueDownload(appContext, urls[1], buildFileName(), fileNames[1], false);
                String serviceId = video + audio;
                AppHelper.saveDownloadPair(serviceId);
            }
        }
    }

    private void setupAds() {

        // Setting 1 gives a native ad, otherwise setting 2 gives a banner. If neither is set, no
        // ad loads.
        if (AppSettings.getInstance().getShowAd(1)) {
            RelativeLayout nativeContainer = rootView.findViewById(R.id.adContainer);
            showNativeAd(nativeContainer);

        } else if (AppSettings.getInstance().getShowAd(2)) {
            setupAdController();
        }
    }

    /**
     * The loader's callback routes back through showAdEvent, so the ad is drawn into the same
     * adContainer.
     */
    private void setupAdController() {
        adManager = new BannerAdLoader(activity, rootView.findViewById(R.id.adContainer));
        adManager.setCallback((type,data) -> showAdEvent(type,data));
        adManager.loadBanner(250);
        adManager.setWideBanner(true);
    }

    private void showAdEvent(int type,Object data){
        adManager.showAd(type,data,rootView.findViewById(R.id.adContainer));
    }

    private void showNativeAd(RelativeLayout container){
        // The native ad is requested only when both the ratingEnabled and adFree flags are false.
        // The callback then binds it into the given container.
        if (!AdUpdateManager.getInstance().ratingEnabled && !AdUpdateManager.getInstance().adFree) {

            NativeAdLoader.getInstance().setActivity(activity);
            NativeAdLoader.getInstance().setCallback((adType) -> bindAdView(container,adType));
            NativeAdLoader.getInstance().requestAd(true);
        }
    }

    private void bindAdView(RelativeLayout container,int adType){
        NativeAdLoader.getInstance().showInLayout(activity,container,adType);
    }

    /**
     * The native loader's callback is always cleared. The banner's callback is cleared only if
     * setupAdController created a loader.
     */
    private void releaseAds(){
        NativeAdLoader.getInstance().clearCallback();

        if(adManager!=null){
            adManager.clearCallback();
        }

    }
}
