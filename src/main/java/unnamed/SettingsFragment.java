/*
 * Builds the player settings screen from PlayerPreferences. Each control is first set from the
 * stored value, and only then gets a listener that writes every change straight back. Resume mode
 * is saved as "resume", "start" or "Ask", orientation as "landscape" or "automatic", and play-next
 * as a boolean. Reads ignore case, so the saved "Ask" comes back as the ask button.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.bl.music.downloads.R;

/** Player settings: resume mode, orientation mode and play-next, as the player reads them. */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerfragment_settings, container, false);
        // The listeners below capture this single instance, which is why it is final.
        final PlayerPreferences prefs = new PlayerPreferences(getActivity());

        RadioGroup resumeGroup = view.findViewById(R.id.rg_settings_resume);
        String resumeMode = prefs.getResumeMode();
        if (resumeMode.equalsIgnoreCase("resume")) {
            resumeGroup.check(R.id.rb_settings_resume);
        } else if (resumeMode.equalsIgnoreCase("start")) {
            resumeGroup.check(R.id.rb_settings_start);
        } else {
            resumeGroup.check(R.id.rb_settings_ask);
        }
        // The listener is attached after the initial check, so restoring the saved button does not
        // write the preference back.
        resumeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_settings_resume) {
                    prefs.setResumeMode("resume");
                } else if (checkedId == R.id.rb_settings_start) {
                    prefs.setResumeMode("start");
                } else {
                    // Any other checked id saves "Ask", which the equalsIgnoreCase reads above map
                    // back to the ask button.
                    prefs.setResumeMode("Ask");
                }
            }
        });

        RadioGroup orientationGroup = view.findViewById(R.id.rg_settings_orientation);
        // Any stored value other than "landscape" shows as automatic.
        orientationGroup.check(prefs.getOrientationMode().equalsIgnoreCase("landscape")
                ? R.id.rb_settings_landscape : R.id.rb_settings_automatic);
        orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                prefs.setOrientationMode(checkedId == R.id.rb_settings_landscape ? "landscape" : "automatic");
            }
        });

        CheckBox playNext = view.findViewById(R.id.cb_settings_playNext);
        // As with the radio groups, the checkbox is set before its listener exists, so restoring
        // it triggers no write.
        playNext.setChecked(prefs.isPlayNextEnabled());
        playNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPlayNextEnabled(isChecked);
            }
        });
        return view;
    }
}
