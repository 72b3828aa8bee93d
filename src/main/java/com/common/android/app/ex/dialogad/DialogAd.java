/*
 * Inflates a dialog layout once, wires its close button and title, lets an optional factory add an
 * actions view, and exposes the ad and actions containers. Builder collects the settings, and
 * build hands DialogAd a copy, so changing the Builder afterwards does not affect a DialogAd that
 * already exists. Inflation is lazy: the container getters and setAdView call getDialogView first,
 * because the container fields are only set during inflation. The layout must contain the close,
 * title, actions-container and adview-container ids, because inflate casts and dereferences each
 * of them without a null check.
 */
package com.common.android.app.ex.dialogad;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.R;

/**
 * タイトルと閉じるボタンを持つ広告スペースのあるダイアログビュー用ヘルパー
 */
public class DialogAd {

    private Builder builder;
    private LayoutInflater layoutInflater;
    private ViewGroup rootView;
    private View dialogView;
    private ViewGroup adViewContainer;
    private ViewGroup actionsContainer;

    private DialogAd() {
    }

    private DialogAd(LayoutInflater layoutInflater, ViewGroup rootView, Builder builder) {
        this.layoutInflater = layoutInflater;
        this.rootView = rootView;
        this.builder = builder;
    }

    /**
     * Viewを取得する
     *
     * @return View
     */
    public View getDialogView() {
        // Inflated on the first call and reused afterwards. With attachToRoot false, rootView only
        // supplies layout params and the caller attaches the view.
        if (dialogView == null) {
            dialogView = inflate(layoutInflater, builder.layout, rootView, false);
        }
        return dialogView;
    }

    /**
     * ボタンを追加するコンテナViewを取得する
     *
     * @return コンテナView
     */
    public ViewGroup getActionsContainer() {
        getDialogView();
        return actionsContainer;
    }

    /**
     * 広告Viewを追加するコンテナViewを取得する
     *
     * @return コンテナView
     */
    public ViewGroup getAdViewContainer() {
        getDialogView();
        return adViewContainer;
    }

    /**
     * 広告Viewを設定する
     *
     * @param adView 広告View
     */
    public void setAdView(View adView) {
        getDialogView();
        adViewContainer.addView(adView);
    }

    /**
     * 広告Viewを解除する
     */
	public void removeAdView() {
		// If the view was never inflated there is nothing to remove, and this does not trigger
		// inflation.
		if (adViewContainer == null) {
			return;
		}
		adViewContainer.removeAllViews();
	}

	private View inflate(LayoutInflater inflater, int layout, ViewGroup rootView, boolean attachToRoot) {
		View view = inflater.inflate(layout, rootView, attachToRoot);

		View v;

		v = view.findViewById(R.id.dialog_ad__close);
		// If no listener was set on the Builder, this passes null.
		v.setOnClickListener(builder.closeButtonClickListener);

		TextView tv = (TextView) view.findViewById(R.id.dialog_ad__title);
		tv.setText(builder.title);

        actionsContainer = (ViewGroup) view.findViewById(R.id.dialog_ad__actions_container);
		// Must come after actionsContainer is assigned, because inflateActions adds the child to
		// that field rather than to its parameter. The two refer to the same object.
		inflateActions(inflater, actionsContainer);

        adViewContainer = (ViewGroup) view.findViewById(R.id.dialog_ad__adview_container);

		return view;
	}

	private void inflateActions(LayoutInflater inflater, ViewGroup containerView) {
        ActionsViewFactory viewFactory = builder.actionsViewFactory;
        if (viewFactory != null) {
            View child = viewFactory.createActionsView(inflater, containerView);
            if (child != null) {
                // A child that already has a parent, for example one the factory inflated with
                // attachToRoot true, is not added again, because addView throws for a view that
                // already has a parent.
                if (child.getParent() == null) {
                    actionsContainer.addView(child);
                }
            }
        }
    }

    /**
     * ActionsViewを生成するためのFactory
     *
     */
    public interface ActionsViewFactory {
        View createActionsView(LayoutInflater inflater, ViewGroup containerView);
    }

    /**
     * Builder
     *
     */
    public static class Builder {

        private ActionsViewFactory actionsViewFactory;
        private CharSequence title;
        private View.OnClickListener closeButtonClickListener;
		/**
		 * Default layout, used unless layout(int) overrides it.
		 */
		private int layout = R.layout.dialog_ad__actions_above;

        public Builder() {
        }

        /**
         * Copies the references only, so the factory and listener objects are shared with the
         * original Builder.
         */
        public Builder(Builder original) {
            title = original.title;
            closeButtonClickListener = original.closeButtonClickListener;
            actionsViewFactory = original.actionsViewFactory;
			layout = original.layout;
        }

        public Builder title(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder closeButtonClickListener(View.OnClickListener closeButtonClickListener) {
			this.closeButtonClickListener = closeButtonClickListener;
			return this;
		}

		public Builder layout(int layout) {
			this.layout = layout;
			return this;
		}

        public Builder actionsViewFactory(ActionsViewFactory factory) {
            this.actionsViewFactory = factory;
            return this;
        }

        public DialogAd build(LayoutInflater layoutInflater, ViewGroup rootView) {
            // build passes a snapshot of this Builder, so this Builder can be reused for another
            // DialogAd with different settings.
            return new DialogAd(layoutInflater, rootView, new Builder(this));
        }

    }

}
