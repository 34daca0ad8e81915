package com.fenlenix.almasraf.splash;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.fenlenix.dynamicengine.bridge.OnceViewTask;

/**
 * Shows a poster over a video, starts playback once prepared, then slides off upward when playback
 * completes.
 */
public class VideoSplash extends OnceViewTask {
    /**
     * Slide-out duration in milliseconds.
     */
    private static final int animationDuration = 300;

    private ViewGroup container;
    private VideoView videoView;
    private ImageView posterView;

    private int posterResId;
    private int videoResId;

    /**
     * Constructor for the video splash
     *
     * @param posterResId image shown until playback starts
     * @param videoResId  video as resource
     */
    public VideoSplash(int posterResId, int videoResId) {
        this.posterResId = posterResId;
        this.videoResId = videoResId;
    }

    /**
     * Custom method will return URL for local file resource
     *
     * @param context the android context
     * @param resId   the resource id
     * @return the Uri to the resource local file
     */
    private static Uri buildResourceUri(final Context context, final int resId) {
        return Uri.parse("android.resource://"
                + context.getResources().getResourcePackageName(resId) + '/'
                + context.getResources().getResourceTypeName(resId) + '/'
                + context.getResources().getResourceEntryName(resId));
    }

    /**
     * Animates the splash view out once the media is finished
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void animateOut() {
        // If the container is already gone, release clears the remaining references.
        if (container == null) {
            release();
        }
        try {
            // Moves the container up by its full height, from 0 to -height, so it leaves through
            // the top edge.
            ObjectAnimator animator = ObjectAnimator.ofFloat(container, "translationY", 0, -container.getHeight());
            animator.setDuration(animationDuration);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Views are removed only once the slide has finished.
                    VideoSplash.this.release();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        } catch (Exception ex) {
            // Any failure while setting up the animation still releases the splash, so it does not
            // stay on screen.
            ex.printStackTrace();
            release();
        }
    }

    /**
     * Free resources including removing views
     */
    private void release() {
        if (container != null) {
            ViewGroup parentLayout = (ViewGroup) container.getParent();
            parentLayout.removeView(container);
        }

        // clear objects refs
        posterView = null;
        container = null;
        videoView = null;
        // Clears the field references so the removed views and listeners can be collected.
        completionListener = null;
        preparedListener = null;
    }

    @Override
    protected void buildView(final Context context, ViewGroup rootContainer) {
        container = new FrameLayout(context);
        // Absorbs click events by doing nothing
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        videoView = new VideoView(context);
        videoView.setBackgroundColor(Color.TRANSPARENT);

        posterView = new ImageView(context);
        posterView.setImageResource(posterResId);
        posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The video goes in first and the poster last, so the poster is drawn on top and hides the
        // video until playback starts.
        container.addView(videoView);
        rootContainer.addView(container);

        // These listeners are field initialisers, so they are already assigned when buildView
        // runs.
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setMediaController(null);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves the error unhandled here, so VideoView's own error
                // handling applies.
                return false;
            }
        });

        Uri videoUri = buildResourceUri(context, videoResId);
        videoView.setVideoURI(videoUri);
        container.addView(posterView);
    }

    /**
     * This listener will size and start the video playback once the media is prepared
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Bound to the main looper, so hiding the poster later runs on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper());
            float videoHeight = mp.getVideoHeight();
            float videoWidth = mp.getVideoWidth();
            // Width over height, e.g. 1920 / 1080 ≈ 1.78.
            float videoProportion = videoWidth / videoHeight;

            // An unmeasured container gives 0 / 0 = NaN, which compares false below and takes the
            // else branch.
            float screenWidth = container.getWidth();
            float screenHeight = container.getHeight();
            float screenProportion = screenWidth / screenHeight;
            int left;
            int top;
            FrameLayout.LayoutParams lp;
            // Fill the container, centering the overflowing dimension
            if (screenProportion < videoProportion) {
                videoWidth = videoProportion * screenHeight;
                videoHeight = screenHeight;
                left = (int) ((screenWidth / 2) - (videoWidth / 2));
                top = 0;
            } else {
                // The container is wider than the video, so the width is matched and the extra
                // height is split above and below.
                videoWidth = screenWidth;
                videoHeight = screenWidth / videoProportion;
                left = 0;
                top = (int) ((screenHeight / 2) - (videoHeight / 2));
            }
            lp = new FrameLayout.LayoutParams((int) videoWidth, (int) videoHeight);
            lp.leftMargin = left;
            lp.topMargin = top;

            videoView.setLayoutParams(lp);
            // After the video is properly positioned start it
            videoView.start();
            // We add a a small delay to allow the video start and then remove the poster view
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    posterView.setVisibility(View.GONE);
                }
            }, 200);
        }
    };

    /**
     * This is the listener to decide when to animate the view out
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onCompletion(MediaPlayer mp) {
            // Playback end is the only trigger shown for the slide-out.
            animateOut();
        }
    };

    @Override
    public boolean isReady() {
        // Always true, so readiness never waits for the video to be prepared.
        return true;
    }
}
