package com.dalmeria.inevent;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: the API server from stubs/apiserver, then the app under Robolectric as a phone starts
 * it (the application class that the manifest names, then its launcher activity), pointed at the server
 * through the inevent.api setting. Each screen that comes up is printed with its title and visible texts.
 * Run it with: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Start extends InEventTestBase {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        System.out.println("API server: " + server.baseUrl() + "; application: " + app.getClass().getName());
        intent.setClassName(app, launcher.activityInfo.name);
        // Follows the screens that each screen starts on its own, as the phone would show them.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            waitForIdle();
            if (!activity.isFinishing()) {
                System.out.println("Screen " + screen.getSimpleName() + ": " + activity.getTitle());
                for (String text : visibleTexts(activity)) {
                    System.out.println("  " + text);
                }
            }
            intent = nextStarted();
        }
    }

    /** Gives the screen's first requests time to come back. */
    private static void waitForIdle() throws Exception {
        final long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
    }
}
