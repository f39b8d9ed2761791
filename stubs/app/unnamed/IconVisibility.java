// Replacement for an unserved rate-dialog library: whether a RateDialog shows its icon.
package unnamed;

public enum IconVisibility {
    Visible
}
