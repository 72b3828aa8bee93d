/*
 * Decides which toolbar buttons a fragment's screen shows and what each one does when tapped. A
 * FeatureSet answers, per FEATURE_ constant, whether that button is enabled: BaseFeatureSet reads
 * toggles from AppFeatures, and wrapper subclasses narrow it by hiding the current screen's
 * feature or keeping only a fixed list. The constructor chosen by the fragment's static type picks
 * the set, then setupToolbarButtons looks up each known button id under a view, shows or hides it,
 * and attaches a listener that routes taps through handleOnClick to activity launches or sharing.
 * Sharing uses the TextSharerFactory if one is set when the tap happens, otherwise a built-in
 * app-promotion text.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.SlideShowActivity;
import app.VideoImportActivity;
import app.playlist.activity.PlaylistActivity;

import com.a4.multiclip.playlist.VideoImportFragment;

public class ToolbarActionUtil {

    /**
     * Feature ids used both as FeatureSet keys and as switch labels in setupButton,
     * hasDefaultOnClickListener and handleOnClick, so each value must stay distinct.
     */
    public static final int FEATURE_SHARE = 1;
    public static final int FEATURE_PLAYLIST = 2;
    public static final int FEATURE_NEWS = 3;
    public static final int FEATURE_HISTORY = 4;
    public static final int FEATURE_SETTINGS = 5;
    public static final int FEATURE_VIDEO_IMPORTER = 6;
    public static final int FEATURE_SLIDE_SHOW = 7;

    /**
     * Shared by every instance built from a TopFragment outside the Clipbox type; it holds no
     * state and asks AppFeatures on each call, so toggle changes take effect at the next button
     * setup.
     */
    private static FeatureSet
    defaultTopFragmentFeatureSet = new BaseFeatureSet();

    /**
     * For the Clipbox application type only share and settings can appear, and each still passes
     * through the default set, so settings also depends on its AppFeatures toggle while share,
     * which the base set always allows, stays visible.
     */
    private static FeatureSet
    clipboxTopFragmentFeatureSet = new FeatureSetWrapper(defaultTopFragmentFeatureSet) {

        @Override
        public boolean isFeatureEnabled(int feature) {
            switch (feature) {
                case FEATURE_SHARE:
                case FEATURE_SETTINGS:
                    return super.isFeatureEnabled(feature);
            }
            return false;
        }
    };


    public interface FeatureSet {
        public boolean isFeatureEnabled(int feature);
    }

    /**
     * Pass-through decorator: subclasses override isFeatureEnabled and call super to consult the
     * wrapped set, which lets sets be chained such as LimitedFeatureSet around XFeatureSet around
     * BaseFeatureSet.
     */
    public static class FeatureSetWrapper implements FeatureSet {

        private FeatureSet baseFeatureSet;

        public FeatureSetWrapper(FeatureSet baseFeatureSet) {
            this.baseFeatureSet = baseFeatureSet;
        }

        protected FeatureSet getBasFeatureSet() {
            return baseFeatureSet;
        }

        @Override
        public boolean isFeatureEnabled(int feature) {
            return baseFeatureSet.isFeatureEnabled(feature);
        }
    }

    public static class BaseFeatureSet implements FeatureSet {

        @Override
        public boolean isFeatureEnabled(int feature) {
            // Only playlist, settings and news depend on AppFeatures flags; every other id,
            // including values outside the FEATURE_ constants, falls through to true.
            if (feature == FEATURE_PLAYLIST) {
                return AppFeatures.getInstance().isPlaylistToolbarButtonEnabled();
            } else if (feature == FEATURE_SETTINGS) {
                return AppFeatures.getInstance().isSettingsToolbarButtonEnabled();
            } else if (feature == FEATURE_NEWS) {
                return AppFeatures.getInstance().isNewsToolbarButtonEnabled();
            }
            return true;
        }
    }

    // Hides the feature of the screen currently shown
    private static class XFeatureSet extends FeatureSetWrapper {

        private int currentFeature;

        public XFeatureSet(FeatureSet baseFeatureSet, int currentFeature) {
            super(baseFeatureSet);
            this.currentFeature = currentFeature;
        }

        @Override
        public boolean isFeatureEnabled(int feature) {
            // Checked before delegating so the button for the screen already shown stays hidden
            // even when the wrapped set enables it.
            if (feature == currentFeature) return false;
            return super.isFeatureEnabled(feature);
        }
    }

    /**
     * Keeps share, playlist, settings, history, video importer and slide show subject to the
     * wrapped set; news and any unknown id are always off.
     */
    private static class LimitedFeatureSet extends FeatureSetWrapper {

        public LimitedFeatureSet(FeatureSet baseFeatureSet) {
            super(baseFeatureSet);
        }

        @Override
        public boolean isFeatureEnabled(int feature) {
            switch (feature) {
                case FEATURE_SHARE:
                case FEATURE_PLAYLIST:
                case FEATURE_SETTINGS:
                case FEATURE_HISTORY:
                case FEATURE_VIDEO_IMPORTER:
                case FEATURE_SLIDE_SHOW:
                    return super.isFeatureEnabled(feature);

                default:
                    return false;
            }
        }
    }

    public static FeatureSet limitedFeatureSet() {
        return new LimitedFeatureSet(new BaseFeatureSet());
    }

    /**
     * Example with FEATURE_HISTORY: share is true, history is false from XFeatureSet, news is
     * false from LimitedFeatureSet, and playlist follows its AppFeatures toggle.
     */
    public static FeatureSet limitedFeatureSet(int currentFeature) {
        return new LimitedFeatureSet(new XFeatureSet(new BaseFeatureSet(), currentFeature));
    }

    public static FeatureSet baseFeatureSet(int currentFeature) {
        return new XFeatureSet(new BaseFeatureSet(), currentFeature);
    }


//=====================================================================================================

    public static class ViewWrapper {

        /**
         * May be null; each setter then does nothing but still returns this, so calls can be
         * chained on views a layout may lack.
         */
        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ViewWrapper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewWrapper setEnabled(boolean enabled) {
            if (view != null) {
                view.setEnabled(enabled);
            }
            return this;
        }

        public ViewWrapper setOnClickListener(View.OnClickListener onClickListener) {
            if (view != null) {
                view.setOnClickListener(onClickListener);
            }
            return this;
        }
    }


//=====================================================================================================

    public interface TextSharerFactory {

        public TextSharer createTextSharer();
    }


//=====================================================================================================

    private Fragment fragment;
    /**
     * Decides button visibility in setupButton; fixed at construction through init.
     */
    private FeatureSet featureSet;
    /**
     * Read at tap time in shareSomething, so it can be set before or after setupToolbarButtons.
     */
    private TextSharerFactory textSharerFactory;

    /**
     * Java picks the constructor by the argument's static type, so a TopFragment held in a
     * Fragment variable gets the limited set from the Fragment constructor instead.
     */
    public ToolbarActionUtil(TopFragment fromFragment) {
        init(fromFragment, getDefaultTopFragmentFeatureSetForApplicationType(AppFeatures.getInstance().getApplicationType()));
    }

    private FeatureSet getDefaultTopFragmentFeatureSetForApplicationType(SGApplication.ApplicationType applicationType) {
        // Only Clipbox gets its own set; every other application type gets the shared default.
        switch (applicationType){
            case Clipbox:
                return clipboxTopFragmentFeatureSet;
        }
        return defaultTopFragmentFeatureSet;
    }

    public ToolbarActionUtil(VideoImportFragment fromFragment) {
        // The video import screen hides its own importer button on top of the limited list.
        init(fromFragment, limitedFeatureSet(FEATURE_VIDEO_IMPORTER));
    }

    public ToolbarActionUtil(Fragment fromFragment) {
        // Limited list with nothing hidden for the current screen.
        init(fromFragment, limitedFeatureSet());
    }

    public ToolbarActionUtil(Fragment fromFragment, int currentFeature) {
        init(fromFragment, limitedFeatureSet(currentFeature));
    }

    public ToolbarActionUtil(Fragment fromFragment, FeatureSet featureSet) {
        init(fromFragment, featureSet);
    }

    private void init(Fragment fromFragment, FeatureSet featureSet) {
        this.fragment = fromFragment;
        this.featureSet = featureSet;
    }

    public TextSharerFactory getTextSharerFactory() {
        return textSharerFactory;
    }


//=====================================================================================================

    public void setTextSharerFactory(TextSharerFactory textSharerFactory) {
        this.textSharerFactory = textSharerFactory;
    }

    public void showNews(TopFragmentDelegate delegate) {
        // The delegate decides how news is shown; this only forwards the call.
        delegate.showAllNewMovies();
    }

//=====================================================================================================

    public void openVideoImporter() {
        Intent intent = VideoImportActivity.newIntent(getActivity());
        // Launches through the fragment rather than the activity, and uses getActivity, so the
        // fragment must be attached when this runs.
        fragment.startActivity(intent);
    }

    private Activity getActivity() {
        return fragment.getActivity();
    }

    private SGApplication getApplication() {
        // Assumes the process's Application object is an SGApplication; the cast fails otherwise.
        return (SGApplication) getActivity().getApplication();
    }

    public void openPlaylist() {
        Intent intent = PlaylistActivity.newIntentToShowPlaylists(getActivity());
        fragment.startActivity(intent);
    }

    public void openPreferences() {
        // The preferences intent is built by the application object, not by a fixed activity class
        // here.
        fragment.startActivity(
                getApplication().createIntentToLaunchPreferencesActivity()
        );
    }

    public void openDownloadHistory() {
        Intent intent = DownloadActivity.newIntentToView(getActivity());
        fragment.startActivity(intent);
    }

    public void shareSomething() {
        // Without a factory, share falls back to promoting the app itself; with one, a new sharer
        // is created on every tap.
        if (textSharerFactory == null) {
            shareApplication();
        } else {
            TextSharer textSharer = textSharerFactory.createTextSharer();
            share(textSharer);
        }
    }

    public void shareApplication() {
        StringBuilder text = new StringBuilder();
        // Builds text like "[AppName] description", with the app name in brackets and a trailing
        // space before the description.
        text.append('[').append(fragment.getString(R.string.app_name)).append("] ");
        text.append(fragment.getString(R.string.top_app_description));

        String url = fragment.getString(R.string.viral_twitter_url);
        String hashTags = fragment.getString(R.string.viral_twitter_hashtags);
        TextSharer textSharer = new TextSharer(fragment, text.toString(), url, hashTags);

        share(textSharer);
    }

    private void share(TextSharer textSharer) {

        // A null sharer from the factory or a null dialog from the sharer means nothing is shown,
        // with no error raised.
        if (textSharer != null) {

            AlertDialog alertDialog = textSharer.createApplicationChooserAlertDialog(getActivity());

            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    public void openSlideShow() {
        Intent intent = SlideShowActivity.newIntent(getActivity());
        fragment.startActivity(intent);
    }

    public void openSlideShowImporter() {
        // Opens the slide show activity straight on its image picker; no toolbar button in this
        // class is wired to it.
        Intent intent = SlideShowActivity.newIntent(getActivity(), com.a4.multiclip.slideshow.SlideShowActivity.InitialFragment.IMAGE_PICKER);
        fragment.startActivity(intent);
    }

//=====================================================================================================

    public ToolbarActionUtil setupToolbarButtons(View fromView) {
        // Default form: visibility plus the built-in click handlers.
        return setupToolbarButtons(fromView, true);
    }

    /**
     * Passing false only sets visibility, leaving any listener the caller attached in place.
     */
    public ToolbarActionUtil setupToolbarButtons(View fromView, boolean setClickListener) {

        setupButton(fromView, R.id.titlebarShare, FEATURE_SHARE, setClickListener);
        setupButton(fromView, R.id.playlist, FEATURE_PLAYLIST, setClickListener);
        setupButton(fromView, R.id.titlebarNews, FEATURE_NEWS, setClickListener);
        setupButton(fromView, R.id.titlebarHistory, FEATURE_HISTORY, setClickListener);
        setupButton(fromView, R.id.titlebarSettings, FEATURE_SETTINGS, setClickListener);
        setupButton(fromView, R.id.videosOnDevice, FEATURE_VIDEO_IMPORTER, setClickListener);
        setupButton(fromView, R.id.slideShow, FEATURE_SLIDE_SHOW, setClickListener);

        return this;
    }

    private boolean isFeatureEnabled(int feature) {
        return featureSet.isFeatureEnabled(feature);
    }

    private void setupButton(View fromView, final int buttonId, final int feature, boolean setClickListener) {

        // Buttons missing from the layout are skipped, so a toolbar may contain any subset of
        // these ids.
        final View button = fromView.findViewById(buttonId);
        if (button != null) {
            button.setVisibility(isFeatureEnabled(feature) ? View.VISIBLE : View.GONE);

            // The listener is attached whatever the visibility, so a hidden button still carries
            // it if later shown.
            if (setClickListener && hasDefaultOnClickListener(feature)) {
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        handleOnClick(buttonId, feature);
                    }
                });
            }
        }
    }

    private boolean hasDefaultOnClickListener(int feature) {
        // News and the video importer get a listener only when the hosting activity implements
        // TopFragmentDelegate; the others always do.
        boolean hasTopFragmentDelegate = getActivity() instanceof TopFragmentDelegate;

        switch (feature) {
            case FEATURE_SHARE:
                return true;

            case FEATURE_PLAYLIST:
                return true;

            case FEATURE_NEWS:
                return hasTopFragmentDelegate;

            case FEATURE_HISTORY:
                return true;

            case FEATURE_SETTINGS:
                return true;

            case FEATURE_VIDEO_IMPORTER:
                return hasTopFragmentDelegate;

            case FEATURE_SLIDE_SHOW:
                return true;
        }

        // Ids outside the FEATURE_ constants get no listener.
        return false;
    }

    private void handleOnClick(int buttonId, int feature) {

        switch (feature) {
            case FEATURE_SHARE:
                shareSomething();
                break;

            case FEATURE_PLAYLIST:
                openPlaylist();
                break;

            case FEATURE_NEWS:
                // The cast relies on the activity having been a TopFragmentDelegate when
                // hasDefaultOnClickListener allowed this listener.
                showNews((TopFragmentDelegate) getActivity());
                break;

            case FEATURE_HISTORY:
                openDownloadHistory();
                break;

            case FEATURE_SETTINGS:
                openPreferences();
                break;

            case FEATURE_VIDEO_IMPORTER:
                openVideoImporter();
                break;

            case FEATURE_SLIDE_SHOW:
                openSlideShow();
                break;
        }
    }

//=====================================================================================================


    public ViewWrapper nullableView(View view) {
        // Wraps even a null view so the setters below can be called without a null check.
        return new ViewWrapper(view);
    }

    public ViewWrapper setOnClickListener(View view, View.OnClickListener onClickListener) {
        return nullableView(view).setOnClickListener(onClickListener);
    }

    public ViewWrapper setVisibility(View view, int visibility) {
        return nullableView(view).setVisibility(visibility);
    }

    public ViewWrapper setEnabled(View view, boolean enabled) {
        return nullableView(view).setEnabled(enabled);
    }

//=====================================================================================================

    public View inflateToolbarAndSetupButtons(LayoutInflater mInflater, int resID, ViewGroup parent) {
        // With attachToRoot true and a non-null parent, inflate returns the parent, so the button
        // lookup searches the whole parent and the parent is what gets returned.
        View tb = mInflater.inflate(resID, parent, true);

        setupToolbarButtons(tb);

        return tb;
    }
}
