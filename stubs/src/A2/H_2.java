// Stand-in for a shrunk big-text notification style (not served here): h is the big text.
package A2;

public final class H_2 {
    public CharSequence h;

    public H_2(int version, boolean decorated) {
    }
}
