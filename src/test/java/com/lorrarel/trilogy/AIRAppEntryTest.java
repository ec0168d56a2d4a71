/*
 * Drives the game's entry activity through Robolectric and checks the splash overlay that it lays
 * over the game's content view, along with the Telegram button placed on the splash artwork, the
 * fade, and how the back key is handled. launch() must run first in each test because every view
 * helper reads the activity that it sets. The main looper is idled by hand, so posted clicks,
 * layout and the timed fade happen only when idle or idleUntil runs it.
 */
package com.lorrarel.trilogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * At Robolectric's default density of one pixel per dp, this screen gives the 2400x1080 pixel
 * overlay that buttonSitsOnTheArtwork expects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w2400dp-h1080dp")
public class AIRAppEntryTest
{
    /**
     * This is taken when the test instance is built, before the activity exists, and idleUntil
     * measures its delays from this time.
     */
    private final long constructedAt = SystemClock.uptimeMillis();
    private final ActivityController<AIRAppEntry> controller =
            Robolectric.buildActivity(AIRAppEntry.class);
    private AIRAppEntry activity;

    /** Starts the activity as Android does and lets the first layout run. */
    private void launch()
    {
        activity = controller.setup().get();
        idle(0);
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the given time after the activity's construction. */
    private void idleUntil(long sinceConstruction)
    {
        // The delay is reduced by whatever time earlier idling has already used up, so each call
        // lands at a fixed offset from construction.
        idle(constructedAt + sinceConstruction - SystemClock.uptimeMillis());
    }

    private ViewGroup content()
    {
        return activity.findViewById(android.R.id.content);
    }

    private FrameLayout overlay()
    {
        // Index 0 of the content view holds the game's view, and index 1 holds the overlay that
        // the activity adds over it.
        return (FrameLayout) content().getChildAt(1);
    }

    private ImageView button()
    {
        // Index 0 of the overlay holds the splash image, and index 1 holds the button.
        return (ImageView) overlay().getChildAt(1);
    }

    private void assertButtonAt(int side, float x, float y)
    {
        assertEquals(side, button().getWidth());
        assertEquals(side, button().getHeight());
        assertEquals(x, button().getX(), 0.01f);
        assertEquals(y, button().getY(), 0.01f);
    }

    private void touch(View view, int action)
    {
        long now = SystemClock.uptimeMillis();
        // The point (10, 10) is in the view's own coordinates, so the touch lands inside the
        // button.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0));
    }

    private boolean pressBack()
    {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the result of the key-up event is returned, because that is the event the back-key
        // handling answers.
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsOneSplashOverTheGame()
    {
        launch();
        assertEquals(2, content().getChildCount());
        assertEquals(0xff000000, ((ColorDrawable) overlay().getBackground()).getColor());
        ImageView splash = (ImageView) overlay().getChildAt(0);
        assertEquals(ImageView.ScaleType.FIT_CENTER, splash.getScaleType());
        assertEquals(R.drawable.splash_landscape,
                shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.port_telegram,
                shadowOf(button().getDrawable()).getCreatedFromResId());
        assertEquals("Telegram", button().getContentDescription());

        // Calling these hooks again must not add a second overlay, so the child count has to stay
        // at two.
        activity.onContentChanged();
        activity.onWindowFocusChanged(true);
        assertEquals(2, content().getChildCount());
    }

    @Test
    public void buttonSitsOnTheArtwork()
    {
        launch();
        assertEquals(2400, overlay().getWidth());
        assertEquals(1080, overlay().getHeight());
        // At 2400x1080 the view is wider than 4:3, so the artwork is 1440x1080 with bars of 480 at
        // each side. The button's side, 167, is 0.116 of 1440. Its x is 480 plus 0.442 of 1440,
        // and its y is 0.6 of 1080. These are the same fractions of the artwork as in the tall
        // case.
        assertButtonAt(167, 1116.5f, 648f);
    }

    @Test
    public void tallOverlayPlacesTheButtonAgain()
    {
        launch();
        // 1000x1080 is taller than 4:3: the artwork is 1000x750 with bars of 165 above and below.
        overlay().setLayoutParams(new FrameLayout.LayoutParams(1000, 1080));
        idle(0);
        assertButtonAt(116, 442f, 615f);
    }

    @Test
    public void tapDimsTheButtonAndOpensTelegram()
    {
        launch();
        touch(button(), MotionEvent.ACTION_DOWN);
        assertEquals(0.6f, button().getAlpha(), 0f);
        touch(button(), MotionEvent.ACTION_UP);
        assertEquals(1f, button().getAlpha(), 0f);
        // A click is posted to the looper on the up event, so the looper must run before the
        // Telegram intent is started.
        idle(0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://t.me/example_port_chat", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void cancelledPressComesBackAndUnopenableLinkIsIgnored()
    {
        launch();
        touch(button(), MotionEvent.ACTION_DOWN);
        touch(button(), MotionEvent.ACTION_CANCEL);
        assertEquals(1f, button().getAlpha(), 0f);

        // With this setting, starting an intent that no activity can handle throws, and the
        // activity must catch that and carry on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        button().performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void splashFadesAwaySixSecondsAfterConstruction()
    {
        launch();
        View game = content().getChildAt(0);
        FrameLayout overlay = overlay();
        idleUntil(5990);
        assertEquals(1f, overlay.getAlpha(), 0f);

        // The fade starts at 6000 ms and runs for 450 ms, and the extra 100 ms lets the end action
        // remove the overlay.
        idleUntil(6000 + 450 + 100);
        assertEquals(0f, overlay.getAlpha(), 0f);
        assertEquals(450, overlay.animate().getDuration());
        assertNull(overlay.getParent());
        assertEquals(1, content().getChildCount());
        assertSame(game, content().getChildAt(0));
    }

    @Test
    public void destroyDropsThePendingFade()
    {
        launch();
        FrameLayout overlay = overlay();
        controller.pause().stop().destroy();
        // This is well past the 6000 ms mark, so a fade that was still scheduled would already
        // have lowered the alpha.
        idle(10000);
        assertEquals(1f, overlay.getAlpha(), 0f);
    }

    @Test
    public void backIsHeldWhileTheSplashShows()
    {
        launch();
        // While the splash shows, the back key is consumed without finishing the activity.
        assertTrue(pressBack());
        assertFalse(activity.isFinishing());

        idleUntil(6000);
        pressBack();
        assertTrue(activity.isFinishing());
    }
}
