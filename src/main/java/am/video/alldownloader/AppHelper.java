/*
 * Static helpers that start app screens and outside apps through intents, choose and create the
 * download folder, queue downloads with DownloadManager, pick an ad wall by rotation and clean
 * file names. Several helpers share RootApp preferences. "directoryDefaults" holds the folder that
 * getDownloadDirectory creates on first use; getDownloadFile, listDownloadedFiles and
 * enqueueDownload build on it. "appwall_count" drives the rotation in showAppWall, which hands its
 * choice to showAdByType, and "download_pair" keeps the last pair. enqueueDownload may call
 * showDownloadNotification, which posts a short-lived notification under a fixed id.
 */
package am.video.alldownloader;

import am.video.alldownloader.activity.DetailActivity;
import am.video.alldownloader.activity.DownloadActivity;
import am.video.alldownloader.activity.FacebookWebActivity;
import am.video.alldownloader.activity.PlayVideoActivity;
import am.video.alldownloader.activity.SearchActivity;
import am.video.alldownloader.appsetting.AppSettings;
import am.video.alldownloader.appsetting.Policy;
import am.video.alldownloader.appsetting.UpdateActivity;
import am.video.alldownloader.extractor.info.VideoInfo;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.mintegral.msdk.out.MtgWallHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

public class AppHelper {

    /**
     * Builds a plain-text share whose body ends with the Play Store details link for packageName,
     * offered through a chooser titled "Share via".
     */
    public static void shareApp(Context context, String title, String packageName) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, "Follw this link and download this app"
                + "\nhttps://play.google.com/store/apps/details?id=" + packageName);
        context.startActivity(Intent.createChooser(share, "Share via"));
    }

    /**
     * Same send pattern as shareApp but with caller-supplied text; the chooser title comes from a
     * string resource.
     */
    public static void shareText(Context context, String via, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, via);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_dialog_title)));
    }

    /**
     * SearchActivity receives the text under the "query_text" extra.
     */
    public static void startSearch(Context context, String text) {
        Intent search = new Intent(context, SearchActivity.class);
        search.putExtra("query_text", text);
        context.startActivity(search);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this start from an application or service context, not only from
     * an Activity.
     */
    public static void openPolicy(Context context) {
        Intent policy = new Intent(context, Policy.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(policy);
    }

    /**
     * Any app that handles ACTION_VIEW for the URI may answer; with no handler, startActivity
     * throws ActivityNotFoundException.
     */
    public static void openUrlInBrowser(Context context, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(browserIntent);
    }

    /**
     * PlayVideoActivity reads the three values under "video_title", "video_url" and "stream_url";
     * a null argument is passed on as a null extra.
     */
    public static void playVideo(Context context, String title, String videoUrl, String streamUrl) {
        Intent video = new Intent(context, PlayVideoActivity.class);
        video.putExtra("video_title", title);
        video.putExtra("video_url", videoUrl);
        video.putExtra("stream_url", streamUrl);
        context.startActivity(video);
    }

    public static void openFacebookWeb(Context context) {
        context.startActivity(new Intent(context, FacebookWebActivity.class));
    }

    public static void openDownloads(Context context) {
        context.startActivity(new Intent(context, DownloadActivity.class));
    }

    /**
     * The VideoInfo object travels in the intent under the "key_details" extra.
     */
    public static void openDetails(Context context, VideoInfo item) {
        Intent details = new Intent(context, DetailActivity.class);
        details.putExtra("key_details", item);
        context.startActivity(details);
    }

    /**
     * Opens UpdateActivity in a new task with the url under "UPDATE_TEXT" and the flag under
     * "SAME_PACKAGE"; "LAYOUT_UPDATE" is set to true on every call.
     */
    public static void showUpdate(Context context, String url, Boolean samePackage) {
        Intent update = new Intent(context, UpdateActivity.class);
        update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        update.putExtra("UPDATE_TEXT", url);
        update.putExtra("SAME_PACKAGE", samePackage);
        update.putExtra("LAYOUT_UPDATE", true);
        context.startActivity(update);
    }

    public static Uri buildMarketUri(String packageName) {
        return Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName).build();
    }

    /**
     * Web form of the address from buildMarketUri, used as the fallback in openPlayStore.
     */
    public static Uri buildPlayStoreUri(String packageName) {
        return Uri.parse("https://play.google.com/store/apps/details").buildUpon().appendQueryParameter("id", packageName).build();
    }

    public static void openPlayStore(Context context, String packageName) {
        // The market: scheme is tried first so that an installed store app handles the link.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, buildMarketUri(packageName)));
        } catch (ActivityNotFoundException e) { // No market app available, open Play Store in the browser instead
            context.startActivity(new Intent(Intent.ACTION_VIEW, buildPlayStoreUri(packageName)));
        }
    }

    /**
     * Unlike openUrlInBrowser, this adds no NEW_TASK flag, so pass an Activity context.
     */
    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(intent);
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the saved folder, or on first call builds external storage plus "All Video" and
     * saves it. mkdir creates only the last path level and its result is not checked, so the
     * returned path may not exist when its parent is missing.
     */
    public static String getDownloadDirectory(Context context) {
        String path;

        if (RootApp.getInstance().getPreferences().contains("directoryDefaults")) {
            path = RootApp.getInstance().getPreferences().getString("directoryDefaults", "");
            File folderStore = new File(path);
            if (!folderStore.exists())
                folderStore.mkdir();

        } else {
            path = Environment.getExternalStorageDirectory()
                    + File.separator + "All Video";

            File folderStore = new File(path);
            if (!folderStore.exists())
                folderStore.mkdir();
            // Persisting the path makes every later call take the first branch and reuse this
            // folder.
            RootApp.getInstance().getPreferences().edit().putString("directoryDefaults", path).apply();
        }
        return path;
    }

    /**
     * File.listFiles returns null when the folder is missing or cannot be read, so callers must
     * check for null before iterating.
     */
    public static File[] listDownloadedFiles(Context context) {
        File store = new File(getDownloadDirectory(context));
        return store.listFiles();
    }

    /**
     * The name is appended as is to the download folder, which getDownloadDirectory creates on the
     * way.
     */
    public static File getDownloadFile(Context context, String name) {
        String path = getDownloadDirectory(context) + File.separator + name;
        return new File(path);
    }

    /**
     * Returns the DownloadManager id, or 0 when the service is unavailable; withProgress must not
     * be null because it is unboxed.
     */
    public static Long enqueueDownload(Context context, String url, String title, String name, Boolean withProgress) {

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setTitle(title);
        // With progress, the download is listed in the system Downloads UI, its notification stays
        // until completion, and an extra app notification appears briefly.
        if (withProgress) {
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            showDownloadNotification(context, title, "Downloading starts");
        } else {
            request.setVisibleInDownloadsUi(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        // The destination comes from getDownloadFile, so the file lands in the folder that
        // getDownloadDirectory picks and creates.
        request.setDestinationUri(Uri.fromFile(getDownloadFile(context, name)));

        // Lets the media scanner index the finished file so that it shows up in media apps.
        request.allowScanningByMediaScanner();

        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        return manager != null ? manager.enqueue(request) : 0;
    }

    /**
     * createNewFile leaves an existing file untouched; an IOException is only printed.
     */
    public static void createCacheFile(String name) {

        // create an empty file with the given name in the cache directory
        Context con = RootApp.getInstance().getApplicationContext();

        File file = new File(con.getCacheDir().getAbsolutePath() + "/" + name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored DEVELOPMENT_SETTINGS_ENABLED secure value on API 16 and above, with 0
     * when it is absent; below API 16 it returns 0.
     */
    public static int isDevelopmentSettingsEnabled() {
        Context c = RootApp.getInstance().getApplicationContext();
        if (Build.VERSION.SDK_INT == 16) {
            return Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        } else if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Secure.getInt(c.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0);
        } else {
            return 0;
        }
    }

    /**
     * Returns the installer package name, or "" when none is recorded or when the lookup throws.
     */
    public static String getInstallerPackage() {
        Context c = RootApp.getInstance().getApplicationContext();
        try {
            final String installer = c.getPackageManager().getInstallerPackageName(c.getPackageName());
            if (installer != null && installer.length() > 0) {
                return installer;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts under the fixed id 101 on "my_channel_id", so each call replaces the previous
     * notification.
     */
    public static void showDownloadNotification(Context context, String title, String text) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // @formatter:off
            NotificationCompat.Builder notif = new NotificationCompat.Builder(context, "my_channel_id");
            notif.setSmallIcon(R.drawable.ic_download_white)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId("my_channel_id")
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // From Android O a notification needs a registered channel; calling this on every post
            // registers the same id again without creating a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("my_channel_id", "channel-name", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            } else {
                // Before O there is no channel to carry the sound, so it is set on the
                // notification itself.
                notif.setDefaults(NotificationCompat.DEFAULT_SOUND);
            }
            notificationManager.notify(101, notif.build());
            // A Handler made this way binds to the calling thread's Looper, so this must run on a
            // thread that has one, such as the main thread. After 2.5 s id 101 is cancelled, which
            // also removes a newer notification posted in that window.
            new Handler().postDelayed(() -> cancelNotification(notificationManager), 2500);
        }
    }

    /**
     * Removes whatever notification currently holds id 101.
     */
    private static void cancelNotification(NotificationManager notificationManager) {
        notificationManager.cancel(101);
    }

    /**
     * Increments the persisted counter before choosing, then uses the counter mod 3 to set which
     * source is tried first.
     */
    public static void showAppWall(Activity activity) {
        int type = 3;
        // Example: a stored 4 gives counter 5, and 5 % 3 = 2, so getShow(3) is checked first and
        // yields type 4.
        long appwallCounter = RootApp.getInstance().getPreferences().getLong("appwall_count", 0) + 1;

        RootApp.getInstance().getPreferences()
                .edit()
                .putLong("appwall_count", appwallCounter)
                .apply();

        // The cast applies to the counter before %, so the default case runs only if the cast
        // makes the value negative.
        switch ((int) appwallCounter % 3) {
            case 0:
                // getYeahmobiType(3) is tried first here and getMintegralType(3) first in case 1;
                // when neither holds but getShow(1) does, type keeps its initial 3.
                if (AppSettings.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppSettings.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppSettings.getInstance().getShow(1)) {
                    //do nothing
                } else if (AppSettings.getInstance().getShow(3)) {
                    type = 4;
                } else {
                    type = 0;
                }
                break;
            case 1:
                if (AppSettings.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppSettings.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppSettings.getInstance().getShow(1)) {
                    //do nothing
                } else if (AppSettings.getInstance().getShow(3)) {
                    type = 4;
                } else {
                    type = 0;
                }
                break;
            case 2:
                // In this case getShow(3) leads, so self-promotion is tried first on one call in
                // three.
                if (AppSettings.getInstance().getShow(3)) {
                    type = 4;
                } else if (AppSettings.getInstance().getYeahmobiType(3)) {
                    type = 1;
                } else if (AppSettings.getInstance().getMintegralType(3)) {
                    type = 2;
                } else if (AppSettings.getInstance().getShow(1)) {
                    //do nothing
                } else {
                    type = 0;
                }
                break;
            default:
                type = 0;
                break;
        }
        // Only types 2 and 4 lead to an action in showAdByType; 0, 1 and 3 return without showing
        // anything.
        showAdByType(activity, type);
    }

    public static void showAdByType(Activity activity, int adType) {
        switch (adType) {
            case 2:
                // Type 2 builds the MtgWallHandler wall from the fixed id string and starts it in
                // the given activity.
                Map<String, Object> wallProperties = MtgWallHandler.getWallProperties("135483");
                MtgWallHandler wallHandler = new MtgWallHandler(wallProperties, activity);
                wallHandler.startWall();
                break;
            case 4:
                // Picks a uniformly random package from getSelfPromotion(); Random.nextInt throws
                // if that array is empty.
                int random = new Random().nextInt(AppSettings.getInstance().getSelfPromotion().length);
                openPlayStore(activity, AppSettings.getInstance().getSelfPromotion()[random]);
                break;
            default:
                break;
        }
    }

    /**
     * The charset preference is either one of two preset names, which map to built-in regexes, or
     * any other text, which is used directly as a regex. An invalid regex throws
     * PatternSyntaxException at compile.
     */
    public static String sanitizeFileName(Context context, String fileName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final String charsetLettersAndDigits = context.getString(R.string.charset_letters_and_digits_value);
        final String charsetMostSpecial = context.getString(R.string.charset_most_special_value);
        final String defaultCharset = context.getString(R.string.default_file_charset_value);

        // The replacement goes to replaceAll, so '$' and '\' in it keep their group-reference
        // meaning.
        final String replacement = preferences.getString(context.getString(R.string.settings_file_replacement_character_key), "_");

        String resultPattern = preferences.getString(context.getString(R.string.settings_file_charset_key), null);
        // A missing or empty preference falls back to the default charset resource, which then
        // goes through the same preset mapping.
        if (resultPattern == null || resultPattern.isEmpty()) {
            resultPattern = defaultCharset;
        }

        if (resultPattern.equals(charsetLettersAndDigits)) {
            // Each run of non-word characters, dots included, collapses to one replacement: with
            // "_", "my video!.mp4" becomes "my_video_mp4".
            resultPattern = "[^\\w\\d]+";
        } else if (resultPattern.equals(charsetMostSpecial)) {
            // Only reserved filename characters and line breaks are replaced: with "_",
            // "my:video?.mp4" becomes "my_video_.mp4".
            resultPattern = "[\\n\\r|?*<\":\\\\>/']+";
        }

        return replaceMatches(fileName,
                Pattern.compile(resultPattern),
                replacement);
    }

    /**
     * replaceAll recompiles the pattern text, so only the pattern string of charset is used and
     * any flags on it are dropped.
     */
    private static String replaceMatches(String fileName, Pattern charset, String replacement) {
        return fileName.replaceAll(charset.pattern(), replacement);
    }

    /**
     * Keeps the "<video id>-<audio id>" pair of the last video queued with its audio companion
     * under "download_pair"; a later pair replaces it.
     */
    public static void saveDownloadPair(String pair) {
        RootApp.getInstance().getPreferences().edit().putString("download_pair", pair).apply();
    }

    /**
     * Shows a toast only when the finished download's id equals downloadId; a missing extra yields
     * -1.
     */
    private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == AppHelper.downloadId)
                AppHelper.showToast(context, "Thumbnail downloaded successfully");
        }
    };
    /**
     * The id that downloadReceiver compares against; it is 0 until assigned.
     */
    public static long downloadId;

}
