/*
 * Builds a dialog of share targets for text supplied by a subclass, and runs the chosen target's
 * action when an item is tapped. Line and WhatsApp are listed only when installed; Twitter,
 * Facebook and a generic send chooser are always added after them, in that order. Subclasses
 * supply the text and optional extras through getTextToShare, start intents through throwIntent,
 * which reports success, and open web URIs through openUri. Twitter and Facebook fall back to
 * their web share pages when throwIntent returns false.
 */
package com.a4.multiclip.share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import app.R;

import com.common.android.intent.extapp.Facebook;
import com.common.android.intent.extapp.Line;
import com.common.android.intent.extapp.Twitter;
import com.common.android.intent.extapp.WhatsApp;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTextSharer {
	/**
	 * Bundle keys a subclass may fill in getTextToShare; isExtraSupported tells which share types
	 * read each key.
	 */
	public interface Extra {
		String TWITTER_HASHTAG = "twitter.hashtag";
		String URL = "url";
	}

	/**
	 * Used for targets that read no extras; a fresh Bundle still lets the subclass write into it
	 * without a null check.
	 */
	private String getTextToShare(final ShareType type) {
		return getTextToShare(type, new Bundle());
	}

	/**
	 * Matches the readers below: URL is read by Twitter and Facebook, the hashtag only by Twitter,
	 * and any other name gives false.
	 */
	public boolean isExtraSupported(final ShareType type, final String name) {
		boolean result = false;
		if (Extra.URL.equals(name)) {
			result = (type == ShareType.FacebookSharer || type == ShareType.Twitter);
		} else if (Extra.TWITTER_HASHTAG.equals(name)) {
			result = (type == ShareType.Twitter);
		}
		return result;
	}
	public AlertDialog createApplicationChooserAlertDialog(final Context ctx) {
		// Each item's id is the Runnable to run, so the tapped index maps straight back to its
		// action through getId.
		final AlertDialogItemsBuilder<Runnable> itemsBuilder = new AlertDialogItemsBuilder<Runnable>();

		if (Line.getInstance().isApplicationInstalled(ctx)) {
			itemsBuilder.addItem(new Runnable() {
				@Override
				public void run() {
					throwIntent(ShareType.Line, Line.getInstance()
							.newIntentToSendText(ctx,
									getTextToShare(ShareType.Line)));
				}
			}, ctx.getString(R.string.share_action_line));
		}

		if (WhatsApp.getInstance().isApplicationInstalled(ctx)) {
			itemsBuilder.addItem(new Runnable() {
				@Override
				public void run() {
					throwIntent(ShareType.WhatsApp,
							WhatsApp.getInstance().newIntentToSendText(ctx,
									getTextToShare(ShareType.WhatsApp)));
				}
			}, ctx.getString(R.string.share_action_whatsapp));
		}

		itemsBuilder.addItem(new Runnable() {
			@Override
			public void run() {
				final Twitter.MessageBuilder builder = new Twitter.MessageBuilder();
				final Bundle extra = new Bundle();
				// The subclass fills extra during this call, so the hashtag and URL are read only
				// after it returns.
				final String text = getTextToShare(ShareType.Twitter, extra);
				builder.text(text);

				String hashTags = extra.getString(Extra.TWITTER_HASHTAG);
				if (!TextUtils.isEmpty(hashTags)) {
					builder.hashTags(hashTags);
				}

				String url = extra.getString(Extra.URL);
				if (!TextUtils.isEmpty(url)) {
					builder.url(url);
				}
				Twitter.Message message = builder.build();
				Intent intent = Twitter.getInstance().newIntentToSendMessage(
						ctx, message);

				// If the app intent can't be started, the same message is opened as a Twitter web
				// URI instead.
				if (!throwIntent(ShareType.Twitter, intent)) {
					openUri(
							ShareType.Twitter,
							Twitter.getInstance()
									.newHttpUriToSendMessage(message));
				}
			}
		}, ctx.getString(R.string.share_action_twitter));

		itemsBuilder.addItem(new Runnable() {
			@Override
			public void run() {
				final Bundle extra = new Bundle();
				final String text = getTextToShare(ShareType.FacebookSharer,
						extra);

				String url = extra.getString(Extra.URL);
				// Without a URL extra the share text itself is passed as the URL, so text that is
				// already a link still shares.
				if (TextUtils.isEmpty(url)) {
					url = text;
				}

				Intent intent = Facebook.getInstance().newIntentToSendUrl(ctx,
						url);

				// Falls back to the web sharer page with the URL in its u parameter.
				if (!throwIntent(ShareType.FacebookSharer, intent)) {
					openUri(
							ShareType.FacebookSharer,
							Uri.parse("http://www.facebook.com/sharer/sharer.php")
									.buildUpon()
									.appendQueryParameter("u", url).build());
				}
			}

		}, ctx.getString(R.string.share_action_facebook));

		itemsBuilder.addItem(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT,
						getTextToShare(ShareType.Others));
				// Wrapped in a chooser that leaves out this app's own package, so the text is not
				// shared back into it.
				throwIntent(ShareType.Others, createChooserExcludingSelf(ctx,
						intent, ctx.getString(R.string.share_choose_application)));
			}
		}, ctx.getString(R.string.share_action_other_app));

		AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setCancelable(true).setTitle(R.string.share_with)
				.setItems(itemsBuilder.toItemsArray(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row's index, matching the order in which items were
						// added.
						itemsBuilder.getId(which).run();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	/**
	 * Makes one package-targeted copy of the send intent per resolving activity outside this app,
	 * shows the first in a chooser and offers the rest as initial intents. When nothing resolves,
	 * the plain intent is returned unchanged.
	 */
	private Intent createChooserExcludingSelf(final Context ctx, final Intent intent, final String title) {
		final String packageNameToExclude = ctx.getApplicationContext().getPackageName();

		List<ResolveInfo> resInfo;
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		Intent chooserIntent = intent;
		resInfo = ctx.getPackageManager().queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
	        for (ResolveInfo info : resInfo) {
	        	// Package names are compared ignoring case.
	        	if (!info.activityInfo.packageName.equalsIgnoreCase(packageNameToExclude)) {
		        	Intent targetedShareIntent = new Intent(intent);
		        	targetedShareIntent.setPackage(info.activityInfo.packageName);
		        	targetedShareIntents.add(targetedShareIntent);
	        	}
	        }
	        // The first targeted intent becomes the chooser's main intent and is removed from the
	        // list so it is not offered twice.
	        chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
	        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));
		}

        return chooserIntent;
	}

	/**
	 * Returns the text for a share target and may also put URL or hashtag strings into extra under
	 * the Extra keys.
	 */
	protected abstract String getTextToShare(final ShareType type, final Bundle extra);

	/**
	 * Starts the intent and returns whether it could; false makes the Twitter and Facebook items
	 * fall back to openUri.
	 */
	protected abstract boolean throwIntent(final ShareType type,
			final Intent intent);

	/**
	 * Opens the web fallback URI for the given target.
	 */
	protected abstract void openUri(final ShareType type, final Uri uri);
}
