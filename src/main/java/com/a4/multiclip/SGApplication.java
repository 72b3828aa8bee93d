/*
 * Application base class that, on startup, installs the AppFeatures singleton, builds the
 * component class map, configures the ad manager and Flurry, starts a DownloadManager and makes
 * sure a default playlist exists. The instance also acts as the DownloadManager's
 * DownloadConfiguration, reading notification and history settings from the default shared
 * preferences, and listens to those preferences so a changed history capacity is reloaded. Ad
 * visibility flows from AppFeatures, whose default callback is isAdvertisementEnabled_default,
 * into the AdManager delegate. Helper methods build intents whose target classes are resolved
 * through CCM, to open URIs in the main activity, a browser app or a simple web view.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import app.R;
import app.playlist.util.PlaylistUtil;
import app.slideshow.SlideShowContentProvider;

import com.a4.multiclip.adcolony.AdColonyUtil;
import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadConfiguration;
import com.a4.multiclip.download.DownloadManager;
import com.a4.multiclip.download.DownloadProgressListener;
import com.a4.multiclip.player.MediaPlayerNotificationManager;
import com.a4.multiclip.search.GoogleSearchQueryUriBuilder;
import com.a4.multiclip.search.SearchQueryUriBuilder;
import com.a4.multiclip.search.SearchScope;
import com.a4.multiclip.util.SecretFeaturesUtil;
import com.common.android.SerialTaskQueue;
import com.common.android.app.ComponentClassMap;
import com.common.android.app.appkit.MediatorWebUtil;
import com.common.android.app.flurry.FlurryUtil;
import com.common.android.app.flurry.ad.FlurryAdUtil;
import com.common.android.app.mopub.AdManagerMopubBackend;
import com.common.android.easyadkit.AdManager;
import com.common.media.MediaHandler;
import com.common.simplebookmarks.BookmarkStore;
import com.common.simplebookmarks.BookmarkStoreException;
import com.flurry.android.FlurryAgent;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Subclasses supply the class map class, log tag, unlock initialisation and video source setup;
 * the instance registers itself both as download configuration and as shared preference listener
 * in onCreate.
 */
public abstract class SGApplication
		extends MultiDexApplication
				implements DownloadConfiguration,
						   SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Compared in newSearchQueryUriBuilder and getDefaultSearchScope, where Clipper forces the
	 * ClipperType builder and the Video scope regardless of unlock state.
	 */
	public enum ApplicationType {
		Standard,
		Clipbox,
		Clipper,
	}

	/**
	 * Replaced by getLogTag() partway through onCreate and copied into Download.TAG and
	 * DownloadService.TAG, so anything logged earlier still uses "MultiClip".
	 */
	public static String TAG = "MultiClip";


	abstract protected Class<? extends ClassMapInterface> getClassMapClass();

	public abstract void performExtraSetupForVideoSources();

	private DownloadManager downloadManager;

	/**
	 * Cached value for getHistoryCapacity; any value of zero or below means it is re-read from
	 * preferences on the next call.
	 */
	private int historyCapacity;
	private BookmarkStore bookmarkStore;
	/**
	 * Assigned in onCreate from createFeatureExecutor, so getFeatureExecutor returns null before
	 * onCreate has reached that step.
	 */
	private FeatureExecutor featureExector;

	private UriCollection uriCollection;

	/**
	 * Cached ad decision with an absolute expiry in milliseconds; it is only consulted when
	 * canHideAdvertisements returns true, and flushAdvertisementEnabled discards it.
	 */
	private static class AdvertisementEnabledState {
		boolean enabled;
		long expiry;
	}
	private AdvertisementEnabledState advertisementEnabledState;

	private SerialTaskQueue serialUITaskQueue = new SerialTaskQueue();
	private MediatorWebUtil mediatorWebUtil;

	protected final ApplicationType getApplicationType() {
		return AppFeatures.getInstance().getApplicationType();
	}

	public String getDefaultWebViewStartupUrl() {
		return "http://google.com";
	}

	public boolean isAdvertisementEnabled() {
		return AppFeatures.getInstance().isAdvertisementEnabled();
	}

	/**
	 * The lock check wins: when the resource flag disables ads until unlock and the app is locked,
	 * ads are off even if a cached state says otherwise; otherwise the result is true unless a
	 * live cached state overrides it.
	 */
	protected boolean isAdvertisementEnabled_default() {
		boolean enabled = true;

		if (getResources().getBoolean(R.bool.disable_ads_until_unlocked)
				&& isUnlocked() == false) {
			enabled = false;
		}
		else if (canHideAdvertisements()) {
			// Example: with a cached expiry of 1000, a call at now = 1000 still uses the cached
			// flag, while a call at 1001 falls back to true.
			long now = System.currentTimeMillis();

			// a cached state is only honoured until it expires
			if (advertisementEnabledState != null && now <= advertisementEnabledState.expiry) {
				enabled = advertisementEnabledState.enabled;
			}
		}

		return enabled;
	}
	/**
	 * Manifest-based setup runs before subclass registrations so the latter are applied on top of
	 * the manifest mappings.
	 */
	protected final void setupComponentClassMap() {
		setupComponentClassMapWithApplicationManifest();
		registerComponentClassMappings(ComponentClassMap.getInstance());
	}
	protected void setupComponentClassMapWithApplicationManifest() {
		setupComponentClassMapWithApplicationManifest(new Pattern[] {});
	}
	protected final void setupComponentClassMapWithApplicationManifest(Pattern[] additionalPackages) {
		try {
			ComponentClassMap.getInstance().setup(getApplicationContext(), additionalPackages);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(getClass().getSimpleName(), e);
		}
	}
	/**
	 * Instantiates the class returned by getClassMapClass through its no-argument constructor and
	 * lets that instance register its mappings into ccm; an instantiation failure is only logged
	 * before registerClasses is called.
	 */
	protected void registerComponentClassMappings(ComponentClassMap ccm) {
		final Class<? extends ClassMapInterface> clazz = getClassMapClass();
		ClassMapInterface instance = null;
		try {
			instance = clazz.newInstance();
		}
		catch (Exception e) {
			Log.w(TAG, e);
		}

		instance.registerClasses(ccm);
	}
	abstract protected void initFeaturesUnlock();
	abstract protected String getLogTag();

	protected void initPush() { }
	public boolean shouldSupportPointSystemV2() { return false; }
	
	/**
	 * The callback defers to isAdvertisementEnabled_default, so AppFeatures obtains its default ad
	 * flag from this application's unlock and cached state.
	 */
	protected AppFeatures createAppFeaturesInstance() {
		AppFeatures instance = new AppFeatures(this, new AppFeatures.OnDefaultBoolean() {
			public boolean onDefault() {
				return isAdvertisementEnabled_default();
			}
		});

		return instance;
	}

	@Override
	public void onCreate() {
		// Installed before anything else because the following steps, including the ad backend
		// choice and unlock handling, call AppFeatures.getInstance().
		AppFeatures.setInstance(createAppFeaturesInstance());

		super.onCreate();

		setupComponentClassMap();
		setupAdManager();

		// Forcing the unlocked state and resetting it on update are exclusive; the reset is only
		// considered when the app is not always unlocked.
		if (AppFeatures.getInstance().isAlwaysUnlocked()) {
			SecretFeaturesUtil.getSecretFeatures(getApplicationContext()).setUnlocked(true);
		}
		else if (AppFeatures.getInstance().shouldResetUnlockStateOnUpdate()) {
			SecretFeaturesUtil.getSecretFeatures(getApplicationContext()).resetOnUpdate();
		}

		initFeaturesUnlock();

		// The ad helper is initialised whenever the SDK is present, but the agent itself is only
		// initialised once FlurryUtil reports it is ready.
		if (FlurryUtil.getInstance().isFlurrySdkAvailable()) {
			FlurryAdUtil.getInstance().init(getString(R.string.flurry_api_key));

			if (FlurryUtil.getInstance().isReady()) {
				FlurryAgent.init(getApplicationContext(), FlurryUtil.getInstance().getApiKey());
			}
		}

		MediaPlayerNotificationManager.initialize(getApplicationContext());
		SlideShowContentProvider.initialize(getApplicationContext());

		TAG = getLogTag();
		featureExector = createFeatureExecutor();

		Download.TAG = TAG;
		DownloadService.TAG = TAG;

		// Media scanning after downloads is switched off and this object is attached as the
		// configuration before start, so the manager reads history capacity and notification
		// settings from here.
		downloadManager = new DownloadManager(this);
		downloadManager.setRunsMediaScannerOnCompletedDownloads(false);
		downloadManager.setDownloadConfiguration(this);
		downloadManager.start();

		setupPlaylist();

		// Registered last; onSharedPreferenceChanged then invalidates the cached history capacity
		// when that preference changes.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	public void checkForUpdate(Context context) {
		if (AppFeatures.getInstance().shouldUseNoraUpdateChekcer()) {
		}
	}

	protected void initPullNotification() {
	}
	public void pullNotification(Context context) {
	}

	protected void initUpdateChecker() {
	}

	public SerialTaskQueue getSerialUITaskQueue() {
		return serialUITaskQueue;
	}
	/**
	 * A stored default playlist id of 0 is treated as absent: a playlist named "Default" is
	 * created and its id saved as the default.
	 */
	private void setupPlaylist() {
		final Context context = getApplicationContext();
		if (PlaylistUtil.getDefaultPlaylistId(context) == 0) {
			PlaylistUtil.setDefaultPlaylistId(getApplicationContext(), PlaylistUtil.create(context, "Default"));
		}
	}

	/**
	 * A null backend from getAdManagerBackend is replaced by a NullBackend; a backend that also
	 * implements FragmentBackend is registered for both roles, and the delegate re-checks
	 * isAdvertisementEnabled on every presentation rather than once at startup.
	 */
	protected void setupAdManager() {
		AdManager.Backend backend = getAdManagerBackend();

		if (backend == null) {
			backend = new AdManager.NullBackend();
		}

		final AdManager.Backend baseBackend = backend;
		final AdManager adManager = AdManager.getInstance();

		adManager.setBackend(backend);

		if (baseBackend instanceof AdManager.FragmentBackend) {
			adManager.setFragmentBackend((AdManager.FragmentBackend)baseBackend);
		}

		adManager.setAdvertisementsEnabledDelegate(new AdManager.AdvertisementsEnabledDelegate() {
			@Override
			public boolean canPresentAdvertisement(Object backend) {
				return isAdvertisementEnabled();
			}
		});

		AdViewHooks.getHooks().addListener(new AdManagerProxy(adManager));

		AdColonyUtil.register(AdViewHooks.getHooks());
	}
	/**
	 * Returns null when ads are disabled at startup or the mediation id resource is empty, which
	 * makes setupAdManager fall back to AdManager.NullBackend.
	 */
	protected AdManager.Backend getAdManagerBackend() {
		AdManagerMopubBackend backend = null;

		if (isAdvertisementEnabled()) {
			String mopubId = getString(R.string.mopub_mediation_id);

			if (TextUtils.isEmpty(mopubId) == false) {
				backend = new AdManagerMopubBackend(mopubId, R.id.adViewContainer);
			}
		}

		return backend;
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "onSharedPreferenceChanged: " + key);
		// Setting -1 makes getHistoryCapacity parse the preference again on its next call.
		if ("historyCapacity".equals(key)) {
			// reloaded lazily by getHistoryCapacity()
			historyCapacity = -1;
		}
	}
	/**
	 * Persists the bookmark store only if one was set through setBookmarkStore; a save failure is
	 * logged and otherwise ignored.
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();

		if (bookmarkStore != null) {
			try {
				bookmarkStore.save();
			}
			catch (BookmarkStoreException e) {
				Log.w(TAG, e);
			}
		}
	}
	/**
	 * The download manager itself is handed out as the progress listener.
	 */
	public DownloadProgressListener getDownloadProgressDelegateProxy() {
		return downloadManager;
	}
	public UriCollection getUriCollection() {
		if (uriCollection == null) {
			uriCollection = new UriCollection(getApplicationContext());
		}

		return uriCollection;
	}
	/**
	 * Returns null when the package lookup fails or the manifest declares no meta-data.
	 */
	private Bundle getApplicationMetaData () {
		PackageManager pm = getPackageManager();
		Bundle metaData = null;
		try {
			ApplicationInfo ai = pm.getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);

			metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaData;
	}
	/**
	 * Returns null when there is no meta-data bundle or the key is missing.
	 */
	public String getApplicationMetaData(String name) {

		Bundle metaData = getApplicationMetaData();

		if (metaData == null) {
			return null;
		}

		return metaData.getString(name);
	}
	public boolean isDevelopmentEnvironment() {
		return getPackageName().startsWith("test.");
	}
	/**
	 * The concrete class is resolved through CCM.activity, so a mapped subclass can stand in for
	 * the requested activity class.
	 */
	public void setIntentClass(Intent intent, Class<? extends Activity> activityClass) {
		intent.setClass(getApplicationContext(), CCM.activity(activityClass));
	}
	public void setIntentServiceClass(Intent intent, Class<? extends Service> serviceClass) {
		intent.setClass(getApplicationContext(), CCM.service(serviceClass));
	}
	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}
	public Intent createIntentToLaunchPreferencesActivity() {
		return createIntentToLaunchPreferencesActivity(SettingActivity.TYPE_NORMAL);
	}
	/**
	 * The chosen type travels in the "type" extra; the no-argument overload passes
	 * SettingActivity.TYPE_NORMAL.
	 */
	public Intent createIntentToLaunchPreferencesActivity(int type) {
		Intent intent = new Intent();
		setIntentClass(intent, SettingActivity.class);
		intent.putExtra("type", type);
		return intent;
	}
	/**
	 * Returns 0 when the package info cannot be read.
	 */
	public int getCurrentVersionCode() {
		int code = 0;
		try {
			code = getPackageManager().getPackageInfo( getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return code;
	}
	
	// DownloadConfiguration
	@Override
	public MediaHandler getMediaHandler() {
		return new MediaHandler.DumbMediaHandler();
	}
	@Override
	public String getUserAgent() {
		return null;
	}
	@Override
	public boolean postsDownloadDidFinishNotification() {
		return getPreferences().getBoolean("postsNotification", true);
	}
	@Override
	public int getHistoryCapacity() {
		// Parses the string preference with default "30" and raises it to at least 10; for example
		// "5" yields 10 and "50" yields 50. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		if (historyCapacity <= 0) {
			historyCapacity = Math.max(10, Integer.parseInt(getPreferences().getString("historyCapacity", "30")));
		}
		return historyCapacity;
	}
	public void openUrlInMainActivity(Activity activity, String url) {
		openUriInMainActivity(activity, Uri.parse(url));
	}
	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing main activity instance on the task by clearing
	 * activities above it, instead of stacking a new one; the package is set to this app's own.
	 */
	public void openUriInMainActivity(Activity activity, Uri uri) {
		Intent intent = new Intent();
		intent.setPackage(getPackageName());

		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setAction(Intent.ACTION_VIEW);
		setIntentClass(intent, MainActivity.class);
		activity.startActivity(intent);
	}
	public Intent newIntentToOpenUriInBrowserApp(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		return intent;
	}
	public boolean openUrlInBrowserApp(Context context, String url) {
		return openUriInBrowserApp(context, Uri.parse(url));
	}
	/**
	 * Returns false instead of throwing when no activity can handle the browsable VIEW intent.
	 */
	public boolean openUriInBrowserApp(Context context, Uri uri) {
		boolean ok = false;

		try {
			context.startActivity(newIntentToOpenUriInBrowserApp(context, uri));
			ok = true;
		}
		catch (ActivityNotFoundException e) {}

		return ok;
	}
	/**
	 * Same as the Context variant, but the intent is built with the fragment's activity and
	 * started through the fragment.
	 */
	public boolean openUriInBrowserApp(Fragment fragment, Uri uri) {
		boolean ok = false;

		try {
			fragment.startActivity(newIntentToOpenUriInBrowserApp(fragment.getActivity(), uri));
			ok = true;
		}
		catch (ActivityNotFoundException e) {}

		return ok;
	}
	public Intent newIntentToOpenUriInSimpleWebViewActivity(Context context, Uri uri) {
		return SimpleWebViewActivity.newIntent(context, uri);
	}
	public void openUriInSimpleWebViewActivity(Activity activity, Uri uri) {
		activity.startActivity(newIntentToOpenUriInSimpleWebViewActivity(activity, uri));
	}
	public void openUriInSimpleWebViewActivity(Fragment fragment, Uri uri) {
		fragment.startActivity(newIntentToOpenUriInSimpleWebViewActivity(fragment.getActivity(), uri));
	}
	public BookmarkStore getBookmarkStore() {
		return bookmarkStore;
	}
	public void setBookmarkStore(BookmarkStore bookmarkStore) {
		this.bookmarkStore = bookmarkStore;
	}
	public FeatureExecutor getFeatureExecutor() {
		return featureExector;
	}

    protected FeatureExecutor createFeatureExecutor() {
        return new FreePassFeatureExecutor();
	}
	public boolean showsTapjoyInsteadBead() {
		// True for every default locale whose language is not Japanese.
		return false == "ja".equals(Locale.getDefault().getLanguage());
	}
	private boolean isUnlocked() {
		return SecretFeaturesUtil.getSecretFeatures(this).isUnlocked();
	}

	public boolean shouldUseSillyTopActivity() {
		// Returns true only on API levels below 11.
		if (Build.VERSION.SDK_INT >= 11) {
			return false;
		}

		return true;
	}

	public SearchQueryUriBuilder newSearchQueryUriBuilder() {
		SearchQueryUriBuilder builder;

		// Only a non-Clipper app that is unlocked gets the plain Google builder; Clipper apps and
		// locked apps get the ClipperType builder.
		if (getApplicationType() != ApplicationType.Clipper && isUnlocked()) {
			builder = new GoogleSearchQueryUriBuilder();
		}
		else {
			builder = new GoogleSearchQueryUriBuilder.ClipperType();
		}

		return builder.scope(getDefaultSearchScope());
	}
	private SearchScope getDefaultSearchScope() {
		// Clipper always searches Video; other types use Video when unlocked and Web when locked.
		if (getApplicationType() == ApplicationType.Clipper) {
			return SearchScope.Video;
		}

		return isUnlocked() ? SearchScope.Video : SearchScope.Web;
	}

	public boolean canHideAdvertisements() {
		return false;
	}

	public void flushAdvertisementEnabled() {
		advertisementEnabledState = null;
	}

	public boolean canOpenUriForAdlessApplication() {
		return AppFeatures.getInstance().isLinkToAdlessApplicationEnabled();
	}
	/**
	 * An empty adless app URI resource yields false; otherwise the result is whether a browser app
	 * could be started.
	 */
	public boolean openUriForAdlessApplication(Context context) {
		String url = getString(R.string.adless_app_uri);

		if (TextUtils.isEmpty(url)) {
			return false;
		}

		return openUrlInBrowserApp(context, url);
	}

	/**
	 * The adless application preference entry is enabled only when AppFeatures allows linking to
	 * the adless application.
	 */
	public SettingActivity.PreferencesRecipe getSettingActivityPreferencesRecipe() {
		SettingActivity.PreferencesRecipe recipe = new SettingActivity.PreferencesRecipe();

		if (canOpenUriForAdlessApplication()) {
			recipe.hasUseAdlessApplicationPreferences = true;
		}

		return recipe;
	}

	public void presentTapjoyOfferWall(Activity activity) {
	}

	public String getGoogleAccount() {
		return "";
	}

	@NonNull
	public MediatorWebUtil getMediatorWebUtil() {
		// Built once on first call from the mediator string resources and reused afterwards.
		if (mediatorWebUtil == null) {
			MediatorWebUtil.Config c = new MediatorWebUtil.Config();
			c = new MediatorWebUtil.Config();
			c.host = getString(R.string.mediator_host);
			c.webCode = getString(R.string.mediator_web_code);
			c.moreAppsPageName = getString(R.string.mediator_more_apps_page_name);
			mediatorWebUtil = new MediatorWebUtil(getApplicationContext(), c);
		}

		return mediatorWebUtil;
	}
}
