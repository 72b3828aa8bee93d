/*
 * Decides which layouts and bars the top screen uses. It draws on resource values read once in the
 * constructor, on the application type and on an IsUnlocked callback. The getters check the
 * Clipbox type first, then the movie list, then the unlocked state, then the numeric variation.
 * TopFragment queries it while it builds its views.
 */
package com.a4.multiclip;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;

import app.R;

public class TopScreenBehaviour {

	public interface IsUnlocked {
		boolean isUnlocked();
	}

	/**
	 * Queried on each call, so unlocking takes effect the next time a layout or bar is chosen.
	 */
	private IsUnlocked isUnlocked;

	private int variationId;
	private boolean toolbarHidden;
	private boolean hasMovieList;

	public TopScreenBehaviour(Resources res, IsUnlocked unlockedFilter) {
		isUnlocked = unlockedFilter;
		variationId = res.getInteger(R.integer.topscreen_variation_id);
		toolbarHidden = res.getBoolean(R.bool.topscreen_variation_toolbar_hidden);
		hasMovieList = res.getBoolean(R.bool.movielist_enabled);
		if (variationId < 1 && 10 < variationId) {
			throw new IllegalArgumentException("invalid variationId: " + variationId);
		}
	}

	private boolean isUnlocked() {
		return isUnlocked.isUnlocked();
	}

	public boolean isToolbarHidden() {
		// Unlocked users always see the toolbar, whatever the variation flag says.
		return isUnlocked() ? false : toolbarHidden;
	}

	public int getMainLayoutId(Context ctx) {
		int layout = 0;

		if (isClipboxType()) {
			layout = R.layout.top_main_area_clipbox;
		} else if (AppFeatures.getInstance().isMovieListEnabled()) {
			layout = R.layout.top_main_area_with_movie_list;
		} else if (isUnlocked()) {
			layout = R.layout.top_main_area;
		} else {
			// Locked users get the standard layout for variation 1, and a variant layout looked up
			// by name for any other id.
			switch (variationId) {
			case 1:
				layout = R.layout.top_main_area;
				break;

			default:
				// Variant layouts are looked up by name
				String layoutName = "top_variant_main_" + variationId;
				Resources res = ctx.getResources();
				// getIdentifier returns 0 when no layout has that name; for example, variationId 3
				// looks up top_variant_main_3.
				layout = res.getIdentifier(layoutName, "layout", ctx.getPackageName());
				break;
			}
		}

		return layout;
	}

	public int getHeaderLayoutId() {
		// The logo header is used when the action bar is hidden, otherwise the action bar header.
		return isActionBarHidden() ? R.layout.top_header_logo : R.layout.top_header_actionbar;
	}

	public int getSearchLayoutId(Context ctx) {
		int layout = 0;

		if (!isClipboxType()) {
			if (isUnlocked()) {
				layout = R.layout.top_std_search;
			} else {
				switch (variationId) {
				case 1:
					layout = R.layout.top_std_search;
					break;
				default:
					break;
				}
			}
		}

		return layout;
	}

	public boolean isSocialMenuEnabled() {
		return true;
	}

	public TopFragment.Type getTopFragmentType() {
		return hasMovieList ? TopFragment.Type.MovieList : TopFragment.Type.Default;
	}

	public int getToolbarLayoutId() {
		return isClipboxType() ? R.layout.toolbar_bottom_clipbox : hasMovieList ? R.layout.toolbar_bottom_with_slideshow : R.layout.toolbar_bottom;
	}

	private boolean isClipboxType() {
		return AppFeatures.getInstance().getApplicationType() == SGApplication.ApplicationType.Clipbox;
	}

	public boolean isActionBarHidden() {
		// The action bar is hidden only for apps that are not Clipbox type and have no movie list.
		return !isClipboxType() && !hasMovieList;
	}

	@Nullable
	public String getWebViewUrlString() {
		return "http://www.google.com";
	}
}
