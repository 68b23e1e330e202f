package am.video.alldownloader.appsetting;

import am.video.alldownloader.AppHelper;
import am.video.alldownloader.R;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells of a new version. Its button opens this app's store page when "SAME_PACKAGE" is true, or
 * else the link in "UPDATE_TEXT".
 */
public class UpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        findViewById(R.id.update_button).setOnClickListener(this::onUpdateClick);
    }

    private void onUpdateClick(View view) {
        if (getIntent().getBooleanExtra("SAME_PACKAGE", false)) {
            AppHelper.openPlayStore(this, getPackageName());
        } else {
            AppHelper.openLink(this, getIntent().getStringExtra("UPDATE_TEXT"));
        }
    }
}
