// Replaces an equalizer fragment library that no registry here serves.
package unnamed;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bl.music.downloads.R;

/**
 * One slider per band of an Equalizer on the given audio session; moving a slider sets that
 * band's level.
 */
public class EqualizerFragment extends Fragment {

    private static final String ARG_ACCENT_COLOR = "accent_color";
    private static final String ARG_SESSION_ID = "audio_session_id";

    // Kept after the fragment closes, so the levels stay applied while the session plays.
    private static Equalizer equalizer;
    private static int equalizerSessionId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private int accentColor = Color.BLACK;
        private int audioSessionId;

        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        public EqualizerFragment build() {
            Bundle args = new Bundle();
            args.putInt(ARG_ACCENT_COLOR, accentColor);
            args.putInt(ARG_SESSION_ID, audioSessionId);
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int accentColor = getArguments().getInt(ARG_ACCENT_COLOR);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.WHITE);
        // Keeps touches from reaching the player underneath.
        layout.setClickable(true);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        try {
            int sessionId = getArguments().getInt(ARG_SESSION_ID);
            if (equalizer == null || equalizerSessionId != sessionId) {
                if (equalizer != null) {
                    equalizer.release();
                }
                equalizer = new Equalizer(0, sessionId);
                equalizerSessionId = sessionId;
            }
            equalizer.setEnabled(true);
            final short minLevel = equalizer.getBandLevelRange()[0];
            short maxLevel = equalizer.getBandLevelRange()[1];
            short[] levels = equalizer.getProperties().bandLevels;
            for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                final short bandIndex = band;
                TextView label = new TextView(getContext());
                label.setText(equalizer.getCenterFreq(band) / 1000 + " Hz");
                label.setTextColor(accentColor);
                SeekBar seekBar = new SeekBar(getContext());
                seekBar.setMax(maxLevel - minLevel);
                seekBar.setProgress(levels[band] - minLevel);
                seekBar.getProgressDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                layout.addView(label);
                layout.addView(seekBar);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TextView message = new TextView(getContext());
            message.setText(R.string.player_equalizer_unavailable);
            layout.addView(message);
        }
        return layout;
    }
}
