/*
 * Null-tolerant view over an org.json JSONObject. Every getter uses the opt* accessors, so a
 * missing name or a mismatched type yields a fallback instead of an exception. Nested objects and
 * arrays are wrapped through the shared JSONWrapperContext, so chained reads never hit null. A
 * null source object becomes an empty object flagged by isNull.
 */
package com.common.android.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class WrappedJSONObject {
    @NonNull
    private JSONObject jo;
    @NonNull
    private JSONWrapperContext ctx;

    private boolean isNull;

    private WrappedJSONObject() {}

    public WrappedJSONObject(@Nullable JSONObject jo, @NonNull JSONWrapperContext ctx) {
        // An empty substitute lets every getter run on a null source; isNull keeps the distinction
        // visible.
        if (jo == null) {
            isNull = true;
            jo = new JSONObject();
        }
        this.jo = jo;
        this.ctx = ctx;
    }

    public boolean isNull() {
        return isNull;
    }

    @Nullable
    public JSONObject getJSONObject() {
        // Returns null rather than the internal substitute when the wrapper was built from null.
        return isNull() ? null : jo;
    }

    @NonNull
    public JSONWrapperContext getContext() {
        return ctx;
    }

    /**
     * 获取对象中名称处的值，包装为WrappedJSONObject
     */
    @NonNull
    public WrappedJSONObject getObject(String name) {
        // A missing or non-object value becomes the context's sentinel, so
        // getObject("a").getObject("b") on an object lacking "a" returns the sentinel twice
        // instead of throwing.
        JSONObject jo = this.jo.optJSONObject(name);
        return getContext().wrapObject(jo);
    }

    /**
     * 获取对象中名称处的值
     * @return 返回一个WrappedJSONArray
     */
    @NonNull
    public WrappedJSONArray getArray(String name) {
        // A missing or non-array value becomes the context's null-array sentinel, whose length()
        // is 0.
        JSONArray ja = jo.optJSONArray(name);
        return getContext().wrapArray(ja);
    }

    /**
     * 获取名称处的字符串，取不到时返回fallback。
     */
    @Nullable
    public String getString(String name, @Nullable String fallback){
        return jo.optString(name,fallback);
    }

    /**
     * 获取名称处的字符串
     */
    @Nullable
    public String getString(String name) {
        return jo.optString(name);
    }

    /**
     * 获取名称处的布尔值，不是有效的布尔类型时返回fallback。
     */
    public boolean getBoolean(String name, boolean fallback) {
        return jo.optBoolean(name, fallback);
    }

    /**
     * 获取名称处的整数，不是有效的整数类型时返回fallback。
     */
    public int getInt(String name, int fallback) {
        return jo.optInt(name, fallback);
    }

    /**
     * 获取名称处的long值，类型不匹配时返回fallback
     */
    public long getLong(String name, long fallback) {
        return jo.optLong(name, fallback);
    }

    /**
     * 获取名称处的double值，类型不匹配时返回fallback
     */
    public double getDouble(String name, double fallback) {
        return jo.optDouble(name, fallback);
    }
}
