/*
 * Shares a text, a URL and a hashtag from a fragment. getTextToShare decides whether the URL is
 * appended to the text or passed separately in the extras bundle. throwIntent starts the share
 * activity from the fragment, and openUri opens a page in the application's simple web view. After
 * a successful start, and after each URI open, trackShare sends a UI action naming the share type.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.a4.multiclip.share.AbstractTextSharer;
import com.a4.multiclip.share.ShareType;

public class TextSharer extends AbstractTextSharer {

	private Fragment fragment;

	private String text;
	private String url;
	private String hashTag;

	public TextSharer(Fragment fragment,
			String text, String url, String hashTag) {
		this.fragment = fragment;

		this.text = text;
		this.url = url;
		this.hashTag = hashTag;
	}

	private Activity getActivity() {
		return fragment.getActivity();
	}

	@Override
	protected String getTextToShare(ShareType shareType, Bundle extraForTweet) {
		// The hashtag is put into the extras on every call, even when it is null.
		extraForTweet.putString("twitter.hashtag", hashTag);

		// For example, with text "Hi", url "u" and a share type that does not support the url
		// extra, the result is "Hi u". If the extra is supported, or the url is empty, the url
		// goes into the extras and only "Hi" is returned.
		if (!isExtraSupported(shareType, "url") && !TextUtils.isEmpty(url)) {
			return text + " " + url;
		} else {
			extraForTweet.putString("url", url);
			return text;
		}
	}

	@Override
	protected boolean throwIntent(ShareType shareType, Intent intent) {
		try {
			// The share is tracked only after startActivity returns. A false return tells the
			// caller that no activity could handle the intent.
			fragment.startActivity(intent);
			trackShare(shareType);

			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	@Override
	protected void openUri(ShareType shareType, Uri uri) {
		// Tracked before opening the page, because the open is not checked for failure.
		trackShare(shareType);
		((SGApplication) getActivity().getApplication()).openUriInSimpleWebViewActivity(fragment, uri);
	}

	private void trackShare(ShareType shareType) {
		String action = null;

		// Five share types map to action names. Any other type leaves the action null, and nothing
		// is sent.
		switch (shareType) {
			case Twitter:
				action = "share_twitter_press";
				break;
			case FacebookSharer:
				action = "share_facebook_press";
				break;
			case Line:
				action = "share_line_press";
				break;
			case WhatsApp:
				action = "share_whatsapp_press";
				break;
			case Others:
				action = "share_other_press";
				break;
		}

		if (action != null) {
			UserActionTracker.getInstance().sendUIAction(getActivity(),
					action);
		}
	}

}
