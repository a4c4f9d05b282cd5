package top.telvetia.pad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app here. On a phone Android's launcher opens MainActivity; under Robolectric,
 * the Android host of this project, this class plays the launcher's part: it takes the
 * MAIN/LAUNCHER intent from the manifest, starts the activity through it, and prints what the
 * screen holds. Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(cls, launch).setup().get();

        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) root.getChildAt(0);
        System.out.println("app:    " + app.getPackageManager().getApplicationLabel(app.getApplicationInfo()));
        System.out.println("shows:  " + shadowOf(web).getLastLoadedUrl());
        System.out.println("bridge: window.JdzApp = "
                + shadowOf(web).getJavascriptInterface("JdzApp").getClass().getName());
    }
}
