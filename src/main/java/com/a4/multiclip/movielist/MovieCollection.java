/*
 * Holds the movie lists parsed from the server; the list adapter skips any list left null.
 */
package com.a4.multiclip.movielist;

import java.util.List;

import org.joda.time.DateTime;

class MovieCollection {
	List<MovieInfo> featuredMovies;
	List<MovieInfo> newMovies;
	@SuppressWarnings("unused")
	List<MovieInfo> popularMovies;
	@SuppressWarnings("unused")
	DateTime updatedAt;
}
