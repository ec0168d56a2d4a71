/*
 * Extends the AppEntry activity to lay a full-screen splash overlay, with a tappable chat-link
 * button, over the game's content, and to fade it out after a fixed hold. The first content change
 * or focus gain calls attachSplash, which builds the overlay once per instance; only the
 * content-change path calls scheduleRelease, which posts fadeOutSplash on a main-looper handler.
 * The fields overlay, telegramButton and splashShown are the shared state: a non-null overlay
 * marks the splash as up for dispatchKeyEvent and the deferred placement, and fadeOutSplash clears
 * overlay and telegramButton before animating. placeTelegramButton re-fits the button whenever the
 * overlay's size changes.
 */
package com.lorrarel.trilogy;

import air.com.adobe.appentry.AppEntry;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a splash image on top of the game for six seconds, then fades it out.
 * A button placed on the splash opens the Telegram link when tapped.
 */
public class AIRAppEntry extends AppEntry
{
    private static final long HOLD_MS = 6000L;
    private static final long FADE_MS = 450L;
    /**
     * Width-to-height ratio of the splash image; placeTelegramButton uses it to find the rectangle
     * the FIT_CENTER image actually fills.
     */
    private static final float SPLASH_ASPECT = 1024f / 768f;
    /**
     * Button side as a fraction of the fitted image's shorter edge, and its top as a fraction of
     * the fitted image's height.
     */
    private static final float BUTTON_SIDE = 0.155f;
    private static final float BUTTON_TOP = 0.6f;

    private static final String TELEGRAM_URL = "https://t.me/example_port_chat";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when the instance is constructed, so the hold counts from then, not from when the splash
     * is attached.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * Never reset, so the overlay is built at most once per activity instance.
     */
    private boolean splashShown;
    private boolean releaseScheduled;
    private View overlay;
    private ImageView telegramButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();
        attachSplash();
        // Only this path schedules the fade; attaching through onWindowFocusChanged alone does
        // not.
        scheduleRelease();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            attachSplash();
        }
    }

    private void attachSplash()
    {
        if (splashShown || isFinishing())
        {
            return;
        }
        splashShown = true;

        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        final ImageView splashImage = new ImageView(this);
        splashImage.setImageResource(R.drawable.splash_landscape);
        splashImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(splashImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Sized and positioned in placeTelegramButton.
        telegramButton = new ImageView(this);
        telegramButton.setImageResource(R.drawable.port_telegram);
        telegramButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        telegramButton.setContentDescription(getString(R.string.port_telegram));
        telegramButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openTelegram();
            }
        });
        // Returning false leaves the event unconsumed, so the click listener still fires; the
        // alpha change is only press feedback.
        telegramButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.6f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
        // Placeholder 1x1 size until the overlay has a real size to fit against.
        root.addView(telegramButton, new FrameLayout.LayoutParams(1, 1));

        overlay = root;
        addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                // Reacts only to size changes, such as a rotation, not to pure moves.
                if ((right - left) != (oldRight - oldLeft)
                    || (bottom - top) != (oldBottom - oldTop))
                {
                    placeTelegramButton(root.getWidth(), root.getHeight());
                }
            }
        });
        // Runs after the first layout, when getWidth and getHeight are non-zero; the overlay check
        // skips it if the fade has already begun.
        root.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (overlay != null)
                {
                    placeTelegramButton(root.getWidth(), root.getHeight());
                }
            }
        });
    }

    private void placeTelegramButton(int containerWidth, int containerHeight)
    {
        // Zero sizes occur before layout, and a null button means the fade has started.
        if (telegramButton == null || containerWidth <= 0 || containerHeight <= 0)
        {
            return;
        }
        float fittedWidth = containerWidth;
        float fittedHeight = containerHeight;
        float left = 0f;
        float top = 0f;
        // A container wider than the image ratio gets side bars, otherwise top and bottom bars.
        // For 1920x1080: 1.78 > 1.33, so fittedWidth = 1440 and left = 240. For 1080x1920:
        // fittedHeight = 810 and top = 555.
        if (fittedWidth / fittedHeight > SPLASH_ASPECT)
        {
            fittedWidth = fittedHeight * SPLASH_ASPECT;
            left = (containerWidth - fittedWidth) / 2f;
        }
        else
        {
            fittedHeight = fittedWidth / SPLASH_ASPECT;
            top = (containerHeight - fittedHeight) / 2f;
        }

        // 1920x1080 gives round(1080 * 0.155) = 167; 1080x1920 gives round(810 * 0.155) = 126.
        int side = Math.round(Math.min(fittedWidth, fittedHeight) * BUTTON_SIDE);
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) telegramButton.getLayoutParams();
        // Skips setLayoutParams, and the layout pass it requests, when the size is already right.
        // TOP|START gravity makes setX and setY offsets from the overlay's top-left corner.
        if (params.width != side || params.height != side)
        {
            params.width = side;
            params.height = side;
            params.gravity = Gravity.TOP | Gravity.START;
            telegramButton.setLayoutParams(params);
        }
        // Centred horizontally in the fitted image and placed 60% down it: 1920x1080 gives x = 240
        // + (1440 - 167) / 2 = 876.5 and y = 648.
        telegramButton.setX(left + (fittedWidth - side) / 2f);
        telegramButton.setY(top + fittedHeight * BUTTON_TOP);
    }

    private void openTelegram()
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_URL));
            // Starts the viewer in its own task rather than on top of this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Throwable ignored)
        {
            // Nothing to do if the link can't be opened.
        }
    }

    private void scheduleRelease()
    {
        if (releaseScheduled)
        {
            return;
        }
        releaseScheduled = true;
        long elapsed = System.currentTimeMillis() - startedAt;
        // Clamped at zero, so a late call fades at once. Content changing 1500 ms after
        // construction gives a delay of 4500 ms.
        long delay = Math.max(0L, HOLD_MS - elapsed);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                fadeOutSplash();
            }
        }, delay);
    }

    private void fadeOutSplash()
    {
        // Clearing the fields first makes dispatchKeyEvent, the deferred placement and later calls
        // treat the splash as gone during the fade; a second call then returns early.
        final View view = overlay;
        // Stop treating the splash as shown as soon as the fade starts.
        overlay = null;
        telegramButton = null;
        if (view == null)
        {
            return;
        }
        view.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable()
        {
            @Override
            public void run()
            {
                // Remove on a later frame rather than inside the animation callback.
                view.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The parent is null if the view was already detached, and then nothing is
                        // removed.
                        ViewGroup parent = (ViewGroup) view.getParent();
                        if (parent != null)
                        {
                            parent.removeView(view);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onDestroy()
    {
        // Drops the pending fade so it cannot run against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Swallow the hardware back key release while the splash is up. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (overlay != null && event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Only the release is consumed; the back key's press still reaches
            // super.dispatchKeyEvent.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
