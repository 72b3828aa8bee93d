/*
 * Builds ad servers from client attributes and checks the protocol version once, in the
 * constructor. ClientAttributes become a Bundle that holds only the non-null entries, and the
 * server implementation fills each missing one with its own default. The clientId is passed
 * separately. A server gets either the production endpoint for the stored version or a URI
 * supplied by the caller.
 */
package com.common.helper.backflip;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;

public class BackflipAdServerFactory {

	public static final int VERSION_1 = 1;

	public static class ClientAttributes {
		public String packageId;
		public String clientId;
		public String locale;
		public String platform;

		public ClientAttributes() {
		}

		public ClientAttributes(ClientAttributes base) {
			this.packageId = base.packageId;
			this.clientId = base.clientId;
			this.locale = base.locale;
			this.platform = base.platform;
		}
	}

	public static int getDefaultVersion(Context context) {
		return VERSION_1;
	}

	public static int getDefaultVersion(ApplicationInfo appInfo) {
		return VERSION_1;
	}

	public static void setDefaultVersion(int version)
	throws IllegalArgumentException {
		checkVersion(version);
	}

	public BackflipAdServerFactory(Context applicationContext)
	throws IllegalArgumentException {
		this(applicationContext, getDefaultVersion(applicationContext));
	}

	/**
	 * Any version other than VERSION_1 is rejected before anything is stored, so a constructed
	 * factory always holds a valid version.
	 */
	public BackflipAdServerFactory(Context applicationContext, int version)
	throws IllegalArgumentException {
		checkVersion(version);
		this.context = applicationContext;
		this.version = version;
	}

	public BackflipAdServer newServer(ClientAttributes attrs) {
		return newServer(this.version, attrs.clientId, bundleFromClientAttributes(attrs));
	}

	/**
	 * This skips the version switch: the given URI is used as is, and the stored version plays no
	 * part.
	 */
	public BackflipAdServer newServer(Uri providerUri, ClientAttributes attrs) {
		Bundle params = bundleFromClientAttributes(attrs);
		return new BackflipAdServerImpl(this.context, attrs.clientId, params, providerUri);
	}

	/**
	 * Null attributes are left out rather than stored as null, because the server tests
	 * containsKey. For example, a null locale makes the server fall back to the device's default
	 * locale.
	 */
	private Bundle bundleFromClientAttributes(ClientAttributes attrs) {
		Bundle params = new Bundle();
		if (attrs.packageId != null)
			params.putString("pkgid", attrs.packageId);
		if (attrs.locale != null)
			params.putString("locale", attrs.locale);
		if (attrs.platform != null)
			params.putString("platform", attrs.platform);
		return params;
	}

	private BackflipAdServer newServer(int version, String clientId, Bundle params) {
		checkVersion(version);
		BackflipAdServerImpl server = null;
		switch (version) {
		case VERSION_1:
			server = new BackflipAdServerImpl
			(this.context, clientId, params, BackflipAdServerImpl.URI_PRODUCTION_V1);
			break;
		default:
			assert false;
			break;
		}
		return server;
	}

	private static void checkVersion(int version)
	throws IllegalArgumentException {
		switch (version) {
		case VERSION_1:
			break;
		default:
			throw new IllegalArgumentException("version must be 1.");
		}
	}

	private Context context;
	private int version;

}
