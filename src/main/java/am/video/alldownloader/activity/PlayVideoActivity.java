/*
 * Builds its whole screen in code: one VideoView with a controller becomes the content view and
 * starts on the address passed in the intent as soon as the activity is created.
 */
package am.video.alldownloader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays "stream_url" (a stream address or a file path) with media controls, titled "video_title".
 */
public class PlayVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("video_title"));
        VideoView videoView = new VideoView(this);
        videoView.setMediaController(new MediaController(this));
        setContentView(videoView);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("stream_url")));
        // VideoView accepts start before the video is prepared and begins playback once it is
        // ready.
        videoView.start();
    }
}
