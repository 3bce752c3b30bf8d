package playback;

/**
 * Actions a player may support, asked of the player controls before use.
 */
public enum MediaAction {
    SEEK_TO
}
