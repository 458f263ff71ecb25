package com.ralvenia.shaver.shaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchOffline_raisesLowVolumeAndOpensMainActivityAfter2500ms() throws Exception {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        long start = System.currentTimeMillis();
        Splash splash = (Splash) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Splash.class), launch).setup().get();

        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        Wait.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertTrue(System.currentTimeMillis() - start >= 2500);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
