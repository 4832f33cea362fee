package landavex.dutacristian;

/**
 * How podcast episodes are played.
 */
public enum PlayerType {
    STREAM
}
