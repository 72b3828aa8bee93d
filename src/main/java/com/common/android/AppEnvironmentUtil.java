/*
 * Reads an XML resource that defines named environments and returns the settings of one of them. A
 * single pass over the pull parser takes the default environment from an app-config tag. Each
 * environment tag becomes a configuration holding all of that tag's attributes, linked to the
 * environments listed in its include attribute. A lookup checks the environment's own attributes
 * first, then its included environments in the listed order (recursively), and then returns the
 * caller's default. The boolean, int and float getters parse that string.
 */
package com.common.android;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParserException;

/**
 * アプリケーションの動作環境を扱うためのユーティリティクラス
 */
public class AppEnvironmentUtil {
	/**
	 * Namespace of the environment, name and include attributes read by ConfigurationReader.
	 */
	public final static String NAMESPACE = "http://schemas.seasgarden.com/apk/res/android";

	/**
	 * Unchecked; thrown when no environment is chosen, the chosen one is not defined, or an
	 * include names an unknown environment.
	 */
	public final static class Error extends RuntimeException {
		private static final long serialVersionUID = 1L;
		Error(String msg) {
			super(msg);
		}
	}

	public interface Configuration {
		String getEnvironment();
		String getValueForKey(String key);
		String getValueForKey(String key, String defaultValue);
		boolean getBooleanValueForKey(String key, boolean defaultValue);
		int getIntValueForKey(String key, int defaultValue);
		float getFloatValueForKey(String key, float defaultValue);
	}

	/**
	 * Words are compared after lowercasing: "YES" gives true, "nil" gives false, and anything else
	 * such as "1" gives the caller's default.
	 */
	static final Set<String> trueValues = new TreeSet<String>();
	static final Set<String> falseValues;
	static {
		trueValues.add("true");
		trueValues.add("t");
		trueValues.add("yes");

		falseValues = new TreeSet<String>();
		falseValues.add("false");
		falseValues.add("f");
		falseValues.add("nil");
		falseValues.add("no");
	}


	public static Configuration readConfiguration(XmlResourceParser xml) throws XmlPullParserException, IOException {
		return readConfiguration(xml, null);
	}


	/**
	 * A non-null environment argument overrides the app-config default; when both are null, Error
	 * is thrown before any lookup.
	 */
	public static Configuration readConfiguration(XmlResourceParser xml, String environment) throws XmlPullParserException, IOException {
		ConfigurationReader reader = ConfigurationReader.readConfiguration(xml);
		if (environment == null) {
			environment = reader.getDefaultEnvironment();
		}
		if (environment == null) {
			throw new Error("environment is not specified");
		}
		ConfigurationImpl config = reader.getConfigurationForEnvironment(environment);
		if (config == null) {
			throw new Error("definition for '" + environment + "' environment is not found.  available environments are: " + TextUtils.join(", ", reader.getAllEnvironments()));
		}
		return config;
	}


	private static class ConfigurationReader {
		private String defaultEnvironment;
		private Map<String, ConfigurationImpl> configurations;

		static ConfigurationReader readConfiguration(XmlResourceParser xml) throws XmlPullParserException, IOException {
			ConfigurationReader reader = new ConfigurationReader();
			reader.read(xml);
			return reader;
		}

		String getDefaultEnvironment() {
			return defaultEnvironment;
		}

		String[] getAllEnvironments() {
			String[] envs = new String[configurations.size()];
			return configurations.keySet().toArray(envs);
		}

		ConfigurationImpl getConfigurationForEnvironment(String environment) {
			return configurations.get(environment);
		}

		/**
		 * Every field is reset, so one reader reflects one document. Only START_TAG events do any
		 * work.
		 */
		private void read(XmlResourceParser xml) throws XmlPullParserException, IOException {
			defaultEnvironment = null;
			configurations = new HashMap<String, ConfigurationImpl>();

			int eventType = xml.getEventType();
			// The tag handlers read attributes at the current START_TAG, so they have to run
			// before next() moves on.
			while (eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_DOCUMENT:
				case XmlResourceParser.END_TAG:
				case XmlResourceParser.TEXT:
					break;
				case XmlResourceParser.START_TAG:
					String tag = xml.getName();
					if ("app-config".equals(tag)) {
						handleAppConfig(xml);
					} else if ("environment".equals(tag)) {
						handleEnvironment(xml);
					}
					break;
				}
				eventType = xml.next();
			}
		}

		private void handleAppConfig(XmlResourceParser xml) {
			defaultEnvironment = xml.getAttributeValue(NAMESPACE, "environment");
		}

		private void handleEnvironment(XmlResourceParser xml) {
			String name = xml.getAttributeValue(NAMESPACE, "name");
			String includeNames = xml.getAttributeValue(NAMESPACE, "include");
			// handleIncludeAttr only sees environments read so far, so an include must name
			// environments defined earlier in the document.
			List<ConfigurationImpl> list = includeNames == null ? null : handleIncludeAttr(includeNames);
			ConfigurationImpl config = new ConfigurationImpl(name, xml, list);
			// A later environment with the same name replaces the earlier one.
			configurations.put(name, config);
		}

		private List<ConfigurationImpl> handleIncludeAttr(String names) {
			List<ConfigurationImpl> configs = new ArrayList<ConfigurationImpl>();
			// For example "base, dev" yields "base" and "dev" after trimming; a name with no
			// definition throws Error.
			for (String name : names.split(",")) {
				name = name.trim();
				ConfigurationImpl config = configurations.get(name);
				if (config == null) {
					throw new Error("no environment named '" + name + "' is defined to include");
				}
				configs.add(config);
			}
			return configs;
		}
	}


	private static class ConfigurationImpl implements Configuration {
		private String environment;
		private Map<String, String> attributes;
		private List<ConfigurationImpl> references;

		@SuppressWarnings("unused")
		private ConfigurationImpl() { this(null, null, null); }

		ConfigurationImpl(String environment, XmlResourceParser xml, List<ConfigurationImpl> references) {
			this.environment = environment;
			this.references = references;
			collectAttributes(xml);
		}

		private void collectAttributes(XmlResourceParser xml) {
			attributes = new HashMap<String, String>();

			// Every attribute of the tag is stored, including name and include themselves.
			int n = xml.getAttributeCount();
			for (int i = 0; i < n; i++) {
				attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
			}
		}

		@Override
		public String getEnvironment() {
			return environment;
		}

		@Override
		public String getValueForKey(String key) {
			return getValueForKey(key, null);
		}

		@Override
		public String getValueForKey(String key, String defaultValue) {
			// Own attributes take precedence over anything from included environments.
			String value = attributes.get(key);
			if (value != null) {
				return value;
			}
			if (references != null) {
				for (ConfigurationImpl config : references) {
					// The recursion also searches environments that the included one includes; the
					// first non-null value in listed order is used.
					value = config.getValueForKey(key, null);
					if (value != null) {
						return value;
					}
				}
			}
			return defaultValue;
		}

		@Override
		public boolean getBooleanValueForKey(String key, boolean defaultValue) {
			// Text in neither word set falls through to the default.
			String value = getValueForKey(key);
			if (value != null) {
				value = value.toLowerCase();
				if (trueValues.contains(value)) {
					return true;
				} else if (falseValues.contains(value)) {
					return false;
				}
			}
			return defaultValue;
		}


		@Override
		public int getIntValueForKey(String key, int defaultValue) {
			String v = getValueForKey(key);
			int radix = 10;
			// "0x1F" is parsed as 1F in radix 16, giving 31, and "12" gives 12. Text that is not a
			// number makes Integer.parseInt throw NumberFormatException.
			if (v != null && v.startsWith("0x")) {
				radix = 16;
				v = v.substring(2);
			}
			return v != null ? Integer.parseInt(v, radix) : defaultValue;
		}


		@Override
		public float getFloatValueForKey(String key, float defaultValue) {
			String v = getValueForKey(key);
			// Float.parseFloat throws NumberFormatException for text that is not a float.
			return v != null ? Float.parseFloat(v) : defaultValue;
		}
	}
}
