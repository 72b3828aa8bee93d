/*
 * Parses the movie listing JSON into a MovieCollection. It reads the meta.updated timestamp and
 * the feature, new and popular arrays under response, and turns each array entry into a MovieInfo
 * with url, site, title and thumbnail.
 */
package com.a4.multiclip.movielist;

import com.common.android.json.JSONWrapperDefaultContext;
import com.common.android.json.WrappedJSONArray;
import com.common.android.json.WrappedJSONObject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class Parser {

    /**
     * Returns null when the text is not a valid JSON object, because the JSONException is caught
     * and dropped; callers must check for null.
     */
    public MovieCollection parseMovieCollection(String contents) {
        MovieCollection result = null;
        try {
            result = parseMovieCollection(new JSONWrapperDefaultContext().wrapObject(new JSONObject(contents)));
        } catch (JSONException e) {
        }
        return result;
    }
    private MovieCollection parseMovieCollection(WrappedJSONObject root) {
        MovieCollection result = new MovieCollection();

        {
            WrappedJSONObject meta = root.getObject("meta");
            String value = meta.getString("updated");
            // Joda's DateTime.parse expects ISO-8601 text here.
            result.updatedAt = DateTime.parse(value);
        }
        result.featuredMovies = collectMovies(root.getObject("response").getArray("feature"));
        result.newMovies = collectMovies(root.getObject("response").getArray("new"));
        result.popularMovies = collectMovies(root.getObject("response").getArray("popular"));

        return result;
    }

    private List<MovieInfo> collectMovies(WrappedJSONArray movies) {

        // Presized to the array length; items keep the order of the JSON array.
        List<MovieInfo> result = new ArrayList<MovieInfo>(movies.length());

        for (int i = 0, count = movies.length(); i < count; i++) {
            WrappedJSONObject movie = movies.getObject(i);
            MovieInfo item = new MovieInfo();

            item.url = movie.getString("url");
            item.site = movie.getString("site");
            item.title = movie.getString("title");
            item.thumbnailUrl = movie.getString("thumbnail");

            result.add(item);
        }

        return result;
    }

}
