// Replacement for an unserved rate-dialog library: how a RateDialog appears.
package unnamed;

public enum DialogAnimation {
    POP
}
