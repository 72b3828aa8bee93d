/*
 * Gives activities that show ads one shared hook that relays each lifecycle state to every
 * registered listener.
 */
package com.a4.multiclip;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the lifecycle of activities that show ads on to the ad listeners. States: 1 create,
 * 2 destroy, 3 start, 4 stop, 5 resume, 6 pause.
 */
public class AdViewHooks {

    public interface Listener {
        void onActivityStateChange(Activity activity, int state);
    }

    /**
     * There is a single process-wide instance, so every activity reaches the same listeners.
     */
    private static AdViewHooks hooks = new AdViewHooks();

    public static AdViewHooks getHooks() {
        return hooks;
    }

    /**
     * Listeners run in the order they were added. Nothing removes them, and a listener added twice
     * is called twice.
     */
    private final List<Listener> listeners = new ArrayList<Listener>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void onActivityStateChange(Activity activity, int state) {
        for (Listener listener : listeners) {
            listener.onActivityStateChange(activity, state);
        }
    }
}
