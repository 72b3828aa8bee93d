/*
 * Callback contract with one method per outcome: token and endpoint on success, error text
 * otherwise.
 */
package common.awssnspush;

/**
 * Told by GcmRegistrationIntentService, on its worker thread, how a registration ended.
 */
public interface OnRegistrationListener {

    void onRegistered(String gcmToken, String snsEndpoint);

    void onRegistrationError(String error);
}
