/*
 * Reaches MediaPlayer.getMetadata and android.media.Metadata through reflection, so the code
 * builds without them as public API. A missing class, a missing method or a failed invocation
 * yields null from getMetadata or false from has and getBoolean.
 * MediaPlayerInterfaceImpl.onPrepared reads these results as capability flags.
 */
package com.common.android.mediaplayer;

import android.media.MediaPlayer;

import java.lang.reflect.Method;

public class MediaMetadata {
    /**
     * Keys passed to has and getBoolean.
     */
    public static final int PAUSE_AVAILABLE = 29;
    public static final int SEEK_BACKWARD_AVAILABLE = 30;
    public static final int SEEK_FORWARD_AVAILABLE = 31;

    private Object mMetadata;

    /**
     * Returns null both when reflection fails and when the player reports no metadata.
     */
    public static MediaMetadata getMetadata(MediaPlayer mp, boolean update_only, boolean apply_filter) {
        try {
            Method method = MediaPlayer.class.getMethod("getMetadata", boolean.class, boolean.class);
            Object ret = method.invoke(mp,update_only, apply_filter);
            return ret != null?new MediaMetadata(ret):null;
        } catch(Exception e){
            return null;
        }
    }

    private MediaMetadata(Object metadata){
        mMetadata = metadata;
    }

    public boolean has(int metadataid) {
        Class<?> metadataClass = getMetadataClass();
        if (metadataClass == null) return false;
        try{
            Method method = metadataClass.getMethod("has",int.class);
            // The Method is looked up again on every call; an unboxing failure or any other
            // exception is caught and gives false.
            return (Boolean) method.invoke(mMetadata, metadataid);
        } catch (Exception e){
            return false;
        }
    }

    public boolean getBoolean(int key) {
        Class<?> metadataClass = getMetadataClass();
        if (metadataClass == null) return false;
        try{
            Method method = metadataClass.getMethod("getBoolean",int.class);
            return (Boolean) method.invoke(mMetadata, key);
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Looks the class up on every call and returns null if it cannot be loaded, which has and
     * getBoolean treat as false.
     */
    public Class<?> getMetadataClass() {
        Class c = null;
        try {
            c = Class.forName("android.media.Metadata");
        } catch (ClassNotFoundException e) {
        }
        return c;
    }
}
