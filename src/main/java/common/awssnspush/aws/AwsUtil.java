/*
 * Manages an app's Amazon SNS mobile push endpoint through an injected AmazonSNSClient and
 * platform application ARN. registerSnsEndpoint creates an endpoint for a GCM token.
 * updateSnsEndpoint checks an existing endpoint and either repairs it or registers a new one.
 * subscribe and unsubscribe tie an endpoint to a topic. Every call goes to SNS directly, and
 * client errors propagate to the caller as exceptions.
 */
package common.awssnspush.aws;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import common.awssnspush.util.AwsSupport;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AwsUtil implements AwsSupport {

    private static final String ATTRS_ENABLED = "Enabled";
    private static final String ATTRS_TOKEN = "Token";
    private static final String ATTRS_CUSTOM_USER_DATA = "CustomUserData";

    private String mApplicationArn;
    private AmazonSNSClient mSnsClient;

    public AwsUtil(@NonNull String applicationArn, @NonNull AmazonSNSClient snsClient) {
        mApplicationArn = applicationArn;
        mSnsClient = snsClient;
    }

    @Override
    public String registerSnsEndpoint(String gcmToken, Map<String, String> customAttributes) throws Exception {
        AmazonSNSClient client = getSnsClient();
        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setPlatformApplicationArn(getApplicationArn());
        request.setToken(gcmToken);
        if(customAttributes != null) {
            request.setCustomUserData(createCustomUserData(customAttributes));
        }
        CreatePlatformEndpointResult result = client.createPlatformEndpoint(request);
        return result.getEndpointArn();
    }

    @Override
    public String updateSnsEndpoint(String endpoint, String gcmToken, Map<String, String> attributes) throws Exception {
        AmazonSNSClient client = getSnsClient();
        try {
            GetEndpointAttributesRequest request = new GetEndpointAttributesRequest();
            request.setEndpointArn(endpoint);
            GetEndpointAttributesResult result = client.getEndpointAttributes(request);
            Map<String, String> endpointAttrs = result.getAttributes();
            boolean updateNeeded = false;
            // TextUtils.equals treats two nulls as equal, so a missing Token with a null gcmToken
            // counts as unchanged.
            if (!TextUtils.equals(gcmToken, endpointAttrs.get(ATTRS_TOKEN)))
                updateNeeded = true;
            else if (!"true".equalsIgnoreCase(endpointAttrs.get(ATTRS_ENABLED)))
                updateNeeded = true;
            if (updateNeeded) {
                Map<String, String> updatedAttributes = new HashMap<>();
                updatedAttributes.put(ATTRS_TOKEN, gcmToken);
                updatedAttributes.put(ATTRS_ENABLED, "true");
                setEndpointAttributes(endpoint, updatedAttributes);
            }
        } catch (NotFoundException e) {
            // endpoint does not exist, re-register gcm token
            endpoint = registerSnsEndpoint(gcmToken, attributes);
        }
        return endpoint;
    }

    public void setEndpointAttributes(String endpoint, Map<String, String> attributes) throws Exception {
        AmazonSNSClient client = getSnsClient();
        SetEndpointAttributesRequest request = new SetEndpointAttributesRequest();
        request.setEndpointArn(endpoint);
        request.setAttributes(attributes);
        client.setEndpointAttributes(request);
    }

    /**
     * Puts each entry into the JSON object as a string, and a null value becomes an empty string,
     * so {userId=null} gives {"userId":""}.
     */
    private String createCustomUserData(Map<String, String> attributes) throws Exception {
        JSONObject json = new JSONObject();
        for(String key : attributes.keySet()) {
            String value = attributes.get(key);
            if(value == null) value = "";
            json.put(key, value);
        }
        return json.toString();
    }

    public AmazonSNSClient getSnsClient() {
        return mSnsClient;
    }
    public String getApplicationArn() {
        return mApplicationArn;
    }

    @Override
    public String subscribe(String topicArn, String endpoint) throws Exception {
        // Uses the "application" protocol, so topic messages go to the mobile endpoint. The
        // returned subscription ARN is the value unsubscribe expects.
        SubscribeResult result = getSnsClient().subscribe(topicArn, "application", endpoint);
        return result.getSubscriptionArn();
    }

    @Override
    public void unsubscribe(String subscriptionArn) throws Exception {
        getSnsClient().unsubscribe(subscriptionArn);
    }
}
