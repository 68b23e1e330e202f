package am.video.alldownloader.report_f;

/**
 * Where a reported error came from.
 */
public enum CrashReportType {
    /** An uncaught exception that ACRA caught. */
    UI_ERROR,
    /** Anything else. */
    SOMETHING_ELSE
}
