/*
 * Relays one incoming broadcast to a list of receiver classes named by the subclass, creating them
 * by reflection.
 */
package com.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
		try {
			// A new receiver is created for each name on every broadcast, using its public
			// no-argument constructor, and the receivers run in order on this thread.
			for (String name : broadCastReceiverClassNames(context, intent)) {
				((BroadcastReceiver) Class.forName(name).newInstance()).onReceive(context, intent);
			}
		} catch (ReflectiveOperationException e) {
			// A name that cannot be loaded or instantiated fails the whole broadcast, and any
			// receivers after it do not run.
			throw new RuntimeException(e);
		}
	}
}
