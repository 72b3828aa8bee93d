/*
 * Dialog fragment that shows a DialogAd with an ad view and up to two buttons, with the content
 * and click handling supplied by a Delegate. The Delegate is looked up on every use: the target
 * fragment wins if it implements Delegate, otherwise a DelegateProvider is asked, which is the
 * target fragment or else the hosting activity. createView builds the DialogAd from the Delegate's
 * DialogSpec and saves the ad container. onActivityCreated then adds the Delegate's ad view to
 * that container, and onDestroy empties it. A click dismisses the dialog, reports onDismissDialog,
 * and then reports the button index.
 */
package com.common.android.app.ex.dialogad;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import app.R;

import com.common.android.app.CustomDialogFragment;

/**
 * 広告と最大2個のボタンを表示するDialog
 *
 */
public class DialogAdFragment extends CustomDialogFragment implements CustomDialogFragment.DialogBuilder {
    /**
     * Argument key under which the caller's extras Bundle is stored.
     */
    private static final String ARG_CALLER_EXTRAS = "callerExtras";

    public static final int BUTTON_INDEX_PRIMARY = 0;
    public static final int BUTTON_INDEX_SECONDARY = 1;
    /**
     * Reported for the close button. Primary and secondary match positions 0 and 1 of the button
     * id array in the actions factory.
     */
    public static final int BUTTON_INDEX_CANCEL = -1;

    /**
     * TargetFragmentを指定しない場合のインスタンス生成
     * @return DialogAdFragment
     */
    public static DialogAdFragment newInstance() {
        return new DialogAdFragment().init(null, 0, null);
    }

    /**
     * V4Fragmentから表示した場合のインスタンス生成
     * @param targetFragment DelegateProviderを実装するTargetFragment
     * @return DialogAdFragment
     */
    public static DialogAdFragment newInstance(Fragment targetFragment) {
        return newInstance(targetFragment, 0);
    }

    /**
     * V4Fragmentから表示した場合のインスタンス生成
     * @param targetFragment DelegateProviderを実装するTargetFragment
     * @param requestCode 要求コード
     * @return DialogAdFragment
     */
    public static DialogAdFragment newInstance(Fragment targetFragment, int requestCode) {
        return newInstance(targetFragment, requestCode, null);
    }

    /**
     * V4Fragmentから表示した場合のインスタンス生成
     * @param targetFragment DelegateProviderを実装するTargetFragment
     * @param requestCode 要求コード
     * @param callerExtras 呼び出し元に返すデータ
     * @return DialogAdFragment
     */
    public static DialogAdFragment newInstance(Fragment targetFragment, int requestCode, Bundle callerExtras) {
        // Enforced when the instance is created; a target that implements only Delegate is
        // rejected here, although getDelegate would accept it.
        if (!(targetFragment instanceof DelegateProvider)) {
            throw new IllegalArgumentException("targetFragment must be a DialogAdFragment.DelegateProvider");
        }
        return new DialogAdFragment().init(targetFragment, requestCode, callerExtras);
    }

    public DialogAdFragment() {
        // Gives an instance made through this constructor an arguments Bundle too, so
        // getCallerExtras does not dereference null. newInstance then calls init again, and that
        // call replaces these arguments.
        init(null, 0, null);
    }

    private DialogAdFragment init(Fragment targetFragment, int requestCode, Bundle callerExtras) {
        if (targetFragment != null) {
            setTargetFragment(targetFragment, requestCode);
        }

        Bundle bundle = new Bundle();
        // A null callerExtras is stored as null, and getCallerExtras then returns null.
        bundle.putBundle(ARG_CALLER_EXTRAS, callerExtras);
        setArguments(bundle);

        return this;
    }

    /**
     * 呼び出し元から渡されたBundleを取得する
     * @return 呼び出し元から渡されたBundle
     */
    public Bundle getCallerExtras() {
        return getArguments().getBundle(ARG_CALLER_EXTRAS);
    }

    private DelegateProvider getDelegateProvider() {
        Fragment targetFragment = getTargetFragment();
        // Precondition: either the target fragment or the activity implements DelegateProvider.
        // Otherwise the cast throws ClassCastException, or a null activity makes getDelegate fail.
        return (DelegateProvider)(
                (targetFragment instanceof DelegateProvider) ? targetFragment : getActivity());
    }

    private Delegate getDelegate() {
        Fragment targetFragment = getTargetFragment();
        // The provider is asked again on every call, so every callback goes to whatever Delegate
        // it returns at that moment.
        return (Delegate)(
                (targetFragment instanceof Delegate) ? targetFragment : getDelegateProvider().getDelegate(this));
    }

    /**
     * 何かしらのViewがクリックされた時のイベントを処理する
     * @param view クリックされたView
     */
    protected void handleClick(View view) {
        // Dismisses first, and onDismissDialog fires for any view routed here, even one whose id
        // matches none of the branches below.
        getDialog().dismiss();
        getDelegate().onDismissDialog(this);

        int viewId = view.getId();
        if (viewId == R.id.dialog_ad__close) {
            getDelegate().onButtonClick(this, BUTTON_INDEX_CANCEL);
        } else if (viewId == R.id.dialog_ad__button_primary) {
            getDelegate().onButtonClick(this, BUTTON_INDEX_PRIMARY);
        } else if (viewId == R.id.dialog_ad__button_secondary) {
            getDelegate().onButtonClick(this, BUTTON_INDEX_SECONDARY);
        }
    }

    private void setupButton(Button button, int buttonIndex, CharSequence title) {
        // A layout without that button id is skipped silently.
        if (button == null) {
            return;
        }
        // A null title hides the button and removes its listener, so a hidden button cannot
        // trigger handleClick.
        if (title == null) {
            button.setVisibility(View.GONE);
            button.setOnClickListener(null);
        } else {
            button.setText(title);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(onClick);
        }
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleClick(view);
        }
    };

    private DialogAd.ActionsViewFactory dialogAdActionsViewFactory = new DialogAd.ActionsViewFactory() {
        @Override
        public View createActionsView(LayoutInflater inflater, ViewGroup containerView) {
            DialogSpec dialogSpec = getDelegate().getDialogSpec(DialogAdFragment.this);
            View view = inflater.inflate(dialogSpec.getActionButtonsLayoutId(), containerView, false);
            int[] buttonResIds = new int[]{R.id.dialog_ad__button_primary, R.id.dialog_ad__button_secondary};
            // Capped because only two ids exist. For example, 3 gives 2 buttons, and 1 sets up
            // only the primary button, leaving the secondary as the layout defines it. Zero or
            // negative sets up none.
            int numButtons = Math.min(2, dialogSpec.getNumberOfButtons());
            for (int i = 0; i < numButtons; i++) {
                Button button = (Button)view.findViewById(buttonResIds[i]);
                setupButton(button, i, dialogSpec.getButtonTitle(i));
            }
            return view;
        }
    };

    private ViewGroup adViewContainer;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The spec is requested here and again inside the actions factory during inflation, so the
        // Delegate is consulted twice.
        DialogSpec dialogSpec = getDelegate().getDialogSpec(this);

        DialogAd.Builder builder = new DialogAd.Builder()
                .layout(dialogSpec.getDialogLayoutId())
                .closeButtonClickListener(onClick)
                .actionsViewFactory(dialogAdActionsViewFactory)
                ;

        CharSequence title = dialogSpec.getDialogTitle();
        // A null title skips builder.title, so the Builder's own unset title is used.
        if (title != null) {
            builder.title(title);
        }

        DialogAd dialogAd = builder.build(inflater, container);
        // This call inflates the view and runs the actions factory. The container is kept for
        // onActivityCreated and onDestroy.
        adViewContainer = dialogAd.getAdViewContainer();

        return dialogAd.getDialogView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Relies on createView having run first; otherwise adViewContainer is null. addView also
        // throws if the ad view already has a parent.
        adViewContainer.addView(getDelegate().getAdView(this));
    }

    @Override
    protected CustomDialogFragment.DialogBuilder getDialogBuilder() {
        return this;
    }

    @Override
    public Dialog createCustomDialog(View view) {
        Dialog dialog = new Dialog(getActivity());
        // The DialogAd layout draws its own title, so the window title bar is dropped.
        // setCancelable(true) lets the back key cancel the dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(view);
        return dialog;
    }

    @Override
    public void onDestroy() {
        if (adViewContainer != null) {
            // Detaching the ad view here means it no longer has this container as a parent and can
            // be added to another parent later.
            adViewContainer.removeAllViews();
        }
        super.onDestroy();
    }

    public interface DelegateProvider {
        Delegate getDelegate(DialogAdFragment fragment);
    }

    /**
     * DialogFragment生成デリゲート
     *
     * ダイアログ生成、タイトル、ボタンタイトル、ボタンクリック時のイベント受け取りなど
     *
     */
    public interface Delegate {

        /**
         * ダイアログの仕様を取得する
         * @return DialogSpec
         */
        DialogSpec getDialogSpec(DialogAdFragment dialogAdFragment);

        /**
         * 広告Viewを取得する
         * 
         * @return 広告View
         */
        View getAdView(DialogAdFragment dialogAdFragment);

        /**
         * ボタンがクリックされた
         * @param dialogAdFragment DialogAdFragment
         * @param which ボタンの種類
         */
        void onButtonClick(DialogAdFragment dialogAdFragment, int which);

        /**
         * Dialogが閉じる
         * @param dialogAdFragment DialogAdFragment
         */
        void onDismissDialog(DialogAdFragment dialogAdFragment);

    }

    public interface DialogSpec {

        CharSequence getDialogTitle();

        int getDialogLayoutId();

        int getActionButtonsLayoutId();

        int getNumberOfButtons();

        /**
         * ボタンのタイトルを取得する
         * @param whichButton ButtonIndex
         * @return ボタンのタイトル
         */
        CharSequence getButtonTitle(int whichButton);

    }

}
