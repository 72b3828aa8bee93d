/*
 * Null-tolerant view over an org.json JSONArray. Every getter uses the opt* accessors, so an
 * out-of-range index or a mismatched type yields a fallback instead of an exception. Nested
 * objects and arrays are wrapped through the shared JSONWrapperContext, which lets lookups chain.
 * A null source array becomes an empty array flagged by isNull.
 */
package com.common.android.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrappedJSONArray {
    @NonNull
    private JSONArray ja;
    @NonNull
    private JSONWrapperContext ctx;

    private boolean isNull;

    private WrappedJSONArray() {}

    public WrappedJSONArray(@Nullable JSONArray ja, @NonNull JSONWrapperContext ctx) {
        // Substituting an empty array keeps the opt* getters below working on a null source;
        // isNull records that the source was null.
        if (ja == null) {
            isNull = true;
            ja = new JSONArray();
        }
        this.ja = ja;
        this.ctx = ctx;
    }

    public boolean isNull() {
        return isNull;
    }

    @Nullable
    public JSONArray getJSONArray() {
        // Hides the internal empty substitute so callers see the original null.
        return isNull() ? null : ja;
    }

    @NonNull
    public JSONWrapperContext getContext() {
        return ctx;
    }

    /**
     * 获取数组中索引处的值，包装为WrappedJSONObject
     */
    @NonNull
    public WrappedJSONObject getObject(int index) {
        // optJSONObject gives null for a missing index or a non-object value, and the context
        // turns that null into its sentinel, e.g. getObject(5) on a 3-element array.
        JSONObject jo = ja.optJSONObject(index);
        return getContext().wrapObject(jo);
    }

    /**
     * 获取数组中索引处的值，包装为WrappedJSONArray
     */
    @NonNull
    public WrappedJSONArray getArray(int index) {
        // The local shadows the field, so the lookup must go through this.ja.
        JSONArray ja = this.ja.optJSONArray(index);
        return getContext().wrapArray(ja);
    }

    /**
     * 获取数组中索引处的字符串
     */
    @Nullable
    public String getString(int index) {
        return ja.optString(index);
    }
    /**
     * 获取数组中索引处的字符串，取不到时返回fallback
     */
    @Nullable
    public String getString(int index, @Nullable String fallback){
        return ja.optString(index, fallback);
    }

    /**
     * 获取数组中索引处的布尔值，取不到时返回fallback
     */
    public boolean getBoolean(int index, boolean fallback) {
        return ja.optBoolean(index, fallback);
    }

    /**
     * 获取数组中索引处的整数，取不到时返回fallback
     */
    public int getInt(int index, int fallback) {
        return ja.optInt(index, fallback);
    }

    /**
     * 获取数组中索引处的长整型，取不到时返回fallback
     */
    public long getLong(int index, long fallback) {
        return ja.optLong(index, fallback);
    }

    /**
     * 获取数组中索引处的双精度值，取不到时返回fallback
     */
    public double getDouble(int index, double fallback) {
        return ja.optDouble(index, fallback);
    }

    /**
     * For a wrapper built from null this is 0, because the substitute array is empty.
     */
    public int length() {
        return ja.length();
    }
}
