/*
 * Wires the movie list feature together. createUrlProvider builds the listing endpoint from string
 * resources, falling back to the app's package and to a host derived from it. newDelegateBuilder
 * creates one request queue, one image loader and one DataProvider, and every delegate it returns
 * shares those same objects. The delegates give fragments their loaders and pass movie opening and
 * "show all" requests on to a TopFragmentDelegate. showAllNewMovies pushes a MovieListFragment
 * onto the back stack.
 */
package com.a4.multiclip.movielist;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import app.R;
import app.playlist.Constants;
import app.playlist.volley.VolleyUtil;

import com.a4.multiclip.ApiOptions;
import com.a4.multiclip.TopFragmentDelegate;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.common.android.util.CompanyUtil;

import java.util.Locale;

public class MovieListUtil {

    private static DataProvider.UrlProvider createUrlProvider(final Context context) {
        // A non-empty resource overrides the app's own package name as the package query
        // parameter.
        String packageId = context.getString(R.string.movielist_datasource_package_id);
        if (TextUtils.isEmpty(packageId)) {
            packageId = context.getPackageName();
        }

        // An empty host resource falls back to the host that CompanyUtil derives from the package
        // id resolved above.
        String domain = context.getString(R.string.movielist_datasource_host);
        if (TextUtils.isEmpty(domain)) {
            domain = CompanyUtil.companyFromPackageId(packageId);
        }

        final Uri baseUri = Uri.parse("http://" + domain + "/vlist.php").buildUpon().appendQueryParameter("package", packageId).scheme(ApiOptions.useSSL(context) ? "https" : "http").build();

        return new DataProvider.UrlProvider() {
            @Override
            public String getMovieCollectionProviderUrl() {
                // lang is appended on a copy of baseUri at each call, so it follows the current
                // locale. Locale.toString gives, for example, en_US for US English.
                return baseUri.buildUpon().appendQueryParameter("lang", getLang()).build().toString();
            }

            private String getLang() {
                Locale locale = context.getResources().getConfiguration().locale;
                return locale.toString();
            }
        };
    }

    public interface MovieListFragmentDelegateBuilder {
        SegmentedMovieListFragment.Delegate newSegmentedMovieListFragmentDelegate(final TopFragmentDelegate topFragmentDelegate);

        EmbeddedMovieListFragment.Delegate newEmbeddedMovieListFragmentDelegate(final TopFragmentDelegate topFragmentDelegate);
    }

    public static MovieListFragmentDelegateBuilder newDelegateBuilder(final Context context) {
        // Created once per builder; both delegate kinds below return these same instances, so the
        // segmented and embedded lists share one image loader and one DataProvider.
        final RequestQueue requestQueue = VolleyUtil.createRequestQueue(context, 10 * 1024 * 1024);
        final ImageLoader imageLoader = VolleyUtil.createImageLoader(context, Constants.IMAGE_CACHE_SIZE);
        final DataProvider dataProvider = new DataProvider(context, requestQueue, createUrlProvider(context));

        return new MovieListFragmentDelegateBuilder() {
            @Override
            public SegmentedMovieListFragment.Delegate newSegmentedMovieListFragmentDelegate(final TopFragmentDelegate topFragmentDelegate) {
                return new SegmentedMovieListFragment.Delegate() {
                    @Override
                    public ImageLoader getImageLoader() {
                        return imageLoader;
                    }

                    @Override
                    public DataProvider getDataProvider() {
                        return dataProvider;
                    }

                    @Override
                    public void openMovieUrl(String movieUrl) {
                        // Movie URLs arrive as strings from the feed and are parsed into a Uri for
                        // the top delegate.
                        topFragmentDelegate.openMovieUri(Uri.parse(movieUrl));
                    }
                };
            }

            @Override
            public EmbeddedMovieListFragment.Delegate newEmbeddedMovieListFragmentDelegate(final TopFragmentDelegate topFragmentDelegate) {
                return new EmbeddedMovieListFragment.Delegate() {
                    @Override
                    public void openMovieUrl(String movieUrl) {
                        topFragmentDelegate.openMovieUri(Uri.parse(movieUrl));
                    }

                    @Override
                    public ImageLoader getImageLoader() {
                        return imageLoader;
                    }

                    @Override
                    public DataProvider getDataProvider() {
                        return dataProvider;
                    }

                    @Override
                    public void showAllNewMovies() {
                        topFragmentDelegate.showAllNewMovies();
                    }
                };
            }
        };
    }

    public static void showAllNewMovies(FragmentManager fragmentManager, int container) {
        MovieListFragment movieListFragment = MovieListFragment.newInstance();
        // Added to the back stack so that MovieListFragment's back button, which pops the stack,
        // returns to whatever the container showed before.
        fragmentManager.beginTransaction().replace(container, movieListFragment).addToBackStack(null).commit();
    }

}
