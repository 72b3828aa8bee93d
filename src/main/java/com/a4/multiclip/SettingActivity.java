/*
 * Builds a preferences screen from XML resources. Unless the launching intent asks to hide them
 * through EXTRA_TYPE, it first adds the base preferences: the interesting item types on API 11 and
 * later, then a default playlist chooser. It then adds points-related preferences and an ad-free
 * application entry as chosen by the application's PreferencesRecipe. The playlist chooser is
 * refilled from a playlist cursor on create and on every resume, and its summary is refreshed by a
 * shared-preferences listener that is registered only while resumed and only when base preferences
 * are shown. Each lifecycle callback passes its own code to AdViewHooks, and start and stop are
 * also reported to XEasyTracker.
 */
package com.a4.multiclip;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.R;
import app.playlist.util.PlaylistUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingActivity extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final int REQUEST_CHOOSE_ITEM = 1;
	private static final int REQUEST_ABOUT_VIDEO_AD = 2;
	private static final int REQUEST_SHARE = 3;

	static final String TAG = "SettingActivity";

	/**
	 * EXTRA_TYPE is read with TYPE_NORMAL as its default, and only TYPE_HIDE_AD changes behaviour:
	 * any other value still shows the base preferences.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final int TYPE_NORMAL =                0x0000;
	public static final int TYPE_HIDE_AD =               0x0001;

	private ListPreference defaultPlaylistPreference;
	private Preference hideAdPreference;

	private Preference currentPointsPreference;
	private Preference chargePointsPreference;
	private Preference pointsUsagePreference;

	private Preference tapjoyPreference;
	private Preference adColonyPreference;
	
	private Preference useAdlessAppPreference;

	private Preference sharePreference;
	private Preference chargePointsByLaunchingPreference;

	private Preference interestingItemTypesPreference;

	/**
	 * Pending action to run when the REQUEST_SHARE result comes back; null means there is nothing
	 * to run.
	 */
	private Runnable runnableOnFinishingShareActivity = null;

	/**
	 * Only REQUEST_SHARE does any work here. The other two known request codes are consumed
	 * without calling super, and only unknown codes are passed on.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_CHOOSE_ITEM:
			break;
		case REQUEST_ABOUT_VIDEO_AD:
			break;
		case REQUEST_SHARE:
			if (runnableOnFinishingShareActivity != null) {
				runnableOnFinishingShareActivity.run();
				// Cleared after running so that a later share result does not repeat the same
				// action.
				runnableOnFinishingShareActivity = null;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Supplied by the application. The ints are XML resource ids that are added in array order,
	 * and the default empty array adds none. The flag adds the ad-free application preference.
	 */
	public static class PreferencesRecipe {
		public boolean hasUseAdlessApplicationPreferences;
		public int[] resourceIdentifiersForPointsPreferences = new int[0];
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When base preferences are hidden, defaultPlaylistPreference and
        // interestingItemTypesPreference stay null, and the null checks further down rely on that.
        if (shouldShowBasePreferences()) {
	        addBasePreferences();
        }

        addSpecialPreferences();

        // Listeners are attached only after every resource has been added, because the
        // findPreference lookups they depend on must already succeed.
        setupSpecialPreferences();

		AdViewHooks.getHooks().onActivityStateChange(this, 1);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdViewHooks.getHooks().onActivityStateChange(this, 2);
	}

	@Override
	protected void onStart() {
		super.onStart();

		AdViewHooks.getHooks().onActivityStateChange(this, 3);
		XEasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdViewHooks.getHooks().onActivityStateChange(this, 4);
		XEasyTracker.getInstance(this).activityStop(this);
	}

	@Override
    protected void onResume() {
        super.onResume();
		// Re-reading the playlists on resume picks up playlists that were created or renamed while
		// this screen was in the background.
		setupDefaultPlaylistPreference(defaultPlaylistPreference);
		setupSpecialPreferences();
		// Uses the same condition as onPause, so registration and unregistration always stay
		// paired.
		if (shouldShowBasePreferences()) {
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}
		AdViewHooks.getHooks().onActivityStateChange(this, 5);
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (shouldShowBasePreferences()) {
			PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		}
		AdViewHooks.getHooks().onActivityStateChange(this, 6);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the playlist key triggers work. A change to it moves the summary to the newly
		// chosen title.
		if (defaultPlaylistPreference != null && key.equals(defaultPlaylistPreference.getKey())) {
			updateDefaultPlaylistPreference(defaultPlaylistPreference);
		}
	}

	private boolean shouldShowBasePreferences() {
		Intent intent = getIntent();

		// A missing intent counts as normal. For example, an extra of TYPE_HIDE_AD gives false,
		// while 0 or no extra at all gives true.
		return (intent == null || intent.getIntExtra(EXTRA_TYPE, TYPE_NORMAL) != TYPE_HIDE_AD);
	}

	private void addBasePreferences() {
		addPreferencesFromResource(R.xml.preferences_base);

		// MultiSelectListPreference needs API 11, so on older devices the interesting-items
		// resource is never added and its field stays null.
		if (Build.VERSION.SDK_INT >= 11) {
			addPreferencesFromResource(R.xml.preferences_base_interesting_items);
			interestingItemTypesPreference = findPreference("interestingItemTypes");
			setupInterestingItemTypesPreference(interestingItemTypesPreference);
		}

		addPreferencesFromResource(R.xml.preferences_base_playlist);
		defaultPlaylistPreference = (ListPreference) findPreference("playlist.defaultPlaylistId");
		// Enables the chooser only while the "playlist.addDownloadsToPlaylist" preference is on.
		// That key is expected to be in the hierarchy loaded just above.
		defaultPlaylistPreference.setDependency("playlist.addDownloadsToPlaylist");
		setupDefaultPlaylistPreference(defaultPlaylistPreference);
	}

	private void addSpecialPreferences() {
		PreferencesRecipe recipe = ((SGApplication) getApplication()).getSettingActivityPreferencesRecipe();
		// With an empty array nothing is added, and every findPreference lookup below returns
		// null.
		for (int id : recipe.resourceIdentifiersForPointsPreferences) {
			addPreferencesFromResource(id);
		}
		currentPointsPreference = findPreference("currentPoints");
		chargePointsPreference = findPreference("chargePoints");
		pointsUsagePreference = findPreference("pointsUsage");

		tapjoyPreference = findPreference("chargePointsWithTapjoy");
		adColonyPreference = findPreference("chargePointsWithAdColony");

		sharePreference = findPreference("chargePointsBySharing");
		chargePointsByLaunchingPreference = findPreference("chargePointsByLaunchingApp");

		// When one of the two charge-points entries is missing, the summary of the one that exists
		// is cleared. When both are present, both keep their declared summaries.
		if (chargePointsPreference == null || tapjoyPreference == null) {
			if (chargePointsPreference != null) {
				chargePointsPreference.setSummary(null);
			}
			if (tapjoyPreference != null) {
				tapjoyPreference.setSummary(null);
			}
		}

		if (recipe.hasUseAdlessApplicationPreferences) {
			addPreferencesFromResource(R.xml.preferences_extra_adless_app);
			useAdlessAppPreference = findPreference("useAdlessApplication");
		}
	}

	private void setupSpecialPreferences() {
		// Both setup methods do nothing for a null preference, so this call works whether or not
		// those preferences were added.
		setupDefaultPlaylistPreference(defaultPlaylistPreference);
		setupUseAdlessApplicationPreference(useAdlessAppPreference);
	}

	private void setupDefaultPlaylistPreference(ListPreference pref) {
		if (pref != null) {
			// Builds parallel arrays indexed by cursor row from the "_id" and "name" columns. Ids
			// become decimal strings because ListPreference values are strings; for example, id 42
			// is stored as "42".
			Cursor c = PlaylistUtil.openCursorForPlaylistIdentifiersAndTitles(this);
			String[] titles;
			String[] ids;
			try {
				// The loop is bounded by getCount, so an empty cursor gives empty arrays and an
				// empty chooser. The finally block closes the cursor even if a read throws.
				c.moveToFirst();
				int n = c.getCount();
				titles = new String[n];
				ids = new String[n];

				for (int i = 0; i < n; ++ i) {
					long id = c.getLong(c.getColumnIndex("_id"));
					String title = c.getString(c.getColumnIndex("name"));

					titles[i] = title;
					ids[i] = "" + id;
					c.moveToNext();
				}
			} finally {
				c.close();
			}

			pref.setEntries(titles);
			pref.setEntryValues(ids);

			updateDefaultPlaylistPreference(pref);
		}
	}

	private void updateDefaultPlaylistPreference(ListPreference pref) {
		// getEntry is null when no value is stored or when the stored id is no longer among the
		// entries, and in that case the fallback text is shown.
		CharSequence summary = pref.getEntry();
		if (summary == null) {
			summary = "Not Selected";
		}
		pref.setSummary(summary);
	}

	private void setupUseAdlessApplicationPreference(Preference pref) {
		if (pref != null) {
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					((SGApplication) getApplication()).openUriForAdlessApplication(SettingActivity.this);
					return true;
				}
			});

		}
	}

	private void setupInterestingItemTypesPreference(Preference pref) {
		if (pref != null) {

			updateInterestingtemTypes((MultiSelectListPreference) pref);

			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning false for an empty set rejects the change and keeps at least one
					// type selected. The new set is passed along explicitly because the stored
					// value is not yet updated while this listener runs.
					Set<String> values = (Set<String>) newValue;
					if (values.size() == 0) {
						return false;
					} else {
						updateInterestingtemTypes(preference, values);
						return true;
					}
				}
			});
		}

	}

	/**
	 * Used for the initial summary and reads the stored values. The other overload takes any
	 * Preference so that the change listener can pass the pending set.
	 */
	@TargetApi(11)
	private void updateInterestingtemTypes(MultiSelectListPreference pref) {
		updateInterestingtemTypes(pref, pref.getValues());
	}

	/**
	 * Checks the types in a fixed order (video, image, pdf) and joins their labels with the
	 * resource separator. For example, {pdf, video} gives the videos label, then the separator,
	 * then the pdfs label. Unknown values are ignored, and an empty set gives an empty summary.
	 */
	private void updateInterestingtemTypes(Preference pref, Set<String> currentValues) {
		List<String> types = new ArrayList<String>();

		if (currentValues.contains(getString(R.string.prefval_interesting_item_type_video))) {
			types.add(getString(R.string.videos));
		}
		if (currentValues.contains(getString(R.string.prefval_interesting_item_type_image))) {
			types.add(getString(R.string.images));
		}
		if (currentValues.contains(getString(R.string.prefval_interesting_item_type_pdf))) {
			types.add(getString(R.string.pdfs));
		}

		pref.setSummary(TextUtils.join(getString(R.string.interesting_item_types_joinner), types));
	}
}
