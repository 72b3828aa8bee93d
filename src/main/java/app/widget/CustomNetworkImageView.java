/*
 * Volley network image view that reports each bitmap set to an optional listener. On each drawable
 * set, it also adjusts an attached text view's bottom margin inside a RelativeLayout to the gap
 * between the scaled image and the view's bottom edge, taking the image as vertically centred.
 */
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class CustomNetworkImageView extends NetworkImageView {


	private static final String TAG = CustomNetworkImageView.class.getSimpleName();
	private static final boolean DEBUG = false;


	private TextView mTextView;

	private OnImageBitmapSetListener mOnImageSetListener;


	/**
	 * Told of every bitmap set, null included (the view is cleared while a new image loads).
	 */
	public interface OnImageBitmapSetListener {
		void onImageBitmapSet(NetworkImageView view, Bitmap bitmap);
	}


	public CustomNetworkImageView (Context context) {
		super(context);
	}


	public CustomNetworkImageView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public CustomNetworkImageView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public void setOnImageSetListener (OnImageBitmapSetListener listener) {
		this.mOnImageSetListener = listener;
	}


	@Override
	public void setImageBitmap (Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		if (mOnImageSetListener != null) {
			mOnImageSetListener.onImageBitmapSet(this, bitmap);
		}
	}


	@Override
	public void setImageDrawable (Drawable drawable) {
		super.setImageDrawable(drawable);
		updateTextViewMargin(drawable);
	}


	private void updateTextViewMargin (Drawable drawable) {
		if (mTextView == null || drawable == null) return;

		ViewGroup.LayoutParams params = mTextView.getLayoutParams();
		if (params == null || !(params instanceof RelativeLayout.LayoutParams)) return;

		int imageHeight = getImageHeight(drawable);
		// Example: a 300 by 400 view showing a 600 by 300 image scales by min(0.5, 1.33) = 0.5 to
		// a height of 150, giving a margin of (400 - 150) / 2 = 125. Before layout the view's size
		// is 0, so the margin is 0.
		int margin = imageHeight > 0 ? (getHeight() - imageHeight) / 2 : 0;
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) params;

		if (relativeParams.bottomMargin != margin) {
			relativeParams.bottomMargin = margin;
			// Changing the margin field alone does not trigger a relayout, so the parent is asked
			// for one; skipping equal values avoids needless layout passes.
			mTextView.getParent().requestLayout();
		}
	}


	/**
	 * This takes effect on the next drawable set; the current margin is not recomputed here.
	 */
	public void setTextView (TextView textView) {
		this.mTextView = textView;
	}


	// Height of the drawable when scaled to fit inside this view
	private int getImageHeight (Drawable drawable) {
		float widthScaleFactor = (float) getWidth() / drawable.getIntrinsicWidth();
		float heightScaleFactor = (float) getHeight() / drawable.getIntrinsicHeight();
		float factor = Math.min(widthScaleFactor, heightScaleFactor);
		return (int) (drawable.getIntrinsicHeight() * factor);
	}

}
