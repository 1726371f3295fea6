/*
 * Makes one Button, TextView or LinearLayout flash by fading its background color to red and back,
 * then puts the original background back. blink() saves the view's current background Drawable and
 * starts an endless color animation whose update listener repaints the view on every frame.
 * unblink() stops that animation and restores the saved Drawable. The blinking flag makes repeated
 * calls to either method do nothing, so each blink() needs one unblink() before the view regains
 * its background.
 */
package com.mellabex.driverslibrary.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Blinker {
    private Button button;
    private TextView textView;
    private LinearLayout linearLayout;
    /**
     * Held between blink() and unblink() so the original drawable, not just a color, can be
     * restored.
     */
    private Drawable backgroundSaved = null;
    private ValueAnimator backgroundAnimator = null;

    private boolean blinking = false;
    /**
     * Start and end color of each cycle. It stays 0, which is transparent in ARGB, for the Button
     * and TextView constructors, so those fade from transparent to red and back.
     */
    private int color = 0;

    public Blinker(Button button) {
        this.button = button;
    }


    public Blinker(TextView textView) {
        this.textView = textView;
    }

    public Blinker(LinearLayout linearLayout, int color) {
        this.linearLayout = linearLayout;
        this.color = color;
    }

    public boolean isBlinking() {
        return blinking;
    }

    public void blink() {
        if (button == null && textView == null && linearLayout == null)
            return;

        if (blinking)
            return;

        blinking = true;

        if (button != null)
            backgroundSaved = button.getBackground();
        if (textView != null)
            backgroundSaved = textView.getBackground();
        if (linearLayout != null)
            backgroundSaved = linearLayout.getBackground();

        // Three keyframes give one cycle of color, red, color. With RESTART and 1000 ms, each
        // second runs the full fade there and back.
        backgroundAnimator = ValueAnimator.ofObject(
                new ArgbEvaluator(),
                color,
                Color.RED,
                color);
        backgroundAnimator.setRepeatCount(ValueAnimator.INFINITE);
        backgroundAnimator.setRepeatMode(ValueAnimator.RESTART);
        backgroundAnimator.setDuration(1000);
        backgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (button != null)
                    button.setBackgroundColor((Integer) animator.getAnimatedValue());
                if (textView != null)
                    textView.setBackgroundColor((Integer) animator.getAnimatedValue());
                if (linearLayout != null)
                    linearLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        backgroundAnimator.start();
    }

    public void unblink() {
        if (!blinking)
            return;

        blinking = false;

        // end() jumps to the last frame while the listener is still attached, and the listener is
        // removed only afterwards. That makes setBackground below the final write to the view.
        backgroundAnimator.end();
        backgroundAnimator.removeAllUpdateListeners();

        if (button != null)
            button.setBackground(backgroundSaved);
        if (textView != null)
            textView.setBackground(backgroundSaved);
        if (linearLayout != null)
            linearLayout.setBackground(backgroundSaved);

        backgroundSaved = null;
        backgroundAnimator = null;
    }


}
