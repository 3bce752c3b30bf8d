package resources;

/**
 * Styleable arrays of the app's res/values/attrs.xml, under the names the views use.
 */
public final class Styleable {
    /** The SlidingPanel styleable, and the index of its integer attribute duration. */
    public static final int[] SlidingPanel = com.lorberia.adella.R.styleable.SlidingPanel;
    public static final int SlidingPanel_duration = com.lorberia.adella.R.styleable.SlidingPanel_duration;

    private Styleable() {
    }
}
