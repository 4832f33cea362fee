package landavex.dutacristian;

/**
 * Part of a plain stand-in for an ad service that this app does not include (see AdHelper).
 * The ad decision of a screen: whether it was made, and whether ads are allowed.
 */
public class AdState {
    public boolean checked;
    public boolean allowed;
}
