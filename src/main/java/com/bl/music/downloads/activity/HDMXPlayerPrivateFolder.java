/*
 * Runs a PIN gate in front of the private list, with three modes picked in checkPinState from the
 * stored pin and the pending pin: choose a new PIN, confirm it, or unlock. A newly chosen PIN is
 * saved as pending and the activity is relaunched, so the fresh instance reads the pending value
 * and enters confirm mode. A matching confirmation moves the pending value into the real pin and
 * opens HDMXPlayerPrivateList. A later launch only compares the entry with the stored pin. The
 * back button clears any pending pin, so an unconfirmed choice is dropped and the next visit
 * starts over.
 */
package com.bl.music.downloads.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bl.music.downloads.R;
import com.bl.music.downloads.classes.AppClass;
import com.bl.music.downloads.customview.HDMXPlayerLockEditText;

import unnamed.AppUtils;
import android.support.v7.app.AppCompatActivity;
import unnamed.PlayerPreferences;

public class HDMXPlayerPrivateFolder extends AppCompatActivity {

    /**
     * Set once in checkPinState and never both true; with neither set, entries are checked as
     * unlock attempts against storedPin.
     */
    private boolean settingPin, confirmingPin;
    private HDMXPlayerLockEditText pinEditText;
    private ImageView backButton;
    private PlayerPreferences pinStore;
    private TextView statusText;
    /**
     * Holds the saved PIN only in unlock mode; otherwise it keeps the "null" string, which is
     * never compared because the unlock branch is skipped.
     */
    private String storedPin = "null";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hdmxplayeractivity_private_folder);

        bindViews();
        // Must run before checkPinState, which reads pinStore.
        initPinStore();
        checkPinState();
        setBackListener();
        setPinListener();

    }

    private void initPinStore() {
        pinStore = new PlayerPreferences(this);
    }

    // "null" marks an unset value: no pin and no pending pin means a new pin has to be chosen,
    // a pending pin means it still has to be confirmed.
    private void checkPinState() {
        // Example: pin "null" and pending "1234" falls through to the last branch, which is
        // confirm mode.
        if (pinStore.getPin().equalsIgnoreCase("null") && pinStore.getPendingPin()
                .equalsIgnoreCase("null")) {
            settingPin = true;
            statusText.setText(R.string.set_your_pin);
        } else if (pinStore.getPendingPin().equalsIgnoreCase("null")) {
            storedPin = pinStore.getPin();
            statusText.setText(R.string.please_enter_pin);
        } else {
            confirmingPin = true;
            statusText.setText(R.string.conform_pin);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setPinListener() {
        try {

            // Each entered PIN is routed by the mode flags; every wrong entry leaves the mode
            // unchanged, so the user can simply retry.
            pinEditText.setOnPinEnteredListener(new HDMXPlayerLockEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence pin) {
                    if (settingPin) {
                        settingPin = false;
                        pinStore.setPendingPin(pin.toString());
                        // The new instance re-runs checkPinState and finds the pending pin, which
                        // is how confirm mode is reached.
                        restartActivity();
                    } else if (confirmingPin) {
                        // The confirmation is matched case-insensitively, while the unlock check
                        // below uses exact equals.
                        if (pinStore.getPendingPin()
                                .equalsIgnoreCase(pin.toString())) {
                            confirmingPin = false;
                            // Clearing the pending value first keeps a later launch out of confirm
                            // mode once the real pin is stored.
                            pinStore.setPendingPin("null");
                            pinStore.setPin(pin.toString());
                            AppUtils.showToast(HDMXPlayerPrivateFolder.this, getString(R.string.pin_is_set));
                            openPrivateList();
                        } else {
                            showWrongPin();
                        }
                    } else {
                        // Only reached in unlock mode, where checkPinState has already found a
                        // stored pin.
                        if (!pinStore.getPin()
                                .equalsIgnoreCase("null")) {
                            if (pin.toString().equals(storedPin)) {
                                openPrivateList();
                            } else {
                                showWrongPin();
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(this, "Some Error Occurs");
        }
    }

    private void openPrivateList() {
        Intent intent = new Intent(HDMXPlayerPrivateFolder.this, HDMXPlayerPrivateList.class);
        intent.putExtra("FROM", "private");
        AppClass.launchWithAd(HDMXPlayerPrivateFolder.this,intent);
        // Finishing removes the PIN screen from the back stack, so backing out of the list does
        // not land here again.
        finish();
    }

    /**
     * Goes through launchWithAd, so this relaunch also advances the shared ad counter.
     */
    private void restartActivity() {
        Intent intent = new Intent(HDMXPlayerPrivateFolder.this, HDMXPlayerPrivateFolder.class);
        AppClass.launchWithAd(HDMXPlayerPrivateFolder.this,intent);
        finish();
    }

    private void showWrongPin() {
        pinEditText.setError(true);
        AppUtils.showSnackbar(this, pinEditText, "WRONG PIN TRY AGAIN");
        // The wrong entry stays visible with its error state for 500 ms before the field is
        // cleared for the next try.
        pinEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                pinEditText.setText(null);
            }
        }, 500);
    }

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinStore.setPendingPin("null");
                onBackPressed();
            }
        });

    }

    private void bindViews() {

        pinEditText = findViewById(R.id.et_private_pin);
        backButton = findViewById(R.id.img_back_privateFolder);
        statusText = findViewById(R.id.tv_private);
    }


}
