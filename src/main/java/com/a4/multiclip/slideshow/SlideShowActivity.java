/*
 * Hosts the slideshow screens. newIntent stores an int code for the first screen, and onCreate
 * reads it back. onCreate then builds a master fragment and asks it for either the index fragment
 * or the image-picker fragment. On first creation it adds the master with no container, next to
 * the chosen screen. The activity also acts as the master's DelegateProvider, creating one
 * delegate on demand that passes pushed fragments to presentFragment.
 */
package com.a4.multiclip.slideshow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import app.R;

import com.a4.multiclip.BaseFragmentActivity;

public class SlideShowActivity extends BaseFragmentActivity implements SlideShowMasterFragment.DelegateProvider {

    /**
     * These codes travel in the intent extra; each InitialFragment value carries one of them as
     * its code.
     */
    static private final int INITIAL_FRAGMENT_INDEX = 0;
    static private final int INITIAL_FRAGMENT_IMAGE_PICKER = 1;
    static private final String EXTRA_INITAL_FRAGMENT = "initialFragment";

    public enum InitialFragment {
        INDEX(INITIAL_FRAGMENT_INDEX),
        IMAGE_PICKER(INITIAL_FRAGMENT_IMAGE_PICKER);

        public final int code;

        private InitialFragment(int code) {
            this.code = code;
        }
    }

    private SlideShowMasterFragmentDelegate masterFragmentDelegate;
    private SlideShowMasterFragment masterFragment;

    public static Intent newIntent(Context context) {
        return newIntent(context, InitialFragment.INDEX);
    }

    public static Intent newIntent(Context context, InitialFragment initialFragment) {
        Intent i = new Intent(context, app.SlideShowActivity.class);
        i.putExtra(EXTRA_INITAL_FRAGMENT, initialFragment.code);
        return i;
    }

    private int getInitialFragmentCode() {

        Intent i = getIntent();
        if (i != null) {
            // A missing extra, or a missing intent, both fall back to the index screen.
            return i.getIntExtra(EXTRA_INITAL_FRAGMENT, INITIAL_FRAGMENT_INDEX);
        } else {
            return INITIAL_FRAGMENT_INDEX;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageGC.sharedInstance().requestGC(getApplicationContext());

        setContentView(R.layout.generic_fragment_container_with_toolbar_ab);
        setActionBar(R.id.toolbar_ab);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Init a master fragment
        masterFragment = SlideShowMasterFragment.newInstance();

        FragmentManager fm = getSupportFragmentManager();

        Fragment initialFragment;
        String tag;

        // Select the initial screen
        switch (getInitialFragmentCode()) {

            case INITIAL_FRAGMENT_IMAGE_PICKER:
                initialFragment = masterFragment.newImagePickerFragmentForInitialFragment();
                tag = "picker";
                break;

            // Default
            case INITIAL_FRAGMENT_INDEX:
            // Any unknown code is treated like code 0 and opens the index screen with the tag
            // "index".
            default:
                initialFragment = masterFragment.newIndexFragmentForInitialFragment();
                tag = "index";
                break;
        }

        // Fragments are added only on first creation; after a restart the fragment manager
        // restores the instances it already had.
        if (savedInstanceState == null) {
            // Container id 0 adds the master as a fragment without a view; the tags "master",
            // "picker" and "index" let the fragments be found later.
            fm.beginTransaction()
                .add(0, masterFragment, "master")
                .add(R.id.fragmentContainer, initialFragment, tag)
                .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // The up arrow simply finishes the activity; every other item goes to the superclass.
            case android.R.id.home:
                finish();
                break;

            default:
                handled =  super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public SlideShowMasterFragment.Delegate getDelegate(SlideShowMasterFragment masterFragment) {
        // Created on first request and then returned to every master fragment that asks.
        if (masterFragmentDelegate == null) {
            masterFragmentDelegate = new SlideShowMasterFragmentDelegate();
        }
        return masterFragmentDelegate;
    }

    private class SlideShowMasterFragmentDelegate implements SlideShowMasterFragment.Delegate {

        @Override
        public void pushFragment(Fragment fragment) {
            presentFragment(fragment, true);
        }
    }
}
