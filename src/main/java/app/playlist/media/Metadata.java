/*
 * Reads MediaPlayer metadata through reflection, so callers can query playback capabilities
 * without compiling against android.media.Metadata. getMetadata invokes MediaPlayer.getMetadata by
 * name and wraps any non-null result. has and getBoolean then look up android.media.Metadata by
 * name and call the method of the same name on the wrapped object. Every reflective failure is
 * swallowed: getMetadata yields null and has/getBoolean yield false, so callers must null-check
 * the factory result and read false as either absent or unknown.
 */
package app.playlist.media;

import android.media.MediaPlayer;

import java.lang.reflect.Method;

public class Metadata {
    private Object mMetadata = null;

    /**
     * Key ids passed to has and getBoolean.
     */
    public static final int PAUSE_AVAILABLE = 29;
    public static final int SEEK_BACKWARD_AVAILABLE = 30;
    public static final int SEEK_FORWARD_AVAILABLE = 31;

    public static Metadata getMetadata(MediaPlayer mp, boolean update_only, boolean apply_filter) {
        Metadata metadata = null;

        try {
            // getMethod finds only public methods, and invoke autoboxes the two boolean arguments.
            Method method = MediaPlayer.class.getMethod("getMetadata", 
                    new Class[] { boolean.class, boolean.class });
            Object ret = method.invoke(mp, update_only, apply_filter);
            if (ret != null) {
                metadata = new Metadata(ret);
            }

        } catch (Exception e) {
            // do nothing, getMetadata is not supported
        }

        return metadata;
    }

    private Metadata(Object metadata) {
        mMetadata = metadata;
    }

    public boolean has(int metadataid) {
        boolean result = false;

        Class<?> metadataClass = getMetadataClass();
        if (metadataClass != null) {

            try {
                Method method = metadataClass.getMethod("has", 
                        new Class[] { int.class });
                // invoke returns a boxed Boolean that the cast unboxes. Any failure here,
                // including in the cast, lands in the catch and leaves result false.
                boolean ret = (Boolean) method.invoke(mMetadata, metadataid);
                result = ret;

            } catch (Exception e) {
                // do nothing, has is not supported
            }
        }

        return result;
    }

    public boolean getBoolean(int key) {
        boolean result = false;

        Class<?> metadataClass = getMetadataClass();
        if (metadataClass != null) {

            try {
                Method method = metadataClass.getMethod("getBoolean", 
                        new Class[] { int.class });
                boolean ret = (Boolean) method.invoke(mMetadata, key);
                result = ret;

            } catch (Exception e) {
                // do nothing, getBoolean is not supported
            }
        }

        return result;
    }

    /**
     * Looks the class up by name on every call and returns null when it is not present, which
     * makes has and getBoolean return false.
     */
    public Class<?> getMetadataClass() {
        Class<?> c = null;
        try {
            c = Class.forName("android.media.Metadata");
        } catch (ClassNotFoundException e) {
            // do nothing, android.media.Metadata is not supported
        }

        return c;
    }
}
