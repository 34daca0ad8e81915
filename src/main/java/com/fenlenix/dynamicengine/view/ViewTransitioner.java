/*
 * Animates page changes in a ViewFlipper: showView adds the new page's view, plays a named in/out
 * animation pair, or none when animations are disabled, flips to the new view and removes older
 * views. Transitions are registered by name at construction, each loading its animations with the
 * configured start offset, and unknown names fall back to the configured default. The stored
 * callback runs when the incoming animation ends, from a posted runnable when animations are
 * disabled, or at once when the flipper holds one view.
 */
package com.fenlenix.dynamicengine.view;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.fenlenix.dynamicengine.R;
import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;

import java.util.HashMap;

public class ViewTransitioner implements Animation.AnimationListener {

    private interface Transition {
        public void play();
    }

    public interface TransitionCallback {
        void onTransitionEnd();
    }

    private final ViewFlipper flipper;
    private final Context context;
    private final HashMap<String, Transition> transitions;
    /**
     * Only the latest callback is held, so onAnimationEnd calls whichever one the most recent
     * showView set.
     */
    private TransitionCallback callback;

    public ViewTransitioner(Context context, ViewFlipper flipper) {
        this.flipper = flipper;
        this.context = context;
        transitions = new HashMap<String, ViewTransitioner.Transition>();
        registerTransitions();
    }

    /**
     * Removes the specified view from its parent
     * @param view the view to detach
     * @return the same {@code view} object
     */
    private View detachFromParent(View view) {
        // A view still attached elsewhere can't be added to the flipper, because a view has at
        // most one parent.
        if (view.getParent() != null) {
            AppLogger.info("view have already a parent");
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    /**
     * Registers default transitions
     */
    private void registerTransitions() {
        registerTransition("slideEW", R.anim.push_left_in, R.anim.push_left_out, AppConfig.getInstance().getTransitionStartOffset());
        registerTransition("slideWE", R.anim.push_right_in, R.anim.push_right_out, AppConfig.getInstance().getTransitionStartOffset());
        registerTransition("dissolve", R.anim.fadein, R.anim.fadeout, AppConfig.getInstance().getTransitionStartOffset());
        // noTransition uses its own start offset setting, separate from the other five
        // transitions.
        registerTransition("noTransition", R.anim.no_transition_in, R.anim.no_transition_out, AppConfig.getInstance().getNoTransitionStartOffset());
        registerTransition("slideNS", R.anim.movein, R.anim.moveout, AppConfig.getInstance().getTransitionStartOffset());
        registerTransition("slideSN", R.anim.moveinbottom, R.anim.moveoutbottom, AppConfig.getInstance().getTransitionStartOffset());
    }

    /**
     * Sets the specified transition as the currently displayed one.
     * The configured default transition will be used when {@code transitionId}
     * does not refer to a valid transition type.
     * 
     * @param transitionId a string value identifying the transition to apply.
     */
    private void runTransition(String transitionId) {
        // Example: null, "", or an unregistered name like "spin" all resolve to the configured
        // default transition name.
        if (transitionId == null || transitionId.length() == 0) {
            transitionId = AppConfig.getInstance().getTransitionName();
        }
        Transition transition = transitions.get(transitionId);
        if (transition == null) {
            transition = transitions.get(AppConfig.getInstance().getTransitionName());
        }
        transition.play();
    }

    private void registerTransition(final String tag, final int transitionForwardInResource, final int transitionForwardOutResource, final int offset) {
        if (tag == null || tag.length() == 0) {
            return;
        }
        Transition transition = new Transition() {
            public void play() {
                // Animations are reloaded on each play, so every transition starts from fresh
                // Animation objects with the offset applied.
                flipper.clearAnimation();
                Animation outAnim = AnimationUtils.loadAnimation(context, transitionForwardOutResource);
                outAnim.setStartOffset(offset);
                flipper.setOutAnimation(outAnim);
                Animation inAnim = AnimationUtils.loadAnimation(context, transitionForwardInResource);
                inAnim.setStartOffset(offset);
                flipper.setInAnimation(inAnim);
                // Only the incoming animation reports its end, so the callback fires once per
                // transition.
                inAnim.setAnimationListener(ViewTransitioner.this);
            }
        };
        transitions.put(tag, transition);
    }
    
    // The flag that setAnimationDisabled sets turns page transitions off on KitKat and later.
    private boolean isAnimationDisabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppConfig.getInstance().isAnimationDisabled();
    }
    
    public void showView(LoadedPage page, TransitionCallback callback) {
        this.callback = callback;
        View view = detachFromParent(page.getView().getView());
        flipper.addView(view);
        // The count is taken after the add, so 1 means this is the first page and nothing is
        // animated.
        int childCount = flipper.getChildCount();

        if (childCount > 1) {
            if (isAnimationDisabled()) {
                flipper.clearAnimation();
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
                // Posting defers the callback until showNext and the view removal below have run.
                flipper.post(new Runnable() {
                    public void run() {
                        if (callback != null) {
                            callback.onTransitionEnd();
                        }
                    }
                });
            } else {
                runTransition(page.getTransition());
            }
            flipper.showNext();
            
            if (AppConfig.getInstance().isMultiViewStack()) {
                AppLogger.debug("enableMultiViewStack enabled");
                // Delete the first view of the stack only when at least three views are stacked
                if (flipper.getChildCount() < 3) {
                    return;
                }
                AppLogger.debug("enableMultiViewStack: removing first view in stack");
                // Example: after a third page is added the stack is A, B, C, and A is removed,
                // leaving B behind the current page C.
                flipper.removeViewAt(0);
            } else {
                // Example: with A shown and B added, A is removed and only B remains.
                AppLogger.debug("enableMultiViewStack disabled");
                // remove the previous view
                flipper.removeViewAt(0);
            }
        } else if (callback != null) {
            // With a single child there is nothing to animate, so the transition ends at once.
            callback.onTransitionEnd();
        }
    }

    public void onAnimationEnd(Animation animation) {
        if (callback != null) {
            callback.onTransitionEnd();
        }
    }

    public void onAnimationRepeat(Animation animation) {}

    public void onAnimationStart(Animation animation) {}

}
