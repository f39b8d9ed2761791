/*
 * Bottom sheet offering hide, properties, rename and share for one video. The caller sets the
 * arguments 'name', a path of which only the last part is shown, and 'click_position'; the hosting
 * activity must implement Listener. A tap maps the pressed row to an action string, dismisses the
 * sheet and reports the action with the stored position.
 */
package unnamed;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bl.music.downloads.R;

import java.io.File;

/** Options of one video of a folder; sends the chosen action and the row's position to the host. */
public class BottomSheetFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    public interface Listener {
        void onMenuItemAction(String item, int clickPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayersheet_video_list, container, false);
        TextView title = view.findViewById(R.id.tv_sheetVideo_title);
        // For example, '/a/b/clip.mp4' is shown as 'clip.mp4'.
        title.setText(new File(getArguments().getString("name")).getName());
        view.findViewById(R.id.tv_sheetVideo_hide).setOnClickListener(this);
        view.findViewById(R.id.tv_sheetVideo_properties).setOnClickListener(this);
        view.findViewById(R.id.tv_sheetVideo_rename).setOnClickListener(this);
        view.findViewById(R.id.tv_sheetVideo_share).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        String action;
        switch (view.getId()) {
            case R.id.tv_sheetVideo_hide:
                action = "hide";
                break;
            case R.id.tv_sheetVideo_properties:
                action = "properties";
                break;
            case R.id.tv_sheetVideo_rename:
                action = "rename_video_list";
                break;
            // Any id not matched above, here only the share row, reports share_video.
            default:
                action = "share_video";
                break;
        }
        // The host is cast only at tap time, so a host without Listener fails with
        // ClassCastException then, after the sheet is gone.
        dismiss();
        ((Listener) getActivity()).onMenuItemAction(action, getArguments().getInt("click_position"));
    }
}
