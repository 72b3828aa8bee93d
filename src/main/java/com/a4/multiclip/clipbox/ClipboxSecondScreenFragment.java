/*
 * Shows a screen with a two-item list, a back button and an embedded download list. One item opens
 * the browser with no URL and the other asks for a URL in a dialog; both end in Delegate.openUrl.
 * The delegate is looked up again on every call, from the target fragment if it implements
 * DelegateProvider and otherwise from the host activity.
 */
package com.a4.multiclip.clipbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import app.R;

import com.a4.multiclip.AppFeatures;
import com.a4.multiclip.BaseFragment;
import com.a4.multiclip.OpenUrlDialogBuilder;
import com.a4.multiclip.ToolbarActionUtil;
import com.a4.multiclip.download.DownloadFragment;
import com.a4.multiclip.widget.ItemPickerAdapterBuilder;

public class ClipboxSecondScreenFragment extends BaseFragment {
    public interface DelegateProvider {
        Delegate getDelegate(ClipboxSecondScreenFragment secondScreenFragment);
    }

    public interface Delegate {
        void openUrl(ClipboxSecondScreenFragment secondScreen, String url);
    }

    /**
     * delegateProvider must be a Fragment, because it is cast and stored as the target fragment.
     */
    public static ClipboxSecondScreenFragment newInstance(DelegateProvider delegateProvider) {
        ClipboxSecondScreenFragment fragment = new ClipboxSecondScreenFragment();
        fragment.setTargetFragment((Fragment) delegateProvider, 0);
        return fragment;
    }

    /**
     * Falls back to the host activity when there is no target or the target does not implement the
     * interface; if the activity does not implement it either, the cast throws ClassCastException.
     */
    private DelegateProvider getDelegateProvider() {
        Fragment f = getTargetFragment();
        return (f != null && f instanceof DelegateProvider) ?
                (DelegateProvider)f : (DelegateProvider)getActivity();
    }

    private Delegate getDelegate() {
        return getDelegateProvider().getDelegate(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar stays hidden whenever this screen comes back to
        // the front.
        setActionBarHidden(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.clipbox__second_screen, container, false);

        // setup toolbar
        {
            ToolbarActionUtil toolbarActionUtil = new ToolbarActionUtil(this);
            toolbarActionUtil.inflateToolbarAndSetupButtons(inflater,
                    AppFeatures.getInstance().getDefaultToolbarLayoutId(),
                    (ViewGroup)view.findViewById(R.id.toolbar_container));
        }

        ListView listView = (ListView)view.findViewById(R.id.listView);
        // Each item's id is its Runnable, so a click looks up the action by position and runs it;
        // the order of the addItem calls sets the order of the list.
        final ItemPickerAdapterBuilder<Runnable> builder = new ItemPickerAdapterBuilder<Runnable>(
                getActivity());
        builder.addItem(R.drawable.clipbox__browser,
                R.string.clipbox__browser, new Runnable() {
            @Override
            public void run() {
                browser();
            }
        });
        builder.addItem(R.drawable.clipbox__url,
                R.string.clipbox__url, new Runnable() {
            @Override
            public void run() {
                url();
            }
        });
        listView.setAdapter(builder.buildAdapter(getActivity()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Runnable runnable = builder.getItemId(position);
                runnable.run();
            }
        });

        // A layout without R.id.back is allowed; onClick skips views that are missing.
        onClick(R.id.back, view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        // Add the download-fragment
        {
            // Each time the view is created, a new DownloadFragment replaces whatever is already
            // in history_container.
            DownloadFragment downloadFragment = new DownloadFragment();
            getChildFragmentManager().beginTransaction().replace(R.id.history_container,
                    downloadFragment).commit();
        }

        return view;
    }

    private void onClick(final int viewId, View root, final View.OnClickListener action) {
        View view = root.findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(action);
        }
    }

    private void browser() {
        // A null url marks the plain browser entry; what that means is up to the delegate.
        getDelegate().openUrl(this, null);
    }

    private void url() {
        AlertDialog dialog = new OpenUrlDialogBuilder(getActivity().getLayoutInflater())
            .setInitialUrl("http://")
            .setPrompt(R.string.clipbox__url_dialog_prompt)
            .setUrlHandler(new OpenUrlDialogBuilder.UrlHandler() {
                @Override
                public void handleUrl(String url) {
                    getDelegate().openUrl(ClipboxSecondScreenFragment.this, url);
                }
            })
            .buildDialogBulder()
            .setTitle(R.string.clipbox__url_dialog_title)
            .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void back() {
        finish();
    }
}
