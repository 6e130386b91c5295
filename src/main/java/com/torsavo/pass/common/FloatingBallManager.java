/*
 * Builds a draggable floating ball (a scaled icon inside a FrameLayout) and places it in an
 * activity's content view. The constructor only creates the views and records the activity's
 * content layout as `container`; the ball appears only after `setAttached(activity, true)` adds
 * it. While shown, a drag moves it, a release slides it to the nearer side edge, and after two
 * idle seconds it slides half off that edge and fades to half opacity. A quick tap sends
 * `PassHelper.MSG_OPEN_USER_CENTER` to the handler given at construction. `container` and the
 * view's own `parentLayout` must stay in step, because layout updates during movement go through
 * `parentLayout`.
 */
package com.torsavo.pass.common;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

public class FloatingBallManager {

    /**
     * Passed to `PassHelper.scaleBitmap` as both width and height, so the icon is square whatever
     * the source bitmap's shape.
     */
    private static final int ICON_SIZE = 45;

    private FloatingBallView view;
    private FloatingIcon icon;
    private Activity activity;
    /**
     * Layout the ball belongs to, or is meant to be added to. It is set in the constructor before
     * the view is added anywhere, and `attachToLayout` relies on comparing it with the view's real
     * parent.
     */
    private FrameLayout container;

    public FloatingBallManager(Activity activity, Bitmap bitmap, Handler handler) {
        this.activity = activity;
        container = findContentLayout(activity);
        initViews(bitmap, handler);
    }

    /**
     * Looks up the content layout of the given activity, which may differ from the one used at
     * construction. The view is then moved into that layout or taken out of it.
     */
    public void setAttached(Activity activity, boolean isAttached) {
        FrameLayout layout = findContentLayout(activity);
        if (isAttached) {
            attachToLayout(layout);
        } else {
            detachFromLayout(layout);
        }
    }

    public void setIconVisible(boolean isVisible) {
        if (icon != null) {
            icon.setIconVisible(isVisible);
        }
    }

    /**
     * Must run before any attach, because `attachToLayout` does nothing while `view` is null.
     */
    private void initViews(Bitmap bitmap, Handler handler) {

        Bitmap resizedBitmap = PassHelper.scaleBitmap(ICON_SIZE, ICON_SIZE, bitmap);
        icon = new FloatingIcon(activity);
        icon.setImageBitmap(resizedBitmap);
        view = new FloatingBallView(activity, handler);
        view.addView(icon);
        // Starting gravity puts the ball at the left edge, centred vertically; later movement is
        // applied with `setX`/`setY` on top of this placement.
        view.setLayoutParams(createLayoutParams());
    }


    private void attachToLayout(FrameLayout parentLayout) {
        // A null layout or view only records the target, so a later call with a real layout can
        // still attach.
        if (parentLayout == null || view == null) {
            container = parentLayout;
            return;
        }

        // Already attached here: adding again would make Android throw, because a view may have
        // only one parent.
        if (view.getParent() == parentLayout) {
            return;
        }

        // Takes the view out of its previous layout before it is added to the new one.
        if (container != null && view.getParent() == container) {
            container.removeView(view);
        }
        container = parentLayout;
        parentLayout.addView(view);
        view.setParentLayout(container);
        // Restarts an edge snap that was still running when the view left its previous layout.
        view.resumeSnap();
    }

    private void detachFromLayout(FrameLayout parentLayout) {
        if (view != null && parentLayout != null) {
            // Removes the view from the given layout first, then from whatever parent still holds
            // it, so the view ends with no parent even when it sat in another layout.
            parentLayout.removeView(view);
            ViewGroup viewParent = (ViewGroup) view.getParent();
            if (viewParent != null) {
                viewParent.removeView(view);
            }
        }

        // `container` is cleared only when it is the layout being detached; the view is then told
        // its new parent, so `updateLayoutPosition` stops updating a layout it has left.
        if (container == parentLayout) {
            container = null;
        }
        if (view != null) {
            view.setParentLayout(container);
        }
    }

    /**
     * Returns fresh params on every call; `updateLayoutPosition` reapplies them on each move,
     * which keeps the gravity fixed while the position comes from `setX`/`setY`.
     */
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        return params;
    }

    /**
     * Returns the decor view's `android.R.id.content` layout, or null for a null activity or any
     * exception thrown during the lookup.
     */
    private FrameLayout findContentLayout(Activity activity) {
        if (activity == null) {
            return null;
        }
        try {
            Window window = activity.getWindow();
            return window.getDecorView().findViewById(android.R.id.content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Handles touch, drag clamping, edge snapping and the idle half-hide. Position changes go
     * through `moveBy`/`setX`/`setY` and are pushed to `parentLayout`.
     */
    private class FloatingBallView extends FrameLayout {

        /**
         * Upper limit in milliseconds between touch-down and release for the gesture to count as a
         * tap.
         */
        private static final int ANIM_DELAY = 150;

        private Handler handler;
        /**
         * View position at touch-down; `dragTo` adds the finger's displacement to these values.
         */
        private float startX, startY;
        private long touchDownTime;
        protected SnapAnimator snapper;
        /**
         * Rightmost x the view may snap to: screen width minus view width.
         */
        protected int maxX;
        /**
         * Smallest allowed y, equal to the status bar height, so a drag cannot move the ball under
         * the status bar.
         */
        private int topBound;
        private int maxY;
        private float touchDownRawX;
        private float touchDownRawY;
        private FrameLayout parentLayout;
        /**
         * Set once the fade listener has started the half-off-screen slide. It stops the slide
         * from restarting on every frame, and it tells `SnapAnimator.run` not to start another
         * fade.
         */
        private boolean snapStarted = false;
        /**
         * True from release until a snap finishes, so `resumeSnap` knows a snap was cut short.
         */
        private boolean isSnapping = false;
        private ValueAnimator fadeAnimator;

        public FloatingBallView(Context context, Handler handler) {
            super(context);
            this.handler = handler;
            initView();
        }

        public void resumeSnap() {
            if (isSnapping) {
                snapToEdge();
            }
        }

        public void setParentLayout(FrameLayout parentLayout) {
            this.parentLayout = parentLayout;
        }

        private void updateLayoutPosition() {
            if (parentLayout != null) {
                parentLayout.updateViewLayout(this, createLayoutParams());
            }
        }

        private void initView() {
            snapper = new SnapAnimator();
            // `updateBounds` runs here before layout, when `getWidth()` is still 0, so `maxX` is
            // only a first estimate until the next touch-down.
            topBound = PassHelper.getStatusBarHeight(getContext());
            setClickable(true);
            updateBounds();
            // The idle fade starts at construction, so an untouched ball half-hides about two
            // seconds after it is created.
            startFadeAnimation();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.view.View#onTouchEvent(android.view.MotionEvent)
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event == null) {
                return false;
            }
            // Every event is consumed so that MOVE and UP keep arriving after DOWN.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    recordTouchDown(event);
                    // Bounds are refreshed on each touch because the view's width is only known
                    // after layout and the screen size can change.
                    updateBounds();
                    // Stops any snap or half-hide slide and restores full opacity, so the ball
                    // stays under the finger and fully visible.
                    snapper.cancelAnimation();
                    setAlpha(1);
                    cancelFadeAnimation();
                    break;
                case MotionEvent.ACTION_UP:
                    // The snap runnable is only posted here, not run, so setting `isSnapping`
                    // right after still takes effect before the first step.
                    snapToEdge();
                    isSnapping = true;
                    // Whether this was a tap depends only on time since touch-down, not on
                    // distance moved.
                    if (isClickGesture()) {
                        sendClickMessage();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragTo(event);
                    break;
                default:
                    break;
            }
            return true;
        }

        protected void sendClickMessage() {
            Message msg = new Message();
            msg.what = PassHelper.MSG_OPEN_USER_CENTER;
            handler.sendMessage(msg);
        }

        protected boolean isClickGesture() {
            // Example: down at 1000 ms and up at 1120 ms gives 120 < 150, so it counts as a tap;
            // up at 1200 ms does not.
            return System.currentTimeMillis() - touchDownTime < ANIM_DELAY;
        }

        /**
         * Move the view when dragging
         *
         * @param event
         */
        private void dragTo(MotionEvent event) {
            // Example: start x 100, raw down x 300, raw now 340 gives x 140. X has no clamp here,
            // because the release snaps it back to an edge.
            float moveX = startX + event.getRawX() - touchDownRawX;
            setX(moveX);
            float moveY = startY + event.getRawY() - touchDownRawY;
            if (moveY < topBound) {
                moveY = topBound;
            }
            // Example: maxY 1920 and height 120 cap y at 1800, so the bottom of the ball stays on
            // screen.
            if (moveY > maxY - getHeight()) {
                moveY = maxY - getHeight();
            }
            setY(moveY);
            updateLayoutPosition();
        }

        /**
         * Record the coordinates of the touch point
         */
        private void recordTouchDown(MotionEvent event) {
            startX = getX();
            startY = getY();
            touchDownRawX = event.getRawX();
            touchDownRawY = event.getRawY();
            touchDownTime = System.currentTimeMillis();
        }

        /**
         * Update the movement bounds from the screen size
         */
        protected void updateBounds() {
            // Uses the current width, so before layout `maxX` equals the full screen width.
            maxX = PassHelper.getScreenWidth(getContext()) - getWidth();
            maxY = PassHelper.getScreenHeight(getContext());
        }

        /**
         * Move the view to the edge of the screen
         */
        public void snapToEdge() {
            float finalX;
            // Keeps the current y and moves only horizontally, to x 0 or to `maxX`.
            if (isOnLeftHalf()) {
                finalX = 0;
            } else {
                finalX = maxX;
            }
            snapper.startAnimation(finalX, getY());
        }

        /**
         * Whether on the left half of the screen
         */
        protected boolean isOnLeftHalf() {
            // Integer halving: with `maxX` 981 the split is at 490.
            int halfWidth = maxX / 2;
            return getX() < halfWidth;
        }

        /**
         * Start the delay animation to hide
         */
        private void startFadeAnimation() {
            cancelFadeAnimation();
            // An alpha at or below 0.5 means the ball has already faded, so no new fade starts.
            if (getAlpha() <= 0.5f) {
                return;
            }
            fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.5f);
            fadeAnimator.setDuration(300);
            fadeAnimator.setStartDelay(2000);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // On the first animation frame, starts a slide that leaves half the ball past
                    // the nearer edge. For width 120 that is x -60 on the left or `maxX` + 60 on
                    // the right.
                    if (!snapStarted) {
                        float finalX;
                        if (isOnLeftHalf()) {
                            finalX = -getWidth() / 2;
                        } else {
                            finalX = maxX + getWidth() / 2;
                        }
                        snapper.startAnimation(finalX, getY());
                        snapStarted = true;
                    }
                    setAlpha((float) animation.getAnimatedValue());
                }
            });
            fadeAnimator.start();
        }

        /**
         * Cancel hiding animation
         */
        private void cancelFadeAnimation() {
            // Clearing the flag lets the next finished edge snap start a new fade.
            snapStarted = false;
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
        }

        /**
         * Move the view by the given offset and update its layout
         */
        private void moveBy(float dx, float dy) {
            // Each snap step moves the view by an offset and then pushes the layout update.
            setX(getX() + dx);
            setY(getY() + dy);
            updateLayoutPosition();
        }

        /**
         * An animator that move the view to the edge of the screen
         */
        protected class SnapAnimator implements Runnable {

            private long startTime;
            private float targetX;
            private float targetY;
            private Handler handler;

            SnapAnimator() {
                handler = new Handler(Looper.getMainLooper());
            }

            void startAnimation(float targetX, float targetY) {
                this.targetX = targetX;
                this.targetY = targetY;
                // Restarting resets the clock, so a new target always gets the full 400 ms.
                startTime = System.currentTimeMillis();
                handler.post(this);
            }

            @Override
            public void run() {

                // Stops once the view's root is no longer attached to a window, so the runnable
                // stops reposting after the view is removed.
                if (getRootView() == null || getRootView().getParent() == null) {
                    return;
                }
                float duration = 400;
                // Each step covers a fraction of the remaining distance, and that fraction grows
                // with elapsed time. This gives an ease-out motion that lands exactly on target
                // when the fraction reaches 1. Example: at 100 ms the fraction is 0.25, so the
                // view moves a quarter of the remaining gap.
                float fraction = Math.min(1, (System.currentTimeMillis() - startTime) / duration);
                float dx = (targetX - getX()) * fraction;
                float dy = (targetY - getY()) * fraction;
                FloatingBallView.this.moveBy(dx, dy);

                if (fraction < 1) {
                    FloatingBallView.this.isSnapping = true;
                    handler.post(this);
                } else {
                    // A finished edge snap (not the half-hide slide) starts the idle fade timer;
                    // the half-hide slide simply ends.
                    if (!snapStarted) {
                        FloatingBallView.this.isSnapping = false;
                        startFadeAnimation();
                    } else {
                        FloatingBallView.this.isSnapping = false;
                    }
                }
            }

            private void cancelAnimation() {
                // Drops any queued step, so the view stays where the last step left it.
                handler.removeCallbacks(this);
            }
        }
    }
}
