/*
 * Turns a list of movies into list rows with native ad slots mixed in, and draws each row as
 * either a movie cell or an ad cell. buildItems wraps movies and ad slots in Element objects.
 * setMovies picks the ad spacing, or no ads when the ad property id is empty, and setItems swaps
 * the new rows in. getView dispatches on the element type. Ad rows bind in three stages: an ad
 * already stored on the element, one still cached on a recycled ad view, or a fresh request whose
 * result is written back into the element's AdInfo so later binds reuse it.
 */
package com.a4.multiclip.movielist;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.R;

import com.android.volley.toolbox.ImageLoader;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMNative;
import com.inmobi.monetization.IMNativeListener;

import common.widget.ViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
class MovieListAdapter extends BaseAdapter {

    private static final String TAG = "MovieListAdapter";

    /**
     * Immutable shared list; setItems copies its contents, so the adapter never keeps a reference
     * to it.
     */
    public static List<Element> emptyItems() {
        return Collections.emptyList();
    }

    /**
     * An ad is inserted only just before a movie, once the list has grown to nextAdIndex, so there
     * is never a trailing ad and an empty collection gives an empty list. Tracing firstAdIndex 5
     * and adfrequency 6: movies fill 0–4, an ad goes at 5 and the next target becomes 12, movies
     * fill 6–11, and an ad goes at 12, so six movies sit between ads. A negative firstAdIndex
     * never equals a size, so no ads are added.
     */
    public static List<Element> buildItems(Collection<MovieInfo> movies, int firstAdIndex, int adfrequency) {
        int moviesBetweenAds = adfrequency + 1;
        ArrayList<Element> items = new ArrayList<Element>();
        int nextAdIndex = firstAdIndex;
        for (MovieInfo movieInfo : movies) {
            if (items.size() == nextAdIndex) {
                nextAdIndex += moviesBetweenAds;
                // Each slot gets its own AdInfo, which setAdInfo later fills in place; the field
                // is final but its contents change.
                items.add(new Element(new AdInfo()));
            }
            items.add(new Element(movieInfo));
        }
        return items;
    }

    /**
     * Row wrapper in which exactly one of adInfo and movieInfo is non-null, matching type.
     */
    static class Element {
        public final ElementType type;
        public final AdInfo adInfo;
        public final MovieInfo movieInfo;

        public Element(AdInfo adInfo) {
            this.type = ElementType.Ad;
            this.adInfo = adInfo;
            this.movieInfo = null;
        }

        public Element(MovieInfo movieInfo) {
            this.type = ElementType.Movie;
            this.adInfo = null;
            this.movieInfo = movieInfo;
        }
    }

    /**
     * The ordinals double as ListView view types, so getViewTypeCount must equal the number of
     * constants.
     */
    enum ElementType {
        Ad, Movie
    }

    private String imNativePropertyId;

    private List<Element> items;
    private LayoutInflater layoutInflater;
    private ImageLoader imageLoader;

    public MovieListAdapter(Context context, ImageLoader imageLoader) {
        this(context, context.getString(R.string.inmobi_native_property_id), imageLoader);
    }

    public MovieListAdapter(Context context, String imNativePropertyId, ImageLoader imageLoader) {
        this.imNativePropertyId = imNativePropertyId;
        layoutInflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        items = new ArrayList<Element>();
    }

    public void setMovies(List<MovieInfo> movies) {
        // With these defaults an ad follows the first five movies, and another follows every six
        // movies after that.
        final int firstAdIndex = 5;
        final int adFrequency = firstAdIndex + 1;
        setMovies(movies, firstAdIndex, adFrequency);
    }

    public void setMovies(List<MovieInfo> movies, int firstAdIndex, int adFrequency) {
        List<Element> items;
        // Without a property id no ad can be requested, so -1 removes every ad slot.
        if (TextUtils.isEmpty(imNativePropertyId)) {
            items = buildItems(movies, -1, 0);
        } else {
            items = buildItems(movies, firstAdIndex, adFrequency);
        }
        setItems(items);
    }

    public void setItems(List<Element> items) {
        // Copying into the adapter's own list lets callers pass immutable lists such as
        // emptyItems, and later changes to the caller's list don't reach the adapter.
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    private Element getElement(int position) {
        return items.get(position);
    }

    private MovieInfo getMovieInfo(int position) {
        Element element = getElement(position);
        // Returns null for ad rows, so a click handler can try both getters and act on whichever
        // gives a value.
        return (element.type == ElementType.Movie) ? element.movieInfo : null;
    }

    private void setAdInfo(int position, final AdInfo adInfo) {
        // Only valid for ad rows; movie elements carry a null adInfo.
        getElement(position).adInfo.setAdInfo(adInfo);
    }

    public String getMovieUrl(int position) {
        MovieInfo movieInfo = getMovieInfo(position);
        return (movieInfo == null) ? null : movieInfo.url;
    }

    private AdInfo getAdInfo(int position) {
        Element element = getElement(position);
        return (element.type == ElementType.Ad) ? element.adInfo : null;
    }

    public String getAdUrl(int position) {
        AdInfo adInfo = getAdInfo(position);
        return (adInfo == null) ? null : adInfo.url;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getElement(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Element element = getElement(position);
        switch (element.type) {
            case Movie:
                view = getMovieView(position, convertView, parent);
                break;
            case Ad:
                view = getAdView(position, convertView, parent);
                break;
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        return getElement(position).type.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // ListView hands getView a convertView only from rows of the same type, which is why
        // getMovieView and getAdView can assume the layout of a passed view.
        return 2;
    }

    private View getMovieView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so layout params on the item layout's root are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.element_movie_list_item, null);
        }

        MovieInfo movieInfo = getElement(position).movieInfo;
        MovieListAdapterUtil.bindView(convertView, movieInfo, imageLoader);
        return convertView;
    }

    private View newAdView(int position, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.element_movie_list_item_ad, parent, false);
        // Resets the new view to the blank ad placeholder, which hides the sponsored label until
        // content arrives.
        bindAdView(view, (AdInfo) null);
        return view;
    }

    private void bindAdView(View view, AdInfo adInfo) {
        MovieListAdapterUtil.bindView(view, adInfo, imageLoader);
    }

    private void bindAdView(final View view, final int position) {
        AdInfo adInfo = getAdInfo(position);
        // First stage: the element already holds a loaded ad, for example from an earlier bind of
        // this position.
        if ((adInfo != null) && !TextUtils.isEmpty(adInfo.url)) {
            bindAdView(view, adInfo);
        } else {
            final IMNativeAdView adView = (IMNativeAdView) ViewHolder.get(view, R.id.native_ad);
            // Second stage: a recycled view may still carry the ad it loaded. That ad is copied
            // into this element, so later binds of this position take the first stage.
            adInfo = adView.getAdInfo();
            if ((adInfo != null) && !TextUtils.isEmpty(adInfo.url)) {
                setAdInfo(position, adInfo);
                bindAdView(view, adInfo);
            } else {
                bindAdView(view, (AdInfo) null);
                // Third stage: the view has been blanked, and a request is made only if the ad
                // view allows it. The element is captured now, so the response is stored in the
                // row that asked for it.
                if (adView.shouldLoadAd()) {
                    final Element element = getElement(position);
                    adView.loadAd(imNativePropertyId, new IMNativeListener() {
                        @Override
                        public void onNativeRequestSucceeded(IMNative imNative) {
                            AdInfo adInfo = extractAdInfo(imNative.getContent());
                            // A response whose content AdInfo.parse cannot turn into an AdInfo is
                            // ignored, and the placeholder stays.
                            if (adInfo != null) {
                                adView.attachAdToView((ViewGroup) view);
                                adView.setAdInfo(adInfo);
                                element.adInfo.setAdInfo(adInfo);
                                bindAdView(view, adInfo);
                            }
                        }

                        @Override
                        public void onNativeRequestFailed(IMErrorCode imErrorCode) {
                            adView.detachAd();
                        }
                    });
                }
            }
        }
    }


    private AdInfo extractAdInfo(String contents) {
        return AdInfo.parse(contents);
    }

    private View getAdView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newAdView(position, parent);
            bindAdView(convertView, position);
        } else {
            bindAdView(convertView, position);
        }
        return convertView;
    }

}
