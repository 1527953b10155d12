package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Base implementation for working with interstitial ads
 */
public abstract class InterstitialHelperBase {
    static boolean started;
    static Context appContext;
    /**
     * Shared by all helpers. AudioServiceReceiver fills currentItem only while restoreItem is set.
     */
    static AudioItem currentItem;
    static boolean restoreItem;

    private static AudioServiceReceiver audioReceiver;

    /**
     * Load the ad
     */
    protected abstract void load();

    /**
     * Whether there is an ad to show
     * @return true if the ad is loaded and ready to show
     */
    protected abstract boolean isAdAvailable(Activity activity);

    /**
     * Whether this helper shows ads
     */
    boolean enabled = true;

    /**
     * At most one receiver is registered per process. Repeat calls do nothing until
     * unregisterAudioReceiver clears the static field.
     */
    static void registerAudioReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(audioReceiver, filter);
            }
        }
    }

    /**
     * Does nothing when no receiver is registered. The field is cleared even if unregistering
     * throws, so a later register call builds a fresh receiver.
     */
    static void unregisterAudioReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    /**
     * Broadcast receiver that listens to events from AudioService
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.STATE");
                    // The STATE extra must hold the exact name of a PlaybackState constant. A
                    // missing or unknown name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Paused:
                            // Only the first Paused broadcast after restoreItem is set captures
                            // the item. Clearing the flag keeps later pauses from overwriting
                            // currentItem.
                            if (restoreItem) {
                                currentItem = intent.getParcelableExtra("com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan.extra.CURRENT_ITEM");
                                restoreItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Try to show the ad
     * @return - true if the ad is shown
     */
    protected abstract boolean shouldShow(Activity activity);

    /**
     * Hook for subclasses; does nothing by default
     */
    protected void onShown() {}

    /**
     * Action to run around the display of the ad
     */
    private Runnable pendingAction;

    /**
     * Run the pending action
     */
    private void runPendingAction() {
        // Nulled after running, so the action runs at most once per show call, even though several
        // hooks may try to run it.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Called to get the current state of the ad.
     * @return - the current state of the ad
     */
    protected abstract int getState();


    /**
     * Show the ad if there is one
     * @return true if an ad was shown
     */
    public final boolean show(Activity activity, Runnable action) {
        // set the pending action
        pendingAction = action;

        // This state runs the action before the ad is shown
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            // For RUN_BEFORE_SHOW the action runs now, so the check after showing finds nothing
            // pending.
            runPendingAction();
            AdManager.refresh();
        }

        // show the ad
        boolean shown = shouldShow(activity);

        // Run the pending action if the ad did not display or the state runs it right after showing
        if (!shown || getState() == AdState.RUN_AFTER_SHOW) {
            // If no ad was shown, the action runs here whatever the state, so it does not wait for
            // the pause or resume hooks.
            runPendingAction();
            AdManager.refresh();
        }
        return shown;
    }

    /**
     * Pause the ad
     */
    protected final void onPauseAd() {
        // Run the pending action for the states waiting for this point
        if (getState() == AdState.RUN_ON_PAUSE || getState() == AdState.RUN_ON_PAUSE_OR_RESUME) {
            // RUN_ON_PAUSE and RUN_ON_PAUSE_OR_RESUME hold the action until this point. AdManager
            // is refreshed for every state.
            runPendingAction();
        }
        AdManager.refresh();
    }

    /**
     * Resume the ad
     */
    protected final void onResumeAd() {
        // Run the pending action for the state waiting for this point
        if (getState() == AdState.RUN_ON_PAUSE_OR_RESUME)
            runPendingAction();

        // For RUN_ON_PAUSE_OR_RESUME the action runs at whichever of pause or resume comes first.
        // The second hook finds it already nulled.
        AdManager.refresh();
    }

    /**
     * Whether an ad is loading
     * @return true if an ad load request is pending
     */
    protected abstract boolean isLoading();
}
