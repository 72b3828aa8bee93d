/*
 * Builds an AwsUtil from string resources: the SNS platform application ARN, and a Cognito
 * identity pool id stored as shifted hex pieces along with its key phrase. The restored pool id
 * feeds a caching Cognito credentials provider. That provider supplies credentials to an SNS
 * client set to the configured region.
 */
package common.awssnspush.aws;

import android.content.Context;

import app.R;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.services.sns.AmazonSNSClient;

import common.awssnspush.Constants;

public class AwsUtilFactory {

    static String TAG = "AwsUtilFactory";

    public static AwsUtil createInstance(Context context) {
        String applicationArn = context.getString(R.string.push__sns_application_arn);
        String cognitoIdentityPoolId = getCognitoIdentityPoolId(context.getString(R.string.push__cognito_identity_pool_id),
                                                                context.getString(R.string.push__cognito_identity_pool_key));
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context.getApplicationContext(), cognitoIdentityPoolId, Constants.COGNITO_REGIONS);
        AmazonSNSClient snsClient = new AmazonSNSClient(credentialsProvider);
        snsClient.setRegion(Constants.SNS_REGION);

        return new AwsUtil(applicationArn, snsClient);
    }

    // Decodes the stored pool id: each hex segment after the region is offset by the product of the keyphrase chars.
    static String getCognitoIdentityPoolId(String id,String keyphrase){

        // The text before the first colon is kept as is, and only the text after it is split on
        // dashes and shifted. An id without a colon makes the index 1 lookup fail.
        String cognito_id = id.split(":")[0] + ":";
        String[] strs = id.split(":")[1].split("-");

        Long key = 1L;
        char[] keys = keyphrase.toCharArray();
        for (int i = 0; i < keys.length; i++) {
            // Multiplies the char codes in long arithmetic, which wraps on overflow. An empty
            // keyphrase leaves key at 1, and keyphrase "A" gives 65.
            key *= (int) keys[i];
        }
        for(int i = 0; i < strs.length; i++) {
            // Skips empty pieces, such as those left by a doubled dash.
            if (strs[i].equals("")) continue;
            // For id "r:50-41" and key 65, 0x50 - 65 = 15 gives "f" and 0x41 - 65 = 0 gives "0",
            // so the result is "r:f-0".
            Long num = Long.parseLong(strs[i], 16) - key;
            cognito_id += Long.toHexString(num) + "-";
        }

        // Drops the trailing dash, or drops the colon instead if no piece was restored.
        return cognito_id.substring(0,cognito_id.length()-1);
    }

}
