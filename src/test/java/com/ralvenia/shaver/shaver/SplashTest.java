/*
 * Drives Splash under Robolectric: offline and online launches, the config fetch and its failure
 * or bad JSON, the market-block dialog with its buttons, and the Exit extra. launch() serves a
 * folder with ConfigServer on a free local port and points the static Splash.configUrl at it
 * before building the activity, so each fetch reaches that server. Splash.jObj and Splash.isOnline
 * are statics that outlive an activity, so @Before resets them; @After cancels the splash timer
 * and stops the server so no pending launch or bound port carries over. Wait.until pumps the main
 * looper while the timer and HTTP work run on other threads.
 */
package com.ralvenia.shaver.shaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import config.ConfigServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to set the music volume before a launch and read it after.
     */
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private HttpServer server;
    private Splash splash;

    @Before
    public void resetConfig() {
        Splash.jObj = null;
        Splash.isOnline = false;
    }

    @After
    public void stop() {
        if (splash != null) {
            splash.timer.cancel();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launchOffline_raisesLowVolumeAndOpensMainActivityAfter2500ms() throws Exception {
        // A null active network makes this launch take the offline path.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // The intent comes from the package manager, so the test also proves the launcher activity
        // is Splash: asSubclass throws for any other class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        long start = System.currentTimeMillis();
        splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Splash.class), launch).setup().get();

        // Offline, a music volume of 3 is expected to read 8 after setup; the online test expects
        // 6 to stay 6.
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // At least 2500 ms pass before MainActivity is started offline; the online test requires
        // 3000 ms.
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchOnline_fetchesConfigAndOpensMainActivityAfter3000ms() throws Exception {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        long start = System.currentTimeMillis();
        // Serves the stubs/config folder, resolved against the working directory.
        launch(new File("stubs/config"), "/newAppsData/Shaver_Json.json");

        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        Wait.until(() -> Splash.jObj != null);
        assertTrue(Splash.isOnline);
        // The served config has market_block false, so the launch is not blocked.
        assertFalse(Splash.jObj.getBoolean("market_block"));
        Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= 3000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedFetch_setsOfflineAndKeepsLastConfig() throws Exception {
        JSONObject last = new JSONObject("{\"ad_link\": \"http://127.0.0.1/last.html\"}");
        Splash.jObj = last;
        Splash.isOnline = true;
        // A missing file makes ConfigServer answer 404; the fetch then clears isOnline and leaves
        // jObj as the same object set above.
        launch(folder.getRoot(), "/missing.json");

        Wait.until(() -> !Splash.isOnline);
        assertSame(last, Splash.jObj);
    }

    @Test
    public void invalidJson_isOnlyLogged() throws Exception {
        launchWithConfig("not json");

        // The response arrived, so isOnline turns true, yet no config is stored and the activity
        // keeps running.
        Wait.until(() -> Splash.isOnline);
        assertNull(Splash.jObj);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void marketBlock_cancelsTimerAndDownloadOpensMarket() throws Exception {
        long start = System.currentTimeMillis();
        AlertDialog dialog = blockedSplash("{\"market_block\": true, \"newPackge\": \"com.example.newapp\"}");

        assertEquals(context.getString(R.string.market_block_dialog), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Not cancelable, so back or an outside touch cannot dismiss the block.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(splash::isFinishing);
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.newapp", market.getDataString());
        // Sleeps until 3300 ms after start, past the 3000 ms online delay; no MainActivity start
        // by then shows the timer was cancelled.
        Thread.sleep(Math.max(0, start + 3300 - System.currentTimeMillis()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void marketBlock_downloadFallsBackToWebStoreWithoutMarketApp() throws Exception {
        // A browser is registered for the web-store URL only, and checkActivities(true) makes
        // starting an intent nobody resolves throw, so the market intent fails and the fallback is
        // taken.
        Intent webStore = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.newapp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(webStore, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AlertDialog dialog = blockedSplash("{\"market_block\": true, \"newPackge\": \"com.example.newapp\"}");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(splash::isFinishing);
        assertEquals(webStore.getDataString(), shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void marketBlock_downloadWithoutNewPackageStartsNothing() throws Exception {
        // Without a package the download button only closes the dialog: nothing is started and the
        // activity stays.
        AlertDialog dialog = blockedSplash("{\"market_block\": true}");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !dialog.isShowing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void marketBlock_cancelFinishes() throws Exception {
        AlertDialog dialog = blockedSplash("{\"market_block\": true, \"newPackge\": \"com.example.newapp\"}");

        // Cancel finishes without starting anything.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Wait.until(splash::isFinishing);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void exitExtra_finishesTheTaskWithoutLayout() {
        splash = Robolectric.buildActivity(Splash.class, new Intent(context, Splash.class).putExtra("Exit", true)).setup().get();

        assertTrue(splash.isFinishing());
        // An empty content view shows the Exit launch finished before any layout was set.
        assertEquals(0, ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount());
    }

    private AlertDialog blockedSplash(String json) throws Exception {
        launchWithConfig(json);
        // The dialog appears only after the fetch, so the wait covers the HTTP round trip.
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void launchWithConfig(String json) throws Exception {
        // The file lives in the rule's temporary folder and is removed with it.
        Files.writeString(folder.newFile("config.json").toPath(), json);
        launch(folder.getRoot(), "/config.json");
    }

    private void launch(File served, String path) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address.
        server = ConfigServer.start(served, 0);
        Splash.configUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // The URL is set before building, so the activity built here fetches from the local
        // server.
        splash = Robolectric.buildActivity(Splash.class).setup().get();
    }
}
