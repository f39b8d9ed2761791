// Replacement for an unserved rate-dialog library: the click callback of a RateDialog button.
package unnamed;

public interface RateDialogListener {
    void onClick();
}
