/*
 * Returns the receiver class names the broadcast multiplexer uses for an incoming intent: one
 * class looked up by name at runtime and the install tracker's receiver. Each name comes from a
 * ReceiverName callback, and any callback that throws is dropped, so the array holds only the
 * names that resolved.
 */
package app;

import android.content.Context;
import android.content.Intent;

import com.a4.multiclip.InstallTracker;
import com.common.android.BroadcastMultiplexer;

import java.util.ArrayList;
import java.util.List;

public class InstallReferrerMultiplexer extends BroadcastMultiplexer {
    @Override
    protected String[] broadCastReceiverClassNames(Context context, Intent intent) {
        // All broadcast receiver's class names need to be added here
        return broadCastReceiverClassNames(new ReceiverName() {
            @Override
            public String getReceiverName() throws ClassNotFoundException {
                // Class.forName makes this entry depend on that class existing at runtime; if it
                // is absent, the ClassNotFoundException is swallowed below and the array simply
                // has one fewer name.
                return Class.forName("common.push.v3.receiver.InstallReceiver").getName();
            }
        }, new ReceiverName() {
            @Override
            public String getReceiverName() throws ClassNotFoundException {
                return InstallTracker.BroadcastReceiver.class.getName();
            }
        });
    }

    private final String[] broadCastReceiverClassNames(ReceiverName ... receiverNames) {
        List<String> names = new ArrayList<>();
        for (ReceiverName name : receiverNames) {
            try {
                names.add(name.getReceiverName());
            } catch (Exception e) {
                // Ignore. Receiver class is not available
            }
        }
        return names.toArray(new String[0]);
    }

    private interface ReceiverName {
        String getReceiverName() throws ClassNotFoundException;
    }
}
