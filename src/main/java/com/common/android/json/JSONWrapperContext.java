/*
 * Factory that WrappedJSONObject and WrappedJSONArray call to wrap each nested value they read,
 * turning a null input into a non-null wrapper.
 */
package com.common.android.json;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON包装的上下文，负责包装对象和数组（包括null时的哨兵值）
 */
public interface JSONWrapperContext{
    @NonNull
    WrappedJSONObject wrapObject(@Nullable JSONObject jo);

    @NonNull
    WrappedJSONArray wrapArray(@Nullable JSONArray ja);
}
