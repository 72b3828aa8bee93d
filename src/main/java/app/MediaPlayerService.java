/*
 * Player service that hands its parent the singleton notification manager from the player package.
 */
package app;

import com.a4.multiclip.player.MediaPlayerNotificationManager;
import com.common.android.mediaplayer.AbsMediaPlayerService;
import com.common.android.mediaplayer.MediaPlayerInterface;

public class MediaPlayerService extends AbsMediaPlayerService {

    @Override
    protected MediaPlayerInterface.NotificationManager getNotificationManager() {
        return MediaPlayerNotificationManager.getInstance();
    }
}
