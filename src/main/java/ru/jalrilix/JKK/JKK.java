/*
 * Sets up the Cocos2d-x game activity: it loads the native "game" library, works out a numeric
 * device identifier, and copies bundled raw resources into app-private storage, each only once
 * across launches. Already-copied names are read from a list file before copying, and the new ones
 * are appended afterwards. onCreate also prepares a browser intent for the local help page, which
 * the static showHelp later fires through the saved activity reference. An http or https link
 * ending in .jkrt that starts the activity is downloaded on a background thread into a private
 * file of the same name.
 */
package ru.jalrilix.JKK;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class JKK extends Cocos2dxActivity {

    static {
        // Runs once when the class loads, before any instance exists.
        System.loadLibrary("game");
    }

    /**
     * Stays 0 when the identifier lookup fails or the identifier cannot be parsed.
     */
    static long deviceId = 0;
    /**
     * The first list holds names recorded in earlier launches; the second collects names copied in
     * this launch so that only they get appended to the list file.
     */
    private ArrayList<String> resourcesCopied = new ArrayList<>(),
            resourcesJustCopied = new ArrayList<>();

    /**
     * The name is recorded before copying, so a failed copy still leaves it in
     * resourcesJustCopied. The IOException then reaches onCreate's outer catch, which skips the
     * remaining copies and the list update.
     */
    protected void copyRes(String outFile, int inId, int mode) throws IOException {
        if (!resourcesCopied.contains(outFile)) {
            resourcesJustCopied.add(outFile);
            Resources r = getResources();
            byte[] buf = new byte[100 * 1024];
            try (InputStream in = r.openRawResource(inId);
                 FileOutputStream fileOut = openFileOutput(outFile, mode);
                 OutputStream out = new BufferedOutputStream(fileOut)) {
                // read returns -1 at end of stream, and each chunk of up to 100 KB is written as
                // read.
                for (; ; ) {
                    int nread = in.read(buf);
                    if (nread < 0)
                        break;
                    out.write(buf, 0, nread);
                }
                out.flush();
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Kept in a static field so that the static showHelp can start an activity.
        me = this;

        try {
            // The generic text/html VIEW intent is the fallback when no default browser activity
            // matches below.
            File helpFile = new File(getFilesDir().getPath() + "/JKKhelp.html");
            Uri uri = Uri.fromFile(helpFile);
            browserIntent = new Intent(Intent.ACTION_VIEW);
            PackageManager packageManager = getPackageManager();
            browserIntent.setDataAndType(uri, "text/html");
            List<ResolveInfo> list = packageManager.queryIntentActivities(browserIntent, 0);
            // Prefer the default browser activity for opening the local help file
            for (ResolveInfo info : list ) {
                // The first default match wins, and break stops the search there.
                if (info.isDefault && info.activityInfo.name.contains("BrowserActivity")) {
                    browserIntent = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName);
                    ComponentName comp = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setComponent(comp);
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String tmDevice = null;
            if (tm != null)
                tmDevice = tm.getDeviceId();
            if (tmDevice == null)
                tmDevice = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (tmDevice != null) {
                // The string is read as hexadecimal, so "1f" gives 31, and longValue keeps only
                // the low 64 bits of longer values. A non-hex string throws and skips everything
                // after it.
                BigInteger bi = new BigInteger(tmDevice, 16);
                deviceId = bi.longValue();
            }
            else {
                // Throwing here also skips all the resource copying below.
                throw new Exception("can't get neither DeviceID nor ANDROID_ID!");
            }

                // The list file holds one copied file name per line.
                String listFileName = getFilesDir().getPath() + "/res_copied.list";
                File listFile = new File( listFileName );
                if (listFile.exists()) {
                    BufferedReader br = new BufferedReader( new FileReader(listFileName) );
                    for (;;) {
                        String s = br.readLine();
                        if (s == null)
                            break;
                        resourcesCopied.add( s );
                    }
                    br.close();
                }

                // Each call writes the file only if its name is missing from the list, so normally
                // on first launch only.
                copyRes( "33-306-2777.jkrt", R.raw.test, Context.MODE_PRIVATE );
                copyRes( "1-31-4613.jkrt", R.raw.phil, Context.MODE_PRIVATE );
                copyRes( "1-3-394.jkrt", R.raw.week, Context.MODE_PRIVATE );
                copyRes( "1-96-3466.jkrt", R.raw.mini, Context.MODE_PRIVATE );
                copyRes( "1-197-4779.jkrt", R.raw.scol, Context.MODE_PRIVATE );

                // World-readable so that an external browser can open the file through its file
                // URI.
                copyRes( "JKKhelp.html", R.raw.help, Context.MODE_WORLD_READABLE );

                if (resourcesJustCopied.size() > 0) {
                    // Append mode keeps earlier names, and only this launch's new names are added.
                    BufferedWriter bw = new BufferedWriter(new FileWriter(listFileName, true));
                    for (int n = 0; n < resourcesJustCopied.size(); ++n) {
                        bw.write(resourcesJustCopied.get(n) + "\n");
                    }
                    bw.flush();
                    bw.close();
                }
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                    String path = uri.getEncodedPath();
                    // The last path segment becomes the local name, so "/a/b/x.jkrt" is saved as
                    // "x.jkrt", replacing any file with that name.
                    String fileName = path.substring(path.lastIndexOf("/")+1);
                    // onCreate does not wait for this thread, so the file may appear after startup
                    // has finished.
                    if (fileName.endsWith(".jkrt")) new Thread(() -> {
                        try {
                            URL url = new URL(uri.toString());
                            URLConnection ucon = url.openConnection();
                            try (InputStream is = ucon.getInputStream();
                                 FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                                byte buffer[] = new byte[1024];
                                int dataSize;
                                // The loop stops on the first read that returns 0 or less.
                                while ((dataSize = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, dataSize);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unused")
    public static void showHelp() {
        try {
            // Depends on onCreate having set me and browserIntent. Any exception is only printed.
            me.startActivity(browserIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Activity me = null;
    private static Intent browserIntent = null;
}
