/*
 * Mutable holder for the unlock request options. Setters store raw values in package-private
 * fields that FeaturesUnlockClientImpl reads directly, and null means unset. getHost and
 * shouldUseSSL turn those values into what the request needs, and the copy constructor lets the
 * client apply its defaults to a private copy.
 */
package com.common.android.featuresunlock2.impl;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;

public class FeaturesUnlockRequestOptionsImpl implements FeaturesUnlockRequestOptions {
    /**
     * Always null, so getHost returns the company unchanged.
     */
    private static final String subdomain = null;

    String host;
    String company;
    String platform = "android";
    String packageId;
    String versionString;
    /**
     * Left null until useSSL is called; shouldUseSSL treats null like FALSE.
     */
    Boolean usesSSL;
    Uri uri;
    /**
     * An Integer rather than an int, so an unset timeout stays null and the client can apply its
     * 10000 ms default.
     */
    Integer timeout;

    public FeaturesUnlockRequestOptionsImpl() {
    }

    /**
     * Copies field by field. All the values are immutable types (String, Boolean, Uri, Integer),
     * so either object can then be changed through its setters without affecting the other.
     */
    public FeaturesUnlockRequestOptionsImpl(FeaturesUnlockRequestOptionsImpl baseOptions) {
        this();

        company = baseOptions.company;
        host = baseOptions.host;
        platform = baseOptions.platform;
        packageId = baseOptions.packageId;
        versionString = baseOptions.versionString;
        usesSSL = baseOptions.usesSSL;
        uri = baseOptions.uri;
        timeout = baseOptions.timeout;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl copy() {
        return new FeaturesUnlockRequestOptionsImpl(this);
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl company(String value) {
        company = value;
        return this;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl host(String value) {
        host = value;
        return this;
    }

    /**
     * A non-empty host wins over the company; otherwise the company is used. Returns null when
     * both are empty, which makes run throw. Example: host empty and company example.com give
     * example.com.
     */
    String getHost() {
        if(!TextUtils.isEmpty(host)) return host;
        if(!TextUtils.isEmpty(company)) {
            return TextUtils.isEmpty(subdomain) ? company : subdomain + "." + company;
        }
        return null;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl platform(String value) {
        platform = value;
        return this;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl packageId(String value) {
        packageId = value;
        return this;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl versionString(String value) {
        versionString = value;
        return this;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl useSSL(Boolean flag) {
        usesSSL = flag;
        return this;
    }

    /**
     * Only an explicit TRUE selects https; null (never set) and FALSE both mean http.
     */
    boolean shouldUseSSL() {
        return Boolean.TRUE.equals(usesSSL);
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl uri(Uri value) {
        uri = value;
        return this;
    }

    @NonNull
    public FeaturesUnlockRequestOptionsImpl timeout(int ms) {
        timeout = ms;
        return this;
    }
}
