/*
 * Reads per-build feature switches from string resources and turns them into yes/no answers that
 * the rest of the app reaches through a process-wide instance set by setInstance.
 * getBooleanConfiguration parses each switch string into Enabled, Disabled or Default.
 * isFeatureEnabled then resolves Default through a callback, so the fallback can be computed on
 * demand from other state such as advertising. Many switches are also forced off while the secret
 * features are still locked, and that check runs on every call rather than being cached. The
 * application type, block behaviour and top-screen behaviour are built on first request and then
 * reused.
 */
package com.a4.multiclip;

import android.text.TextUtils;

import app.R;

import com.a4.multiclip.util.SecretFeaturesUtil;

public class AppFeatures {
	/**
	 * Supplies the fallback for a switch whose resource string is "default" or empty; it is only
	 * invoked in that case.
	 */
	public interface OnDefaultBoolean {
		boolean onDefault();
	}

	/**
	 * Shared instance read through getInstance by other classes such as BlockBehaviour and
	 * Blocker; it stays null until setInstance is called, so those callers depend on that call
	 * having happened first.
	 */
	private static AppFeatures instance;
	
	public static void setInstance(AppFeatures appFeatures) {
		instance = appFeatures;
	}
	
	public static AppFeatures getInstance() {
		return instance;
	}
	
	private SGApplication application;
	private SGApplication.ApplicationType applicationType;
	private BlockBehaviour blockBehaviour;
    private TopScreenBehaviour topScreenBehaviour;
	/**
	 * Fallback for the advertising switch, passed in by the creator so the default can depend on
	 * state held outside this class.
	 */
	private OnDefaultBoolean onDefaultAdvertisementEnabled;
	
	public AppFeatures(SGApplication application, OnDefaultBoolean onDefaultAdvertisementEnabled) {
		this.application = application;
		this.onDefaultAdvertisementEnabled = onDefaultAdvertisementEnabled;
	}
	
	protected SGApplication getApplication() {
		return application;
	}
	
	/**
	 * Wraps a fixed default in a callback so both overloads share one resolution path.
	 */
	protected boolean isFeatureEnabled(int configurationId, final boolean defaultValue) {
		return isFeatureEnabled(configurationId, new OnDefaultBoolean() {
			@Override
			public boolean onDefault() {
				return defaultValue;
			}
		});
	}
	
	/**
	 * An Enabled or Disabled value is returned directly, and only Default consults the callback;
	 * an unrecognised string never gets this far because the one-argument lookup throws
	 * InvalidConfiguration.
	 */
	protected boolean isFeatureEnabled(int configurationId, OnDefaultBoolean onDefault) {
		Config config = getBooleanConfiguration(configurationId);
		switch (config) {
		case Default:
			return onDefault.onDefault();
		default:
			return toBoolean(config);
		}
	}
	
	/**
	 * Default has no boolean meaning, so it is rejected with IllegalArgumentException; callers
	 * must handle Default first.
	 */
	protected boolean toBoolean(Config config) {
		switch (config) {
		case Enabled:
			return true;
		case Disabled:
			return false;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Matches exact lowercase words only, so "TRUE" or " yes" yield null. Any unrecognised text,
	 * including null, also gives null, which lets callers tell "not a boolean" apart from false.
	 */
	protected Boolean parseBooleanString(String v) {
		if ("enabled".equals(v) || "true".equals(v) || "yes".equals(v)) {
			return true;
		} else if ("disabled".equals(v) || "false".equals(v) || "no".equals(v)) {
			return false;
		}
		
		return null;
	}
	
	protected enum Config {
		Default,
		Enabled,
		Disabled
	}
	
	protected Config getBooleanConfiguration(int configurationId) {
		return getBooleanConfiguration(configurationId, true);
	}
	
	/**
	 * Example: a resource of "no" gives Disabled, "" or "default" gives Default, and "maybe"
	 * throws, or yields null when throwOnInvalid is false.
	 */
	protected Config getBooleanConfiguration(int configurationId, boolean throwOnInvalid) {
		String v = getApplication().getResources().getString(configurationId);
		Boolean booleanValue = parseBooleanString(v);
		if (Boolean.TRUE.equals(booleanValue)) {
			return Config.Enabled;
		} else if (Boolean.FALSE.equals(booleanValue)) {
			return Config.Disabled;
		} else if ("default".equals(v) || "".equals(v)) {
			return Config.Default;
		}
		
		if (throwOnInvalid) {
			throw new InvalidConfiguration("invalid configuration value: " + v);
		} else {
			return null;
		}
	}
	
	/**
	 * Queried fresh each time, so unlocking takes effect on the next call without rebuilding
	 * anything.
	 */
	protected boolean isStillLocked() {
		return !SecretFeaturesUtil.getSecretFeatures(getApplication()).isUnlocked();
	}

	protected boolean enabledWhenUnlocked() {
		return !isStillLocked();
	}
	
	public boolean isAdvertisementEnabled() {
		return isFeatureEnabled(R.string.appfeatures_ads, onDefaultAdvertisementEnabled);
	}
	
	public boolean isLocalNotificationEnabled() {
		if (isStillLocked()) {
			return false;
		}
		
		// When the switch is left at default, local notifications follow whether the application
		// reports advertising as enabled.
		return isFeatureEnabled(R.string.appfeatures_local_notification, new OnDefaultBoolean() {
			@Override
			public boolean onDefault() {
				return getApplication().isAdvertisementEnabled();
			}
		});
	}
	
	public boolean isLocalNotification2ndEnabled() {
		if (isStillLocked()) {
			return false;
		}
		
		return isFeatureEnabled(R.string.appfeatures_local_notification_2, true);
	}
	
	public boolean isUpdateCheckerEnabled() {
		// "nora" is not one of the boolean words, so it must be checked first; passed to
		// isFeatureEnabled it would throw InvalidConfiguration.
		if (shouldUseNoraUpdateChekcer()) {
			return true;
		}
		return isFeatureEnabled(R.string.appfeatures_update_checker, true);
	}
	
	public boolean shouldUseNoraUpdateChekcer() {
		String v = getApplication().getResources().getString(R.string.appfeatures_update_checker);
		return "nora".equals(v);
	}
	
	public boolean isViralMoreAppsEnabled() {
		if (isStillLocked()) {
			return false;
		}
		return isFeatureEnabled(R.string.appfeatures_viral_moreapps, true);
	}
	
	/**
	 * All three must hold: advertising is on, the switch is on (its default here is false), and
	 * the link resource is non-empty.
	 */
	public boolean isLinkToAdlessApplicationEnabled() {
		if (!getApplication().isAdvertisementEnabled()) {
			return false;
		}
		if (!isFeatureEnabled(R.string.appfeatures_link_to_adless_application, false)) {
			return false;
		}
		
		return !TextUtils.isEmpty(getApplication().getString(R.string.adless_app_uri));
	}
	
	/**
	 * The button is shown only while ads are on and the switch is on; if the application can
	 * already hide ads, the button is suppressed.
	 */
	public boolean isTopHideAdButtonEnabled() {
		if (!getApplication().isAdvertisementEnabled()) {
			return false;
		}
		if (!isFeatureEnabled(R.string.appfeatures_hide_ad_button, false)) {
			return false;
		}
		if (getApplication().canHideAdvertisements()) {
			return false;
		}
		return true;
	}
	
	public boolean isViralIconEnabled() {
		return enabledWhenUnlocked();
	}
	
	public boolean isSettingsToolbarButtonEnabled() {
		return enabledWhenUnlocked();
	}
	
	public boolean isPlaylistToolbarButtonEnabled() {
		return true;
	}
	
	public boolean isTopDescriptionEnabled() {
		return false;
	}
	
	public boolean isMovieItemsSectionVisible() {
		return enabledWhenUnlocked();
	}
	
	public boolean shouldResetUnlockStateOnUpdate() {
		return isFeatureEnabled(R.string.appfeatures_reset_unlock_on_update, false);
	}
	
	public boolean isAlwaysUnlocked() {
		return isFeatureEnabled(R.string.appfeatures_always_unlocked, false);
	}
	
	/**
	 * Parsed once and cached in the field. An unknown value throws on every call, since nothing is
	 * stored when parsing fails.
	 */
	public SGApplication.ApplicationType getApplicationType() {
		if (applicationType == null) {
			applicationType = getApplicationType(getApplication().getResources().getString(R.string.appfeatures_app_type));
		}
		return applicationType;
	}
	
	/**
	 * An empty string counts as Standard, matching how empty means default for the boolean
	 * switches.
	 */
	private SGApplication.ApplicationType getApplicationType(String applicationTypeString) {
		if ("standard".equals(applicationTypeString) || "".equals(applicationTypeString)) {
			return SGApplication.ApplicationType.Standard;
		} else if ("clipbox".equals(applicationTypeString)) {
			return SGApplication.ApplicationType.Clipbox;
		} else if ("clipper".equals(applicationTypeString)) {
			return SGApplication.ApplicationType.Clipper;
		} else {
			throw new InvalidConfiguration("unknown application type: " + applicationTypeString);
		}
	}
	
	/**
	 * Returns the value only when it starts with an http or https scheme; empty text or a false
	 * word such as "no" gives null. "default-url", a true word or any other text throws
	 * InvalidConfiguration.
	 */
	public String getVFFYtRemoteSigFuncUrl() {
		String v = getApplication().getResources().getString(R.string.appfeatures_vff_yt_remote_sigfunc_url);
		String remoteSigFuncUrl = null;
		if (TextUtils.isEmpty(v)) {
			// empty is not URL
		} else if (v.startsWith("http://") || v.startsWith("https://")) {
			remoteSigFuncUrl = v;
		} else if ("default-url".equals(v)) {
			throw new InvalidConfiguration("default-url for vff_yt_remote_sigfunc_url has not been supported yet.");
		} else {
			Boolean b = parseBooleanString(v);
			if (b == Boolean.FALSE) {
				// this is not URL
			} else {
				throw new InvalidConfiguration("invalid value for vff_yt_remote_sigfunc_url: " + v);
			}
		}
		return remoteSigFuncUrl;
	}
	
	/**
	 * The boolean resource is read only when unlocked and the type is not Clipbox; otherwise the
	 * result is false without touching it.
	 */
	public boolean isMovieListEnabled() {
		return !isStillLocked() && getApplicationType() != SGApplication.ApplicationType.Clipbox
				? getApplication().getResources().getBoolean(R.bool.movielist_enabled) : false;
	}
	
	public boolean isNewsToolbarButtonEnabled() {
		return isMovieListEnabled();
	}
	
	public boolean videoImporterEnabled() {
		return true;
	}

	/**
	 * Built lazily once. The unlock callback calls back into this object, so each query reflects
	 * the current lock state.
	 */
	public BlockBehaviour getBlockBehaviour() {
		if (blockBehaviour == null) {
			BlockBehaviour.IsUnlocked isUnlocked = new BlockBehaviour.IsUnlocked() {
				@Override
				public boolean isUnlocked() {
					return !isStillLocked();
				}
			};
			blockBehaviour = new BlockBehaviour(getApplication().getResources(), isUnlocked);
		}
		return blockBehaviour;
	}

    /**
     * Built once, like the block behaviour; its callback re-reads the lock state on every query.
     */
    public TopScreenBehaviour getTopScreenBehaviour() {
        if (topScreenBehaviour == null) {
            TopScreenBehaviour.IsUnlocked isUnlocked = new TopScreenBehaviour.IsUnlocked() {
                @Override
                public boolean isUnlocked() {
                    return !isStillLocked();
                }
            };
            topScreenBehaviour = new TopScreenBehaviour(getApplication().getResources(), isUnlocked);
        }
        return topScreenBehaviour;
    }

	public int getDefaultToolbarLayoutId() {
		switch (getApplicationType()) {
		case Clipbox:
			return R.layout.toolbar_bottom_clipbox;
		default:
			return R.layout.toolbar_bottom;
		}
	}

	/**
	 * The default depends on the application type: Clipper blocks by default, while any other type
	 * blocks only when the switch is set to a true word.
	 */
	public boolean shouldAlwaysBlockYouTube() {
		return isFeatureEnabled(
				R.string.appfeatures_always_block_youtube,
				getApplicationType() == SGApplication.ApplicationType.Clipper);
	}
	
	/**
	 * Unchecked, so the getters that throw it for unrecognised resource values need not declare
	 * it.
	 */
	public static class InvalidConfiguration extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public InvalidConfiguration() {
			super();
		}

		public InvalidConfiguration(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public InvalidConfiguration(String detailMessage) {
			super(detailMessage);
		}

		public InvalidConfiguration(Throwable throwable) {
			super(throwable);
		}
	}
	
}
