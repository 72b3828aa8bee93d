/*
 * A Volley GET request that decodes the body as UTF-8 and parses it into a MovieCollection.
 * Success and failure both end in the same listener, with null on failure.
 */
package com.a4.multiclip.movielist;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class MovieCollectionRequest extends Request<MovieCollection> {
	private OnFinishListener onFinish;
	private Parser parser;

	public interface OnFinishListener {
		void onFinish(MovieCollection collection);
	}

	public MovieCollectionRequest newInstance(String requestUrl, OnFinishListener onFinish) {
		return newInstance(requestUrl, new Parser(), onFinish);
	}

	public static MovieCollectionRequest newInstance(String requestUrl, final Parser parser, final OnFinishListener onFinish) {
		// Error responses, including parse errors from parseNetworkResponse, reach onFinish as
		// null.
		return new MovieCollectionRequest(requestUrl, parser, onFinish, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onFinish.onFinish(null);
			}
		});
	}

	MovieCollectionRequest(String requestUrl, Parser parser, OnFinishListener onFinish, Response.ErrorListener errorResponse) {
		super(Method.GET, requestUrl, errorResponse);
		this.parser = parser;
		this.onFinish = onFinish;
	}

	@Override
	protected Response<MovieCollection> parseNetworkResponse(
			NetworkResponse response) {

		try {
			// Decodes as UTF-8 whatever charset the response headers declare.
			String jsonString = new String(response.data, "UTF-8");
			MovieCollection movieCollection = parser.parseMovieCollection(jsonString);
			// A null parse result becomes a ParseError, so the caller receives null through the
			// error path. On success, the response's cache headers go with it.
			return (movieCollection != null)
					? Response.success(movieCollection, HttpHeaderParser.parseCacheHeaders(response))
					: Response.<MovieCollection>error(new ParseError());
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(MovieCollection response) {
		onFinish.onFinish(response);
	}
}
