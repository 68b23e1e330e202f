package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android device (there is none here): starts the app as a launcher would, under
 * Robolectric, RootApp first, then the activity of the manifest's MAIN/LAUNCHER intent, with the
 * stand-in sites of VideoSites answering its network calls, and prints what the home screen shows.
 * Not a test (surefire's default run leaves it out); start it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        VideoSites.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        StringBuilder out = new StringBuilder("\n== " + app.getString(app.getApplicationInfo().labelRes)
                + ": " + launcher.getSimpleName() + "\n");
        EditText input = home.findViewById(am.video.alldownloader.R.id.et_input);
        out.append("Toolbar field: [").append(input.getHint()).append("]\n");
        GridView grid = home.findViewById(am.video.alldownloader.R.id.gv_suggestion);
        out.append("Home grid:");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            out.append("  [").append(((TextView) cell.findViewById(am.video.alldownloader.R.id.tv_name_web_suggestions)).getText()).append("]");
        }
        Menu drawer = ((NavigationView) home.findViewById(am.video.alldownloader.R.id.nav_view)).getMenu();
        out.append("\nDrawer:");
        for (int i = 0; i < drawer.size(); i++) out.append("  ").append(drawer.getItem(i).getTitle());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            out.append("\nDialog on top: ").append(message != null ? message.getText() : "");
        }
        System.out.println(out.append("\n"));
    }
}
