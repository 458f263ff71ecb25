/*
 * Drives MainActivity under Robolectric through its shaver, scissors and sound-change buttons, its
 * two ways out to Splash, and what it shows when the banner ad fails. Each test calls start() to
 * build a fresh activity, and each one is recorded so the @After hook can stop every animation
 * thread, even when a test builds two. Sound is checked through the SoundPool shadow: a click only
 * asks for a sample, and the play appears once the test reports the load with
 * notifyResourceLoaded. Splash.jObj is a static shared with Splash, so it is cleared before each
 * test, and Wait.until pumps the main looper while other threads post back.
 */
package com.ralvenia.shaver.shaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Page expected in the WebView when the ad fails while online and the config gives no ad_link;
     * checked both with no config and with a config lacking that key.
     */
    private static final String FIXED_AD_PAGE = "http://apps.example/abc123.html";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every activity built by start() in this test, so the cleanup reaches each animation thread
     * and not only the last one.
     */
    private final List<MainActivity> started = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void resetConfig() {
        // Null means no fetched config, which is what the fixed-page and offline tests rely on.
        Splash.jObj = null;
    }

    @After
    public void endAnimationThreads() throws InterruptedException {
        // Interrupt, then wait up to one second per thread, so no animation thread keeps running
        // into later tests.
        for (MainActivity main : started) {
            main.shaverThread.interrupt();
            main.shaverThread.join(1000);
        }
    }

    /** Records the streams that pause() is given; Robolectric's play() answers stream 1. */
    @Implements(SoundPool.class)
    public static class PauseRecordingSoundPool extends ShadowSoundPool {
        /**
         * Streams in call order; the test compares the whole list, so the count of pauses matters
         * as well as their values.
         */
        final List<Integer> pausedStreams = new ArrayList<>();

        @Implementation
        protected void pause(int streamID) {
            // Records the stream instead of handing it to the default shadow.
            pausedStreams.add(streamID);
        }
    }

    @Test
    @Config(shadows = PauseRecordingSoundPool.class)
    public void shaverTap_playsLoopedSoundAndAnimates_secondTapStops() throws Exception {
        start();
        ImageView shaver = activity.findViewById(R.id.shaverImgV);
        PauseRecordingSoundPool sounds = (PauseRecordingSoundPool) shadowOf(activity.sp);

        shaver.performClick();
        // The tap has only requested the sample, so nothing is played until the load is reported
        // on the next line.
        assertFalse(sounds.wasResourcePlayed(R.raw.shaver_sound_1));
        sounds.notifyResourceLoaded(R.raw.shaver_sound_1, true);
        ShadowSoundPool.Playback playback = sounds.getResourcePlaybacks(R.raw.shaver_sound_1).get(0);
        // Shaver sample plays at half volume on both sides and loops 99999 times, unlike the
        // scissors sample.
        assertEquals(0.5f, playback.leftVolume, 0f);
        assertEquals(0.5f, playback.rightVolume, 0f);
        assertEquals(99999, playback.loop);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
        Set<Integer> frames = new HashSet<>();
        // Collects the shown drawable on each looper pass until both running frames have been
        // seen, which proves the thread alternates them rather than showing one.
        Wait.until(() -> {
            frames.add(shownImage(shaver));
            return frames.containsAll(Set.of(R.drawable.shaver2_1, R.drawable.shaver2_2));
        });

        // A tap while running is a stop: vibration ends and the image returns to shaver1.
        shaver.performClick();
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        Wait.until(() -> shownImage(shaver) == R.drawable.shaver1);

        // The second run loads sample 2 and plays it as stream 1: that stream is the one paused.
        shaver.performClick();
        sounds.notifyResourceLoaded(R.raw.shaver_sound_1, true);
        shaver.performClick();
        // One entry per stop tap; the shadow answers stream 1 to every play, so both runs pause
        // stream 1.
        assertEquals(List.of(1, 1), sounds.pausedStreams);
    }

    @Test
    public void scissorsButton_shakesToastsAndPlaysOnceAtFullVolume() {
        start();
        View cutSound = activity.findViewById(R.id.cut_sound);
        ShadowSoundPool sounds = shadowOf(activity.sp);

        cutSound.performClick();
        // The click starts the activity's single shake animation on the button itself.
        assertSame(activity.shake, cutSound.getAnimation());
        assertEquals(context.getString(R.string.scissors_sound), ShadowToast.getTextOfLatestToast());
        sounds.notifyResourceLoaded(R.raw.scissors_sound, true);
        ShadowSoundPool.Playback playback = sounds.getResourcePlaybacks(R.raw.scissors_sound).get(0);
        assertEquals(1f, playback.leftVolume, 0f);
        assertEquals(1f, playback.rightVolume, 0f);
        // Loop 0 with full volume: the scissors sample plays once, unlike the looped shaver
        // sample.
        assertEquals(0, playback.loop);
    }

    @Test
    public void changeSoundButton_switchesSoundAndRestartsARunningShaver() {
        start();
        View changeSound = activity.findViewById(R.id.change_sound);
        ShadowSoundPool sounds = shadowOf(activity.sp);

        // The first change selects sample 2, so the next shaver tap plays only sample 2 and sample
        // 1 is never played.
        changeSound.performClick();
        assertSame(activity.shake, changeSound.getAnimation());
        assertEquals(context.getString(R.string.sound_changed), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.shaverImgV).performClick();
        sounds.notifyResourceLoaded(R.raw.shaver_sound_2, true);
        assertTrue(sounds.wasResourcePlayed(R.raw.shaver_sound_2));
        assertFalse(sounds.wasResourcePlayed(R.raw.shaver_sound_1));

        // A change while the shaver runs stops it, then starts it again on sample 1: vibration is
        // off until the new sample is loaded, then on again, with the same 99999 loop.
        changeSound.performClick();
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        sounds.notifyResourceLoaded(R.raw.shaver_sound_1, true);
        assertEquals(99999, sounds.getResourcePlaybacks(R.raw.shaver_sound_1).get(0).loop);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
    }

    @Test
    public void back_noDismisses_yesExitsThroughSplash() throws Exception {
        start();
        runShaver();

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.exit_dialog_text), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the dismissal run before the dialog's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // No (negative) only closes the dialog: no activity started and the screen keeps running.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertExitedThroughSplash();
    }

    @Test
    public void leavingTheScreen_exitsThroughSplash() throws Exception {
        start();
        runShaver();

        // Leaving through pause and stop gives the same exit as Yes in the back dialog.
        controller.pause().stop();
        assertExitedThroughSplash();
    }

    @Test
    public void adError_online_showsWebViewWithFetchedAdLink() throws Exception {
        // The AdView used here calls onError on any load that has a listener, so setup alone
        // drives the fallback path with this config.
        Splash.jObj = new JSONObject("{\"ad_link\": \"http://127.0.0.1/ad.html\"}");
        start();
        LinearLayout banner = activity.findViewById(R.id.banner_container);
        WebView adView = activity.findViewById(R.id.adView);

        // The banner view stays in the container but is hidden, while the WebView shows the
        // config's ad_link.
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, banner.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("http://127.0.0.1/ad.html", shadowOf(adView).getLastLoadedUrl());
    }

    @Test
    public void adError_online_withoutAdLink_loadsFixedPage() throws Exception {
        // No config at all falls back to the fixed page; the second start shows a config without
        // ad_link does the same.
        start();
        assertEquals(FIXED_AD_PAGE, shadowOf((WebView) activity.findViewById(R.id.adView)).getLastLoadedUrl());

        Splash.jObj = new JSONObject("{\"market_block\": false}");
        start();
        assertEquals(FIXED_AD_PAGE, shadowOf((WebView) activity.findViewById(R.id.adView)).getLastLoadedUrl());
    }

    @Test
    public void adError_offline_hidesBannerAndWebView() {
        // A null active network makes Util.isNetworkAvailable false for the whole test.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start();
        WebView adView = activity.findViewById(R.id.adView);

        assertEquals(View.GONE, ((LinearLayout) activity.findViewById(R.id.banner_container)).getChildAt(0).getVisibility());
        assertEquals(View.GONE, adView.getVisibility());
        // Offline, nothing is loaded into the WebView at all, not even the fixed page.
        assertNull(shadowOf(adView).getLastLoadedUrl());
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the ad load and its
        // error run before the asserts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        started.add(activity);
    }

    private void runShaver() {
        activity.findViewById(R.id.shaverImgV).performClick();
        // Reporting the load starts playback and vibration, so the exit tests begin from a running
        // shaver.
        shadowOf(activity.sp).notifyResourceLoaded(R.raw.shaver_sound_1, true);
        assertTrue(shadowOf(activity.vibrator).isVibrating());
    }

    /**
     * Checks one exit: vibration off, animation thread dead within one second, Splash started with
     * Exit true and flags exactly CLEAR_TOP, and this activity finishing.
     */
    private void assertExitedThroughSplash() throws InterruptedException {
        assertFalse(shadowOf(activity.vibrator).isVibrating());
        activity.shaverThread.join(1000);
        assertFalse(activity.shaverThread.isAlive());
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Splash.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("Exit", false));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, exit.getFlags());
        assertTrue(activity.isFinishing());
    }

    private static int shownImage(ImageView image) {
        // The drawable's source resource id, so frames can be compared with R.drawable values.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
