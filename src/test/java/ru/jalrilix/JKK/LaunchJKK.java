/*
 * Runs one JKK start under Robolectric and prints what it produced instead of asserting: the
 * device id in hex, each file in the files directory with its size, and the activity showHelp
 * started. The system properties jkk.androidId and jkk.url choose the input, and either may be
 * absent.
 */
package ru.jalrilix.JKK;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: the phone's part, then what JKK left behind. Not a test of its own. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJKK {
    @Test
    public void launch() throws Exception {
        String androidId = System.getProperty("jkk.androidId");
        if (androidId != null)
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, androidId);
        String url = System.getProperty("jkk.url");
        // Without jkk.url this is a plain launcher start; with it, a VIEW of that link.
        Intent intent = url == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        JKK jkk = Robolectric.buildActivity(JKK.class, intent).setup().get();
        // This is a fixed two-second wait for the background download, not a poll, so a slower
        // download may be listed short or missing.
        if (url != null)
            Thread.sleep(2000);
        JKK.showHelp();

        System.out.println("deviceId: " + Long.toHexString(JKK.deviceId));
        for (File f : jkk.getFilesDir().listFiles())
            System.out.println("file: " + f.getName() + " " + f.length() + " bytes");
        // This is null when showHelp started nothing, which prints as none.
        Intent help = shadowOf(jkk).getNextStartedActivity();
        System.out.println("help: " + (help == null ? "none" : help.getAction() + " " + help.getData()
                + " " + help.getType() + " " + help.getComponent()));
    }
}
