package am.video.alldownloader.appsetting;

import am.video.alldownloader.R;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the link to the privacy policy (R.string.privacy_policy_link), which opens in the browser
 * when tapped.
 */
public class Policy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        setTitle(R.string.policy_title);
    }
}
