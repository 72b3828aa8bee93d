/*
 * Copies a movie's or an ad's thumbnail URL and title into a list row, loading the image through
 * the given ImageLoader. A null input binds a shared blank instance instead, so the same call can
 * reset a row to empty.
 */
package com.a4.multiclip.movielist;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import common.widget.ViewHolder;

class MovieListAdapterUtil {

    /**
     * Shared placeholders used in place of null; they are only read, never modified here.
     */
    private static MovieInfo NullMovieInfo = new MovieInfo();
    private static AdInfo NullAdInfo = new AdInfo();

    public static void bindView(View view, MovieInfo movieInfo, ImageLoader imageLoader) {
        if (movieInfo == null) movieInfo = NullMovieInfo;
        NetworkImageView thumbnailImageView = (NetworkImageView) ViewHolder.get(view, R.id.thumbnail);
        TextView titleLabel = (TextView) ViewHolder.get(view, R.id.title);

        thumbnailImageView.setImageUrl(movieInfo.thumbnailUrl, imageLoader);
        titleLabel.setText(movieInfo.title);
    }

    public static void bindView(View view, AdInfo adInfo, ImageLoader imageLoader) {
        if (adInfo == null) adInfo = NullAdInfo;
        NetworkImageView thumbnailImageView = (NetworkImageView) ViewHolder.get(view, R.id.thumbnail);
        TextView titleLabel = (TextView) ViewHolder.get(view, R.id.title);
        TextView sponsoredLabel = (TextView) ViewHolder.get(view, R.id.sponsored);

        thumbnailImageView.setImageUrl(adInfo.thumbnailUrl, imageLoader);
        titleLabel.setText(adInfo.title);

        // An ad with neither image nor title, such as the placeholder, hides the sponsored label.
        // INVISIBLE keeps the label's space, so the row layout does not shift when an ad arrives.
        sponsoredLabel.setVisibility(TextUtils.isEmpty(adInfo.thumbnailUrl) && TextUtils.isEmpty(adInfo.title) ? View.INVISIBLE : View.VISIBLE);
    }

}
