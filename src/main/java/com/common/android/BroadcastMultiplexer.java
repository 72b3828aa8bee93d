package com.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Hands one broadcast to several receivers, for broadcasts that the system delivers to a single
 * receiver of the app only.
 */
public abstract class BroadcastMultiplexer extends BroadcastReceiver {

    /**
     * @return the class names of the receivers to hand the broadcast to, in order
     */
    protected abstract String[] broadCastReceiverClassNames(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        for (String name : broadCastReceiverClassNames(context, intent)) {
            // One failing receiver does not keep the broadcast from the others.
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(name).newInstance();
                receiver.onReceive(context, intent);
            } catch (Exception e) {
                Log.w("BroadcastMultiplexer", name, e);
            }
        }
    }
}
