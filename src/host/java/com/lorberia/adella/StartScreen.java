/*
 * Starts the chosen activity twice through Host, waits each time until its track grid has laid out
 * rows, prints their titles and paints the view tree into a PNG with AWT. Host stays the same
 * across both runs, so services created on the first start are still running on the second.
 * AudioCacheService is made bindable and any playlist file is copied before the first start, so
 * both starts see them. Only the second run taps or holds a track, then waits through
 * Host.runUntil for playback, the info dialog or a toast.
 */
package com.lorberia.adella;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: opens one screen under Robolectric, the host, twice (first and second start), prints
 * the titles it shows and writes a PNG screenshot of each start to target/screens. See README.md.
 * System properties: screen (the activity's class name), playlist (a playlist file that the screen
 * loads in place of its own), tap and hold (a track to tap or long-press on the second start, from 1).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /**
     * One Host for both runs; its services are only destroyed by close at the end.
     */
    private final Host host = new Host();

    @Test
    public void start() throws Exception {
        // The name is appended to the package, so it must be a simple class name in
        // com.lorberia.adella.
        String screen = System.getProperty("screen", "Audioplayer_1588565091_4ff42acb47");
        Class<? extends Activity> type = Class.forName("com.lorberia.adella." + screen).asSubclass(Activity.class);
        // The device's player: every source plays for a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Done before any activity starts, so a bind made in onCreate already finds the binder,
        // and runUntil skips that bind's intent.
        host.bindable(AudioCacheService.class);
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // Copied once into the files directory as "<screen>.playlist", before the first run,
            // so both starts load it.
            Files.copy(new File(playlist).toPath(), new File(host.app.getFilesDir(), screen + ".playlist").toPath());
        }
        for (int run = 1; run <= 2; run++) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
            // The screen must extend AudioplayerActivity, or this cast throws ClassCastException.
            AudioplayerActivity activity = (AudioplayerActivity) controller.get();
            RecyclerView grid = activity.findViewById(R.id.track_grid);
            // Throws AssertionError if no row appears within ten seconds.
            host.runUntil(() -> grid.getChildCount() > 0);
            System.out.println((run == 1 ? "First" : "Second") + " start of " + screen + " \"" + activity.getTitle()
                    + "\" shows: " + String.join(", ", shown(grid)));
            // Relative to the working directory: screen X on run 2 gives target/screens/X-2.png.
            File png = new File("target/screens/" + screen + "-" + run + ".png");
            screenshot(activity.getWindow().getDecorView(), png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
            if (run == 2) {
                // The tap comes before the long press; a missing property reads as 0 and skips
                // that step.
                act(activity, grid, Integer.getInteger("tap", 0), false);
                act(activity, grid, Integer.getInteger("hold", 0), true);
            }
            // Tears the activity down so the next run builds a fresh one, while the services keep
            // running.
            controller.pause().stop().destroy();
        }
        // Destroys the services and drops any started intents still queued.
        host.close();
    }

    /**
     * Lists only the rows the grid has laid out, not every adapter item; each row must be a
     * TextView.
     */
    private static List<String> shown(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Taps or long-presses the track at position (from 1), and prints what follows. */
    private void act(AudioplayerActivity activity, RecyclerView grid, int position, boolean hold) throws Exception {
        if (position <= 0) return;
        // Property 3 is adapter position 2; only a row the grid has laid out has a view holder
        // here.
        View cell = grid.findViewHolderForAdapterPosition(position - 1).itemView;
        System.out.println((hold ? "Long press on " : "Tap on ") + ((TextView) cell).getText());
        if (hold) {
            cell.performLongClick();
        } else {
            cell.performClick();
        }
        try {
            // A hold waits for the info dialog or a toast; a tap waits until SoundboardService
            // exists and reports Playing.
            host.runUntil(hold ? () -> info(activity) != null || ShadowToast.getTextOfLatestToast() != null : () -> {
                SoundboardService player = host.running(SoundboardService.class);
                return player != null && player.playbackState == PlaybackState.Playing;
            });
        } catch (AssertionError e) {
            System.out.println("Nothing followed within ten seconds.");
        }
        if (hold) {
            System.out.println(info(activity) != null ? "Track info:\n" + info(activity) : "Toast: " + ShadowToast.getTextOfLatestToast());
        } else {
            SoundboardService player = host.running(SoundboardService.class);
            if (player != null && player.playbackState == PlaybackState.Playing) {
                // The text of the notification the service last put in the foreground.
                System.out.println("Notification: " + shadowOf(player).getLastForegroundNotification().extras
                        .getString(android.app.Notification.EXTRA_TEXT));
                // For a remote track cached by the named audio cache, this is the cached file's
                // path, not the URL.
                System.out.println("Source: " + player.source);
            }
        }
    }

    /** The text of the track info dialog, when it shows. */
    private static String info(AudioplayerActivity activity) {
        // Null when the dialog is not showing or its text view does not exist yet.
        return activity.showingTrackInfo && activity.trackInfoText != null ? activity.trackInfoText.getText().toString() : null;
    }

    /**
     * A plain stand-in for the device's renderer: paints each shown view's solid background and
     * its text, at the place the layout gave it.
     */
    private static void screenshot(View root, File file) throws IOException {
        // Sized to the laid-out decor view.
        BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // Areas with no solid background stay white.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        paint(root, g);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static void paint(View view, Graphics2D g) {
        // Invisible or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        // Window coordinates, so the recursion needs no offsets from parents.
        view.getLocationInWindow(at);
        Drawable background = view.getBackground();
        // Only the drawable for the view's current state is painted.
        if (background instanceof StateListDrawable) background = background.getCurrent();
        // Only solid colours are painted; any other drawable leaves the area as it was.
        Integer color = background instanceof ColorDrawable ? Integer.valueOf(((ColorDrawable) background).getColor())
                : background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null
                ? Integer.valueOf(((GradientDrawable) background).getColor().getDefaultColor()) : null;
        if (color != null) {
            g.setColor(new Color(color, true));
            g.fillRect(at[0], at[1], view.getWidth(), view.getHeight());
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            g.setColor(new Color(text.getCurrentTextColor(), true));
            // The pixel text size becomes the AWT point size, for example 42.0 gives 42.
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.round(text.getTextSize())));
            FontMetrics metrics = g.getFontMetrics();
            String value = text.getText().toString();
            // Any other horizontal gravity is drawn from the left padding.
            boolean centered = (text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
            // At x 10, width 200 and text width 80, centred text starts at 10 + 60 = 70.
            int x = centered ? at[0] + (view.getWidth() - metrics.stringWidth(value)) / 2 : at[0] + text.getPaddingLeft();
            // The baseline for centred text: height 100, ascent 30 and descent 8 put it 61 below
            // the top.
            int y = centered ? at[1] + (view.getHeight() + metrics.getAscent() - metrics.getDescent()) / 2
                    : at[1] + text.getPaddingTop() + metrics.getAscent();
            g.drawString(value, x, y);
        }
        // Children paint after their parent, so they cover its background.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                paint(((ViewGroup) view).getChildAt(i), g);
            }
        }
    }
}
