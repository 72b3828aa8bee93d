package common.awssnspush;

/**
 * Registered through PushNotification.addOnMessageReceivedListener.
 */
public interface OnMessageReceivedListener {
}
