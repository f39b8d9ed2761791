/*
 * Callbacks for a tap and a long press, each with the view touched and its adapter position.
 */
package unnamed;

import android.view.View;

/** Row clicks of the folder, search and video lists. */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
