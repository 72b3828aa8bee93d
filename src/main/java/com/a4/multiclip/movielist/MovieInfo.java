/*
 * Plain data for one movie row; its url is what a row click opens.
 */
package com.a4.multiclip.movielist;

public class MovieInfo {
	String site;
	String title;
	String url;
	String thumbnailUrl;
}
