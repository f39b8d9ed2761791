/*
 * Shows a bottom sheet with three options for one private video. The sheet's arguments must carry
 * "click_position" and "name", and the name is shown through PrivateVideoAdapter.title, so a
 * leading dot is dropped. The host activity must implement OnOptionClickListener, because onAttach
 * casts it. Each option closes the sheet and passes an action string and the row position to the
 * host.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bl.music.downloads.R;

/**
 * Options of one private video (unlock, delete, properties). The chosen action goes to the host
 * activity with the row position from the arguments.
 */
public class VideoOptionsBottomSheet extends BottomSheetDialogFragment {

    public interface OnOptionClickListener {
        void onDialogAction(String actionId, int pos);
    }

    private OnOptionClickListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement the interface, this cast throws ClassCastException when
        // the sheet attaches.
        listener = (OnOptionClickListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayersheet_private_options, container, false);
        // Bundle.getInt returns 0 when the key is missing.
        int position = getArguments().getInt("click_position");
        TextView name = view.findViewById(R.id.tv_sheet_private_name);
        name.setText(PrivateVideoAdapter.title(getArguments().getString("name")));
        setOption(view, R.id.tv_sheet_private_unlock, "unlock_private", position);
        setOption(view, R.id.tv_sheet_private_delete, "delete_private", position);
        setOption(view, R.id.tv_sheet_private_properties, "properties_private", position);
        return view;
    }

    /**
     * The action and position are final so the click handler can capture them.
     */
    private void setOption(View view, int id, final String action, final int position) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is dismissed first, and the captured listener is still called
                // afterwards with the action and the row position.
                dismiss();
                listener.onDialogAction(action, position);
            }
        });
    }
}
