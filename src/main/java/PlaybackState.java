/**
 * Plain holder; ints start at zero, label starts null.
 */
public final class PlaybackState {
    public int loops = 0;
    public int kind = 0;
    public int start = 0;
    public int level = 0;
    public String label;
    public int flags = 0;
    public int retries = 0;
}
