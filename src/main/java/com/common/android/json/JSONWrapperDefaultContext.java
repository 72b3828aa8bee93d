/*
 * Wraps non-null JSON values in fresh wrappers bound to this context and answers every null with
 * one of two per-instance sentinels, so callers can chain lookups without null checks.
 */
package com.common.android.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON包装的默认上下文，null值返回共享的哨兵对象。
 */
public class JSONWrapperDefaultContext implements JSONWrapperContext {
    /**
     * Built once per context with isNull() true and empty contents; every missing object looked up
     * through this context returns this same instance.
     */
    @NonNull
    private WrappedJSONObject NULLObject = new WrappedJSONObject(null, this);
    @NonNull
    private WrappedJSONArray NULLArray = new WrappedJSONArray(null, this);

    @Override
    @NonNull
    public WrappedJSONObject wrapObject(@Nullable JSONObject jo) {
        if (jo == null) {
            return NULLObject;
        } else {
            return new WrappedJSONObject(jo, this);
        }
    }

    @Override
    @NonNull
    public WrappedJSONArray wrapArray(@Nullable JSONArray ja) {
        if (ja == null) {
            return NULLArray;
        } else {
            return new WrappedJSONArray(ja, this);
        }
    }
}
