/*
 * A process-wide singleton with two public listener lists, which PushNotification adds to and the
 * two push services iterate over.
 */
package common.awssnspush.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.awssnspush.OnMessageReceivedListener;
import common.awssnspush.OnRegistrationListener;

/**
 * Holds the listeners added through PushNotification. The lists may be read from a service's
 * worker thread while the UI thread changes them.
 */
public class ExtraListenerHolder {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ExtraListenerHolder INSTANCE = new ExtraListenerHolder();

    /**
     * The lists allow duplicates, so a listener added twice is called twice per event.
     */
    public final List<OnRegistrationListener> onRegistrationListeners = new CopyOnWriteArrayList<>();
    public final List<OnMessageReceivedListener> onMessageReceivedListeners = new CopyOnWriteArrayList<>();

    public static ExtraListenerHolder getInstance() {
        return INSTANCE;
    }
}
