/*
 * Fixes the AWS regions the push code uses: the Cognito identity pool and the SNS platform
 * application are both in US East 1.
 */
package common.awssnspush;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

public class Constants {

    /** Region of the Cognito identity pool (the pool id starts with its name). */
    public static final Regions COGNITO_REGIONS = Regions.US_EAST_1;
    /** Region of the SNS platform application. */
    public static final Region SNS_REGION = Region.getRegion(Regions.US_EAST_1);
}
