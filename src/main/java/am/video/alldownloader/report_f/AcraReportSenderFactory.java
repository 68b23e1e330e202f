package am.video.alldownloader.report_f;

import am.video.alldownloader.R;

import android.content.Context;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Makes ACRA's sender: it hands each crash report to ErrorActivity, which shows it and lets the
 * user send it. ACRA builds this factory by its class, so it keeps the public no-argument
 * constructor.
 */
public class AcraReportSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new ErrorActivitySender();
    }

    /** Opens ErrorActivity with the report's stack trace. */
    private static class ErrorActivitySender implements ReportSender {
        @Override
        public void send(Context context, CrashReportData report) {
            ErrorActivity.reportError(context, report.getProperty(ReportField.STACK_TRACE),
                    ErrorActivity.ErrorOptions.create(CrashReportType.UI_ERROR, "none",
                            "App crash, UI failure", R.string.app_ui_crash));
        }
    }
}
