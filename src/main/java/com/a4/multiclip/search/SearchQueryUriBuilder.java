/*
 * Fluent contract: set the query and scope, then call build() to get the search URI.
 */
package com.a4.multiclip.search;

import android.net.Uri;

public interface SearchQueryUriBuilder {
	SearchQueryUriBuilder query(String query);

	SearchQueryUriBuilder scope(SearchScope scope);

	Uri build();
}
