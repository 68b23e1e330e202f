package am.video.alldownloader.report_f;

import am.video.alldownloader.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;

/**
 * Shows an error report (message, stack trace, where it happened, app and OS version) and lets
 * the user send it through the share sheet.
 */
public class ErrorActivity extends AppCompatActivity {
    public static final String EXTRA_REPORT = "error_report";
    public static final String EXTRA_OPTIONS = "error_options";

    private String reportText;

    /**
     * Opens the error screen for a throwable.
     *
     * @param context        the caller; a context that is no Activity starts the screen in a new
     *                       task.
     * @param e              the error; its stack trace is the report.
     * @param returnActivity the screen the caller came from, or null; the error screen does not
     *                       use it.
     * @param rootView       the caller's root view, or null; the error screen does not use it.
     * @param options        what happened and where.
     */
    public static void reportError(Context context, Throwable e, Class returnActivity, View rootView,
                                   ErrorOptions options) {
        reportError(context, Log.getStackTraceString(e), options);
    }

    /**
     * Opens the error screen for a report that has only text, such as a crash report of ACRA.
     *
     * @param context the caller; a context that is no Activity starts the screen in a new task.
     * @param report  the stack trace text.
     * @param options what happened and where.
     */
    public static void reportError(Context context, String report, ErrorOptions options) {
        Intent intent = new Intent(context, ErrorActivity.class)
                .putExtra(EXTRA_REPORT, report)
                .putExtra(EXTRA_OPTIONS, options);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        ErrorOptions options = (ErrorOptions) getIntent().getSerializableExtra(EXTRA_OPTIONS);
        reportText = "Type: " + options.type
                + "\nService: " + options.service
                + "\nRequest: " + options.request
                + "\nApp version: " + getAppVersion()
                + "\nOS version: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\n\n" + getIntent().getStringExtra(EXTRA_REPORT);

        ((TextView) findViewById(R.id.error_message)).setText(options.messageRes);
        ((TextView) findViewById(R.id.error_report)).setText(reportText);
        findViewById(R.id.error_send).setOnClickListener(v -> sendReport());
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "unknown";
        }
    }

    // Hands the report to the app the user picks in the share sheet.
    private void sendReport() {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.error_report_subject))
                .putExtra(Intent.EXTRA_TEXT, reportText);
        startActivity(Intent.createChooser(send, getString(R.string.error_report_send)));
    }

    /**
     * What happened and where: the report's type, the service and request it came from, and the
     * message the error screen shows.
     */
    public static class ErrorOptions implements Serializable {
        public final CrashReportType type;
        public final String service;
        public final String request;
        public final int messageRes;

        private ErrorOptions(CrashReportType type, String service, String request, int messageRes) {
            this.type = type;
            this.service = service;
            this.request = request;
            this.messageRes = messageRes;
        }

        public static ErrorOptions create(CrashReportType type, String service, String request,
                                          int messageRes) {
            return new ErrorOptions(type, service, request, messageRes);
        }
    }
}
