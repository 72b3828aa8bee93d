/*
 * Declares the four SNS operations behind push registration and topic subscriptions. Every one may
 * throw any Exception, and the two endpoint methods return the ARN to keep for the next call.
 */
package common.awssnspush.util;

import java.util.Map;

/**
 * The SNS calls the push registration needs (AwsUtil does them).
 */
public interface AwsSupport {

    /** Creates an endpoint for the token; returns its ARN. */
    String registerSnsEndpoint(String gcmToken, Map<String, String> customAttributes) throws Exception;

    /** Brings the endpoint up to date with the token, re-creating it if gone; returns its ARN. */
    String updateSnsEndpoint(String endpoint, String gcmToken, Map<String, String> attributes) throws Exception;

    /** Returns the subscription ARN. */
    String subscribe(String topicArn, String endpoint) throws Exception;

    /**
     * Takes the ARN that subscribe returned.
     */
    void unsubscribe(String subscriptionArn) throws Exception;
}
