package resources;

/**
 * Styleable arrays of the app's res/values/attrs.xml, under the names the views use.
 */
public final class Styleable {
    /** The SlidingPanel styleable: index 0 is its integer attribute duration. */
    public static final int[] SlidingPanel = com.lorberia.adella.R.styleable.SlidingPanel;

    private Styleable() {
    }
}
