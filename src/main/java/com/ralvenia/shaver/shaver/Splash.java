/*
 * Shows the launch screen: raises a low media volume, fetches the config JSON when a network is
 * present, and opens MainActivity after a delay of 3000 ms online or 2500 ms offline. The parsed
 * config is kept in the static jObj, and isOnline is kept too, for MainActivity's ad fallback to
 * read. If the config sets market_block, the timer is cancelled, so MainActivity never opens, and
 * a dialog offers the store page of the package named in the config. Launched with the Exit extra,
 * it instead finishes the whole task.
 */
package com.ralvenia.shaver.shaver;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AudienceNetworkAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.onesignal.OneSignal;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {
    String serverResponse = null;
    /**
     * A cancelled Timer cannot schedule again, so each Splash instance opens MainActivity at most
     * once.
     */
    Timer timer = new Timer();
    /**
     * Set to false when there is no network or the request fails, and to true on any successful
     * response.
     */
    public static boolean isOnline;
    /**
     * Static so that MainActivity can read it; it stays null until a response parses.
     */
    public static JSONObject jObj = null;
    /**
     * Address of the config JSON; a run or a test may point it at another server.
     */
    static String configUrl = "https://apps.example/newAppsData/Shaver_Json.json";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivity sends this extra when exiting; finishAffinity ends this activity and the
        // ones below it in the task, and no layout, timer or request is set up.
        if (getIntent().getBooleanExtra("Exit", false)) {
            Log.i("EXIT", "EXIT FROM APP");
            finishAffinity();
        } else {
            setContentView(R.layout.activity_splash);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int currentMediaVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Log.i("Current volume", "current volume (STREAM_MUSIC) : " + currentMediaVol);
            // For example, a volume of 3 is raised to 8, while 6 is left unchanged.
            if (currentMediaVol < 5) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
                Log.i("Current volume", "current volume changed to 8");
            }

            if (Util.isNetworkAvailable(Splash.this)) {
                // The request is asynchronous and the timer starts at once, so MainActivity opens
                // after the delay whether or not the response has arrived.
                readJson();
                timerMethod(3000);
            } else {
                isOnline = false;
                timerMethod(2500);
            }

            /*OneSignal Initialization*/
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
            OneSignal.initWithContext(this);
            OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

            AudienceNetworkAds.initialize(this);
        }
    }

    /**
     * Runs on the Timer's own thread, which ends once the task has run. Cancelling the timer, as
     * the market_block path and onDestroy do, means MainActivity is never opened.
     */
    private void timerMethod(int time) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                startActivity(new Intent(Splash.this, MainActivity.class));
                // Cancelling after the single run ends the timer's thread.
                timer.cancel();
            }
        }, time);
    }

    @Override
    protected void onDestroy() {
        // Cancelling an already cancelled Timer has no effect, so this also works after the task
        // has run.
        timer.cancel();
        super.onDestroy();
    }

    private void readJson() {
        AsyncHttpClient client = new AsyncHttpClient();
        // The callbacks return on the main thread, which is what lets onSuccess build and show a
        // dialog.
        client.get(configUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isOnline = true;
                try {
                    serverResponse = Util.bytesToString(responseBody);
                    Log.i("onSuccess", "Code : " + statusCode + "\n" + serverResponse);
                    jObj = new JSONObject(serverResponse);
                    if (jObj != null) {
                        // getBoolean throws if the key is missing or not a boolean; the catch
                        // below logs it and the timer still opens MainActivity.
                        if (jObj.getBoolean("market_block")) {
                            timer.cancel();
                            AlertDialog.Builder alert = new AlertDialog.Builder(Splash.this);
                            // Not cancelable, so back cannot dismiss the dialog; one of the two
                            // buttons must be pressed.
                            alert.setCancelable(false);
                            alert.setMessage(getResources().getString(R.string.market_block_dialog)).setPositiveButton(getResources().getString(R.string.download), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String newPackageName = null;
                                    try {
                                        // The key is read exactly as "newPackge"; if it is
                                        // missing, no store page is opened and the activity is not
                                        // finished.
                                        newPackageName = jObj.getString("newPackge");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (newPackageName != null) {
                                        try {
                                            // The market: scheme is tried first; if no app handles
                                            // it, the web store page opens instead.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + newPackageName)));
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + newPackageName)));
                                        }
                                        finish();
                                    }
                                }
                            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                    }
                } catch (Exception e) {
                    Log.e("JSONException", e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // jObj is not cleared here, so it keeps any value parsed earlier in this process.
                serverResponse = null;
                isOnline = false;
                Log.i("onFailure", "Code : " + statusCode + "\n" + serverResponse);
            }
        });
    }
}
