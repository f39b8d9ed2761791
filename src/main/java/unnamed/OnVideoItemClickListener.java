/*
 * Tap and long press on a private list row, each with the view and its adapter position.
 */
package unnamed;

import android.view.View;

/** Row clicks of the private video list. */
public interface OnVideoItemClickListener {

    void onRowClick(View view, int position);

    void onRowLongClick(View view, int position);
}
