/*
 * Drives the JKK activity under Robolectric and checks what it leaves behind: the static
 * JKK.deviceId, the files copied or downloaded into the app's files directory, and the activity
 * that JKK.showHelp starts. Every launch goes through start, which first clears deviceId and sets
 * ANDROID_ID, so each check sees only that launch's result. read loads a file back as text for
 * comparison.
 */
package ru.jalrilix.JKK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JKKTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * deviceId is static and keeps its value from one activity to the next, so it is zeroed before
     * each build. setup() then takes the activity through create, start and resume.
     */
    private JKK start(Intent intent, String androidId) {
        JKK.deviceId = 0;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return Robolectric.buildActivity(JKK.class, intent).setup().get();
    }

    private JKK launch(String androidId) {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), androidId);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()));
    }

    @Test
    public void deviceIdIsThePhonesElseAndroidIdElseNothingIsInstalled() {
        // With a null ANDROID_ID and no phone id, deviceId stays 0, and the empty files directory
        // shows that nothing is installed in that case.
        launch(null);
        assertEquals(0, JKK.deviceId);
        assertEquals(0, app.getFilesDir().list().length);

        launch("1a2b3c");
        // ANDROID_ID is read as hex: "1a2b3c" gives 0x1a2b3c, which is 1715004.
        assertEquals(0x1a2b3cL, JKK.deviceId);

        // Once the phone reports an id, it wins over ANDROID_ID: "ff" gives 255 even though
        // ANDROID_ID is still "1a2b3c".
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("ff");
        launch("1a2b3c");
        assertEquals(0xffL, JKK.deviceId);
    }

    @Test
    public void firstStartInstallsTheResourcesOnce() throws Exception {
        launch("1");
        // names[i] is where raw resource ids[i] must land; the two arrays pair by index.
        String[] names = {"33-306-2777.jkrt", "1-31-4613.jkrt", "1-3-394.jkrt", "1-96-3466.jkrt",
                "1-197-4779.jkrt", "JKKhelp.html"};
        int[] ids = {R.raw.test, R.raw.phil, R.raw.week, R.raw.mini, R.raw.scol, R.raw.help};
        for (int i = 0; i < ids.length; i++)
            assertEquals(new String(app.getResources().openRawResource(ids[i]).readAllBytes()), read(names[i]));
        // The list names every installed file in this order, each followed by a newline, the last
        // one included.
        assertEquals(String.join("\n", names) + "\n", read("res_copied.list"));

        // A changed copy that survives a second launch shows the second start copies nothing over
        // it.
        Files.write(new File(app.getFilesDir(), names[0]).toPath(), "changed".getBytes());
        launch("1");
        assertEquals("changed", read(names[0]));
    }

    @Test
    public void aLinkIsDownloadedInTheBackgroundUnderItsLastSegment() throws Exception {
        CompletableFuture<Void> served = new CompletableFuture<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler blocks until served completes or five seconds pass, so no response arrives
        // before the test releases it.
        server.createContext("/x/", ex -> {
            served.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
            ex.sendResponseHeaders(200, 5);
            ex.getResponseBody().write("cards".getBytes());
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/x/";
        File cards = new File(app.getFilesDir(), "cards.jkrt");
        try {
            // The server answers "cards" on every /x/ path. The later checks therefore show that a
            // link ending in JKKhelp.html and a file: URI overwrite nothing.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "JKKhelp.html")), "1");
            start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.getFilesDir(), "1-3-394.jkrt"))), "1");
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(base + "cards.jkrt")), "1");
            // The server is still held here, so a missing file proves start returned before the
            // download ended.
            assertFalse(cards.exists());
            served.complete(null);
            // Polls at most 100 times at 50 ms, about five seconds in all, until all five bytes
            // are written.
            for (int i = 0; i < 100 && cards.length() < 5; i++)
                Thread.sleep(50);
            assertEquals("cards", read("cards.jkrt"));
            assertNotEquals("cards", read("JKKhelp.html"));
            assertNotEquals("", read("1-3-394.jkrt"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void helpOpensTheLocalPageOrTheDefaultBrowserActivity() {
        JKK jkk = launch("1");
        // With no browser registered, help is a plain VIEW of the installed page as text/html.
        JKK.showHelp();
        Intent help = shadowOf(jkk).getNextStartedActivity();
        Uri page = Uri.fromFile(new File(app.getFilesDir(), "JKKhelp.html"));
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(page, help.getData());
        assertEquals("text/html", help.getType());

        ResolveInfo browser = new ResolveInfo();
        browser.isDefault = true;
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "web";
        browser.activityInfo.name = "web.BrowserActivity";
        // This registers a default handler for exactly this intent plus a launcher entry in the
        // same package. With both in place, help targets that component directly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(page, "text/html"), browser);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("web"), browser);
        jkk = launch("1");
        JKK.showHelp();
        help = shadowOf(jkk).getNextStartedActivity();
        assertEquals(new ComponentName("web", "web.BrowserActivity"), help.getComponent());
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
