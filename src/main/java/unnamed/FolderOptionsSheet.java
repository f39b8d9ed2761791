/*
 * Bottom sheet with hide, properties, rename and delete for one folder row. The host must
 * implement OnOptionSelectedListener, and the arguments must carry 'name_file' for the title and
 * 'pos' for the row. Each option reports its fixed action string with that position, then
 * dismisses the sheet.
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

/** Options of a main-screen folder row; the chosen action and the row position go to the host. */
public class FolderOptionsSheet extends BottomSheetDialogFragment {

    public interface OnOptionSelectedListener {
        void onBottomSheetAction(String action, int position);
    }

    private OnOptionSelectedListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here, when the sheet attaches, rather than at the
        // first tap.
        listener = (OnOptionSelectedListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayersheet_folder_options, container, false);
        ((TextView) view.findViewById(R.id.tv_sheetMain_title)).setText(getArguments().getString("name_file"));
        addOption(view, R.id.tv_sheetMain_hide, "for_hide");
        addOption(view, R.id.tv_sheetMain_properties, "properties_main");
        addOption(view, R.id.tv_sheetMain_rename, "rename_main");
        addOption(view, R.id.tv_sheetMain_delete, "delete_main");
        return view;
    }

    private void addOption(View view, int id, final String action) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports first and dismisses after, the reverse of BottomSheetFragment.
                listener.onBottomSheetAction(action, getArguments().getInt("pos"));
                dismiss();
            }
        });
    }
}
