/*
 * Shows a splash layout with a tinted status bar for 5000 ms, then opens HDMXPlayerMainActivity
 * through AppClass.launchWithAd. It sets a label on the application object when a network is
 * available. The main screen opens from a Handler callback, and onDestroy removes that callback so
 * a splash that is closed early opens nothing.
 */
package com.bl.music.downloads.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Window;
import android.view.WindowManager;

import com.bl.music.downloads.R;
import com.bl.music.downloads.classes.AppClass;

import unnamed.AppUtils;

public class SplashScreen extends Activity {

    private AppClass appClass;
    private final Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.splashcolor));
        setContentView(R.layout.activity_splash);

        initAppClass();
        // The label is left unset, so null, when there is no network at startup.
        if(AppUtils.isNetworkAvailable(this))
        	appClass.setLabel("YOUR_PLACEMENT_ID");

        // AppClass starts its counter equal to the threshold, so this is the first launch that
        // takes the ad branch. If the interstitial has finished loading by now, an ad is shown
        // before the main screen opens.
        handler.postDelayed(new StartMainTask(), 5000);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initAppClass() {
        appClass = (AppClass) getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash left before the 5000 ms pass opens nothing.
        handler.removeCallbacksAndMessages(null);
    }

    class StartMainTask implements Runnable {

        @Override
        public void run() {
            Intent intent = new Intent(SplashScreen.this, HDMXPlayerMainActivity.class);
            AppClass.launchWithAd(SplashScreen.this,intent);

                // launchWithAd may show its loading dialog on this activity for 2000 ms; finishing
                // after 2500 ms keeps the activity alive past that delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2500);

        }
    }

}
