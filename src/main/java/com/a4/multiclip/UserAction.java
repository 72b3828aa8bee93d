/*
 * Fixed lowercase identifiers, one per tracked action, in the form UserActionTracker.sendUIAction
 * takes as its uiAction string.
 */
package com.a4.multiclip;

/**
 * User action names for tracking.
 */
public interface UserAction {
	String PLAY_VIDEO = "play_video";
	String DL_BUTTON_PRESS = "dl_button_press";
	String SHARE_TWITTER_PRESS = "share_twitter_press";
	String SHARE_FACEBOOK_PRESS = "share_facebook_press";
	String SHARE_LINE_PRESS = "share_line_press";
	String SHARE_WHATSAPP_PRESS = "share_whatsapp_press";
	String SHARE_OTHER_PRESS = "share_other_press";
}
