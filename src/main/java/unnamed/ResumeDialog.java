/*
 * Shows a dialog with the "video_title" argument as its title and three clickable views: resume,
 * start over and a check box. Every click is passed to the host activity, which must implement
 * ClickListener. The two answers also dismiss the dialog, and onDismiss then passes the fragment's
 * tag to a host that implements DismissListener.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bl.music.downloads.R;

/**
 * Asks whether a partly watched video resumes or starts over; the host activity gets the clicks
 * and hears when the dialog closes.
 */
public class ResumeDialog extends DialogFragment implements View.OnClickListener {

    public interface ClickListener {
        void onClicked(View v);
    }

    public interface DismissListener {
        void onDismissed(String tag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hdmxplayerdialog_resume, container, false);
        TextView title = view.findViewById(R.id.tv_title_resume_dialog);
        // The fragment must be created with an arguments bundle holding "video_title".
        title.setText(getArguments().getString("video_title"));
        view.findViewById(R.id.tv_res_resume_dialog).setOnClickListener(this);
        view.findViewById(R.id.tv_start_resume_dialog).setOnClickListener(this);
        view.findViewById(R.id.cb_resume_dialog).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        ((ClickListener) getActivity()).onClicked(v);
        // The check box only records the choice; the two answers close the dialog.
        if (v.getId() != R.id.cb_resume_dialog) {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs on every close, including back press or a tap outside, so the host is told
        // each time with the tag the dialog was shown under. A host that is not a DismissListener
        // is skipped.
        super.onDismiss(dialog);
        if (getActivity() instanceof DismissListener) {
            ((DismissListener) getActivity()).onDismissed(getTag());
        }
    }
}
