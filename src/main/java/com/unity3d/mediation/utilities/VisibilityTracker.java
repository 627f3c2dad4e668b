package com.unity3d.mediation.utilities;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Watches, while started, whether a view is on screen.
 */
public class VisibilityTracker implements ViewTreeObserver.OnPreDrawListener {
    /**
     * The view watched.
     */
    public final View view;

    /**
     * Whether the view was on screen when last drawn.
     */
    public final AtomicBoolean visible = new AtomicBoolean(false);

    /**
     * @param view The view to watch.
     */
    public VisibilityTracker(View view) {
        this.view = view;
    }

    /**
     * Starts watching.
     */
    public void start() {
        view.getViewTreeObserver().addOnPreDrawListener(this);
        onPreDraw();
    }

    /**
     * Stops watching.
     */
    public void stop() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        visible.set(false);
    }

    @Override
    public boolean onPreDraw() {
        visible.set(view.isShown() && view.getGlobalVisibleRect(new Rect()));
        return true;
    }
}
