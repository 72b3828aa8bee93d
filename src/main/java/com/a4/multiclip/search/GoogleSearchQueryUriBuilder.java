/*
 * Turns the stored query and scope into a Google search URI, adding tbm=vid for the Video scope. A
 * nested variant appends a YouTube site exclusion to any non-empty query.
 */
package com.a4.multiclip.search;

import android.net.Uri;
import android.text.TextUtils;

public class GoogleSearchQueryUriBuilder extends AbstractSearchQueryUriBuilder {
	public static class ClipperType extends GoogleSearchQueryUriBuilder {
		@Override
		public SearchQueryUriBuilder query(String query) {
		    // Empty input is stored as null, so build() returns null instead of searching for the
		    // exclusion term alone.
		    if(TextUtils.isEmpty(query)) {
		        return super.query(null);
		    } else {
			return super.query(query + " -site:www.youtube.com");
		    }
		}
	}

	@Override
	public Uri build() {
		String query = getQuery();
		String tbm = null;

		if (getScope() == SearchScope.Video) {
			tbm = "vid";
		}

		Uri uri = null;

		if (!TextUtils.isEmpty(query)) {
			Uri.Builder builder = Uri.parse("http://www.google.com/search")
					.buildUpon().appendQueryParameter("q", query);

			if (!TextUtils.isEmpty(tbm)) {
				builder.appendQueryParameter("tbm", tbm);
			}

			uri = builder.build();
		}

		return uri;
	}
}
