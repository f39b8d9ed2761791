/*
 * Application subclass that keeps app-wide shared state: a static interstitial ad, a counter that
 * decides when screen launches show it, a lazily created Volley queue and a plain label. The
 * interstitial is created and starts loading in onCreate, so it is ready before any activity calls
 * launchWithAd. Each ad shown or skipped for not being ready is destroyed and replaced by a new
 * loading one. Other classes reach the instance through getInstance, which is null until onCreate
 * has run.
 */
package com.bl.music.downloads.classes;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bl.music.downloads.R;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppClass extends Application {

    private static AppClass instance;
    private RequestQueue requestQueue;
    String adTag = "Ad_manager";
    private static InterstitialAd interstitialAd;
    private boolean adsEnabled = true;
    private String label;
    /**
     * Both start at 3, so the first launchWithAd call already reaches the ad branch; after that
     * the counter goes 0, 1, 2, 3, and the ad branch comes on calls 1, 5, 9 and so on.
     */
    private static int adCounter = 3, adThreshold = 3;
    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("ad_prefs", MODE_PRIVATE);
        interstitialAd = createInterstitial(AppClass.this);
        instance = this;
    }


    // Starts the activity, showing an interstitial ad first on every (adThreshold + 1)-th call.
    public static void launchWithAd(final Context context, final Intent intent) {

        if (adCounter == adThreshold) {
            // The counter is reset even when no ad is ready, so a missed chance waits four more
            // calls.
            adCounter = 0;
            if (interstitialAd.isAdLoaded()) {
                // The loading dialog is built on the caller's context and shown for 2000 ms before
                // the ad itself.
                final Dialog dialog = new Dialog(context);
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.adloading, null);
                dialog.setContentView(view);
                dialog.setCancelable(false);
                try {
                    dialog.show();
                    Window window = dialog.getWindow();
                    assert window != null;
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            interstitialAd.show();
                            // The listener is attached right after show; the target activity is
                            // started only when the user dismisses the ad, and any exception from
                            // that start is swallowed.
                            interstitialAd.setAdListener(new AbstractAdListener() {
                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    super.onInterstitialDismissed(ad);
                                    try {
                                        interstitialAd.destroy();
                                        interstitialAd = createInterstitial(context);
                                        context.startActivity(intent);
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                        }
                    }, 2000);
                } catch (Exception e) {
                    // Reached when the dialog cannot be shown, for example on a context with no
                    // usable window; the ad is then shown at once with the same dismiss handling.
                    interstitialAd.show();
                    interstitialAd.setAdListener(new AbstractAdListener() {
                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                            super.onInterstitialDismissed(ad);
                            try {
                                interstitialAd.destroy();
                                interstitialAd = createInterstitial(context);
                                context.startActivity(intent);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            } else {
                // A not-yet-loaded ad is replaced by a fresh request, and the activity opens with
                // no ad.
                interstitialAd.destroy();
                interstitialAd = createInterstitial(context);
                context.startActivity(intent);
            }

        } else {
            adCounter += 1;
            context.startActivity(intent);
        }


    }

    private static InterstitialAd createInterstitial(Context context) {
        // Built on the application context, since the ad is kept in a static field.
        InterstitialAd interstitialAd = new InterstitialAd(context.getApplicationContext(), "YOUR_PLACEMENT_ID");
        interstitialAd.loadAd();
        return interstitialAd;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static synchronized AppClass getInstance() {
        return instance;
    }

    public <T> void addRequest(Request<T> request) {
        // All requests share one tag, which Volley's cancelAll(tag) can match to cancel them
        // together.
        request.setTag(adTag);
        getRequestQueue().add(request);
    }


    public RequestQueue getRequestQueue() {
        // Created on first use with the application context and then reused for every later
        // request.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());

        }

        return requestQueue;
    }
}
