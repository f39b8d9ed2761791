/*
 * Small helpers over Android system services for toasts, snackbars, the media scanner, storage
 * checks, connectivity and the soft keyboard.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bl.music.downloads.activity.HDMXPlayerMainActivity;

/** Messages, media scans, storage, network and keyboard helpers. */
public class AppUtils {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showSnackbar(Context context, View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /** Asks the media scanner to update the entry of path (added, moved away or deleted). */
    public void scanFile(String path, Context context) {
        // Null MIME types let the scanner infer the type from the file; with no callback, the
        // caller is not told when MediaStore has caught up.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /** True when a removable storage volume is mounted, so getStorageRoots has an entry [0]. */
    public static boolean hasSdCard(Context context) {
        return HDMXPlayerMainActivity.getStorageRoots(context).length > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network and reads as offline, as does a network
        // that exists but is still connecting.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's window token still identifies the window, so the
        // keyboard can still be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a soft request; the view needs input focus for the keyboard to appear.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
