package am.video.alldownloader;

import am.video.alldownloader.appsetting.AdUpdateManager;
import am.video.alldownloader.history.HistoryDatabase;

import android.content.Context;

import org.acra.ACRA;

import java.lang.reflect.Field;

/**
 * Robolectric uses this instead of RootApp for every test (it looks for "Test" + the manifest's
 * application class name in the same package).
 *
 * ACRA 4.9.2 keeps the first Application in static fields and ignores later ACRA.init() calls,
 * while Robolectric reuses the sandbox's classes (so those statics) for all tests of the JVM; and
 * ACRA's default uncaught-exception handler ends the process with System.exit(10) after reporting,
 * which kills surefire's forked JVM ("The forked VM terminated without properly saying goodbye").
 * The app's own singletons outlive a test too: each test starts with them as on a new start.
 */
public class TestRootApp extends RootApp {
    @Override
    protected void attachBaseContext(Context base) {
        resetAcraStatics();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        super.attachBaseContext(base);                          // RootApp's own ACRA.init(...)
        Thread.setDefaultUncaughtExceptionHandler(previous);    // keep ACRA from calling System.exit
    }

    @Override
    public void onCreate() {
        AdUpdateManager ads = AdUpdateManager.getInstance();
        ads.consentGranted = ads.ratingEnabled = ads.adFree = false;
        try {
            Field db = HistoryDatabase.class.getDeclaredField("sInstance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    private static void resetAcraStatics() {
        try {
            for (String name : new String[] {"mApplication", "configProxy", "errorReporterSingleton", "mPrefListener"}) {
                Field f = ACRA.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
