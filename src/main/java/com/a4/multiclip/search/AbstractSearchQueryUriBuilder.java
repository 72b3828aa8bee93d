/*
 * Stores the query text and scope set through fluent setters, each returning this, so subclasses
 * can read both in build(); both stay null until set.
 */
package com.a4.multiclip.search;

public abstract class AbstractSearchQueryUriBuilder implements SearchQueryUriBuilder {
	private String query;
	private SearchScope scope;

	public SearchQueryUriBuilder query(String query) {
		this.query = query;
		return this;
	}

	public SearchQueryUriBuilder scope(SearchScope scope) {
		this.scope = scope;
		return this;
	}

	protected String getQuery() {
		return query;
	}

	protected SearchScope getScope() {
		return scope;
	}
}
