/*
 * Runs a shaver toy: tapping the image toggles a looping shaver sound, a long vibration and a
 * background thread that swaps between two shaver frames. A second button plays a scissors clip,
 * and a third switches between two shaver sounds, restarting playback if the shaver is running.
 * The UI and the animation thread share the flags stopThread and isShaver1, which is why they are
 * volatile. Each sound is loaded into one SoundPool when needed and played from that pool's
 * load-complete listener. Leaving, by the back dialog or by onStop, stops sound, vibration and
 * thread and sends an Exit intent to Splash, which closes the task.
 */
package com.ralvenia.shaver.shaver;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class MainActivity extends AppCompatActivity {

    /**
     * One pool serves all three buttons; shaverStreamID is the stream that pause calls target.
     */
    SoundPool sp;
    /**
     * The sample IDs come from sp.load and shaverStreamID comes from sp.play; each load returns a
     * new sample ID.
     */
    int scissorsID, shaverID, shaverStreamID;
    ImageView shaver;
    Button cutSound, changeSound;
    /**
     * Read and written only on the UI thread, by the click listeners and by the load callbacks
     * that check it.
     */
    boolean isShaverOn = false;
    Vibrator vibrator;
    boolean vibrationActive = false;
    Thread shaverThread;
    /**
     * Starts true, so the animation thread idles until the first tap.
     */
    volatile boolean stopThread = true;
    /**
     * isShaver1 is true while the idle frame is showing; isShaver1Sound picks shaver_sound_1 when
     * true and shaver_sound_2 when false.
     */
    volatile boolean isShaver1 = true, isShaver1Sound = true;
    Animation shake;
    private WebView adView;
    private AdView fbAdView;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*Find Views*/
        adView = findViewById(R.id.adView);

        loadFBBanner();

        // Allows up to five streams at once on the music stream, the stream whose volume Splash
        // raises.
        sp = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

        /*Get vibration service*/
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        /*Wake lock*/
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // acquire() is given a 5 minute timeout, after which the lock is released by itself;
        // onDestroy releases it sooner. ON_AFTER_RELEASE keeps the screen lit a little longer
        // after that.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "AppName:tag");
        wakeLock.acquire(5 * 60 * 1000L /*5 minutes*/);

        shake = AnimationUtils.loadAnimation(this, R.anim.shake);


        // Alternates the shaver frames while running, and restores the idle image once stopped
        shaverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Each running pass shows two frames 50 ms apart, so stopThread is checked
                        // about every 100 ms.
                        if (!stopThread) {
                            isShaver1 = false;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shaver.setImageResource(R.drawable.shaver2_1);
                                }
                            });
                            Thread.sleep(50);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shaver.setImageResource(R.drawable.shaver2_2);
                                }
                            });
                            Thread.sleep(50);
                            Log.i("Thread", "looooop 1");
                        } else {
                            // Puts the idle frame back only once per stop; starting the shaver
                            // and each running frame clear isShaver1 again.
                            if (!isShaver1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        shaver.setImageResource(R.drawable.shaver1);
                                    }
                                });
                                isShaver1 = true;
                                Log.i("Thread", "looooop 2");
                            }
                            // The idle branch polls every 50 ms, so a new start shows up within
                            // about 50 ms.
                            Thread.sleep(50);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        // The thread starts before shaver is assigned below, but it only touches shaver after a
        // tap, because stopThread and isShaver1 both start true.
        shaverThread.start();

        shaver = findViewById(R.id.shaverImgV);
        shaver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("shaverLayout", "Clicked");
                // Turning off pauses the stream rather than releasing it; the next turn-on loads
                // the sample again and plays a new stream.
                if (isShaverOn) {
                    sp.pause(shaverStreamID);
                    vibrator.cancel();
                    vibrationActive = false;
                    stopThread = true;
                } else {
                    stopThread = false;
                    if(isShaver1Sound){
                        shaverID = sp.load(MainActivity.this, R.raw.shaver_sound_1, 1);
                    }
                    else{
                        shaverID = sp.load(MainActivity.this, R.raw.shaver_sound_2, 1);
                    }
                    // A SoundPool keeps a single load listener, so this replaces whatever the last
                    // tap set.
                    sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            // Turned off again while the sample loaded: it stays off.
                            if (!isShaverOn) {
                                return;
                            }
                            // Plays at half volume on both sides with priority 0, repeats 99999
                            // times and uses rate 1.
                            shaverStreamID = sp.play(shaverID, 0.5f, 0.5f, 0, 99999, 1f);
                            vibrationActive = true;
                            // 999000 ms is about 16.6 minutes of vibration, cut short by
                            // vibrator.cancel when the shaver is turned off.
                            vibrator.vibrate(999000);
                        }
                    });

                    // Cleared here so that a later stop restores the idle frame even if no running
                    // frame was drawn yet.
                    isShaver1 = false;
                }
                // The flip happens before the load finishes, so the listener above sees true
                // unless the user turns the shaver off first.
                isShaverOn = !isShaverOn;
            }
        });

        cutSound = findViewById(R.id.cut_sound);
        cutSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(shake);
                Log.i("cutSound", "Clicked");
                Toast.makeText(MainActivity.this, getResources().getString(R.string.scissors_sound), Toast.LENGTH_SHORT).show();
                // The clip is reloaded on every tap and played once at full volume with no loop;
                // the listener plays scissorsID and ignores sampleId.
                scissorsID = sp.load(MainActivity.this, R.raw.scissors_sound, 1);
                sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        sp.play(scissorsID, 1, 1, 0, 0, 1f);
                    }
                });
            }
        });

        changeSound = findViewById(R.id.change_sound);
        changeSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(shake);
                Log.i("changeSound", "Clicked");
                // The new choice is used at the next start, or right away below if the shaver is
                // running.
                isShaver1Sound = !isShaver1Sound;
                Toast.makeText(MainActivity.this, getResources().getString(R.string.sound_changed), Toast.LENGTH_SHORT).show();

                if(isShaverOn) {
                    sp.pause(shaverStreamID);
                    vibrator.cancel();
                    vibrationActive = false;
                    stopThread = true;
                    try {
                        // Blocks the UI thread for 100 ms so the animation thread gets a chance to
                        // see the stop before the flag is cleared again.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    stopThread = false;
                    if(isShaver1Sound){
                        shaverID = sp.load(MainActivity.this, R.raw.shaver_sound_1, 1);
                    }
                    else{
                        shaverID = sp.load(MainActivity.this, R.raw.shaver_sound_2, 1);
                    }
                    // Same start sequence as a first tap: load the chosen sample, then play it and
                    // vibrate once it is ready, unless the shaver was turned off meanwhile.
                    sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                            if (!isShaverOn) {
                                return;
                            }
                            shaverStreamID = sp.play(shaverID, 0.5f, 0.5f, 0, 99999, 1f);
                            vibrationActive = true;
                            vibrator.vibrate(999000);
                        }
                    });
                    isShaver1 = false;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back only opens this dialog; the "no" button has
        // no listener and just dismisses it.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.exit_dialog_title)).setMessage(getResources().getString(R.string.exit_dialog_text))
                .setNegativeButton(getResources().getString(R.string.no), null)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitMethod();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Same teardown as onStop: cancel vibration, release the pool, interrupt the animation thread,
     * then send Splash the Exit extra.
     */
    private void exitMethod() {
        try {
            vibrator.cancel();
            sp.release();
            shaverThread.interrupt();
            Intent exit = new Intent(MainActivity.this, Splash.class);
            // CLEAR_TOP brings the existing Splash forward, and its onCreate sees "Exit" and calls
            // finishAffinity.
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            finish();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
            Intent exit = new Intent(MainActivity.this, Splash.class);
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            finish();
        }
    }

    /**
     * Adds a 90-dp banner to banner_container; the listener then decides whether the banner or the
     * WebView fallback stays visible.
     */
    private void loadFBBanner() {

        /*Create AdView*/
        fbAdView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);

        LinearLayout adContainer = findViewById(R.id.banner_container);

        adContainer.addView(fbAdView);

        fbAdView.loadAd();

        AdListener listener = new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // On a banner error the banner is hidden and the WebView fallback is shown and
                // loaded through callAd.
                fbAdView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                callAd();
                Log.e("fbAdView", "Error: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                fbAdView.setVisibility(View.VISIBLE);
                adView.setVisibility(View.GONE);
                Log.i("fbAdView", "Loaded");
                // Ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        };

        // Request an ad
        fbAdView.loadAd(fbAdView.buildLoadAdConfig().withAdListener(listener).build());
    }

    /**
     * Without a network both ad views are hidden; otherwise the WebView loads the config's ad
     * page.
     */
    private void callAd() {
        if (Util.isNetworkAvailable(this)) {
            WebSettings webSettings = adView.getSettings();
            // JavaScript is on and the cache is bypassed, so each call fetches the page again.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            };
            adView.setWebViewClient(webViewClient);

            try {
                // jObj is null if the config has not arrived, for example when MainActivity opens
                // before the request ends; a missing "ad_link" key makes getString throw, which
                // also leads to the default page.
                if (Splash.jObj != null) {
                    adView.loadUrl(Splash.jObj.getString("ad_link"));
                } else {
                    // ad link if server is failed
                    adView.loadUrl("http://apps.example/abc123.html");
                }
            }
            catch (Exception e){
                // ad link if server is failed
                adView.loadUrl("http://apps.example/abc123.html");
            }

            // Transparent, so the container shows through the page.
            adView.setBackgroundColor(Color.TRANSPARENT);
            adView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes only move events, so the page cannot be dragged or scrolled while
                    // taps still reach it.
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        } else {
            adView.setVisibility(View.GONE);
            fbAdView.setVisibility(View.GONE);
        }
    }

    /**
     * onStop runs whenever the screen leaves the foreground, for example on Home, so leaving the
     * app in any way closes it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            vibrator.cancel();
            sp.release();
            shaverThread.interrupt();
            Intent exit = new Intent(MainActivity.this, Splash.class);
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            finish();
        } catch (Exception e) {
            Log.e("ERROR", e.getMessage());
            Intent exit = new Intent(MainActivity.this, Splash.class);
            exit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            exit.putExtra("Exit", true);
            startActivity(exit);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (fbAdView != null) {
            fbAdView.destroy();
        }
        // The five-minute acquire timeout may already have released the lock, and releasing a lock
        // that is not held throws, hence the check.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }
}
