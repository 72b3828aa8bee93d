/*
 * Decides whether a URL should be blocked, from its scheme, its host and the current unlock state.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;

import com.a4.multiclip.util.SecretFeaturesUtil;
import com.common.android.app.SecretFeatures;

public class Blocker {

    private SecretFeatures secretFeatures;

	public Blocker(Context context) {
        this.secretFeatures = SecretFeaturesUtil.getSecretFeatures(context.getApplicationContext());
	}
	
	/**
	 * Matches the domain itself or any subdomain; the leading dot stops "notyoutube.com" from
	 * matching "youtube.com".
	 */
	private boolean hostBelongsTo(String host, String domain) {
		return host.equals(domain) || host.endsWith("." + domain);
	}
	
	/**
	 * Only http and https URLs with a host are considered. Hosts under "youtube.com" are blocked
	 * whenever shouldAlwaysBlockYouTube is on, even when unlocked; otherwise unlocking blocks
	 * nothing, and while locked any host equal to or under a listed domain is blocked.
	 */
	public boolean matches(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		
		if (!("http".equals(scheme) || "https".equals(scheme))) {
			return false;
		}
		if (host == null) {
			return false;
		}
		
		if (AppFeatures.getInstance().shouldAlwaysBlockYouTube() && hostBelongsTo(host, "youtube.com")) {
			return true;
		}
		
		if (secretFeatures.isUnlocked()) {
			return false;
		}
		
		if (hostBelongsTo(host, "youtube.com")
		|| hostBelongsTo(host, "dailymotion.com")
		|| hostBelongsTo(host, "veoh.com")
		|| hostBelongsTo(host, "vimeo.com")
		|| hostBelongsTo(host, "fc2.com")
		|| hostBelongsTo(host, "nicovideo.jp")
		|| hostBelongsTo(host, "youku.com")
		) {
			return true;
		}
		
		return false;
	}
	
}
