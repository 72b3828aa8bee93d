/*
 * Composes a tweet from text, hashtags and a URL and turns it into a web intent URL aimed at the
 * Twitter app. MessageBuilder collects the fields and produces Message values whose fields code
 * outside this class cannot change. newHttpUriToSendMessage encodes those fields as query
 * parameters, and newIntentToSendMessage wraps the URI in a VIEW intent limited to the app's
 * package. isApplicationInstalled uses such an intent as a probe.
 */
package com.common.android.intent.extapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.common.android.ApplicationLauncher;

public class Twitter implements ExtAppInterface {
    /**
     * Copies on construction and again in build(), so a built Message is unaffected by later
     * builder calls, and a builder made from another shares no state with it.
     */
    public static class MessageBuilder {
        private Message message;

        public MessageBuilder() {
            this(new Message());
        }

        public MessageBuilder(MessageBuilder source) {
            this(source.message);
        }

        public MessageBuilder(Message initialMessage) {
            this.message = new Message(initialMessage);
        }

        public MessageBuilder text(String text) {
            this.message.text = text;
            return this;
        }

        public MessageBuilder url(String url) {
            this.message.url = url;
            return this;
        }

        public MessageBuilder hashTags(String hashTags) {
            this.message.hashTags = hashTags;
            return this;
        }

        /**
         * Joins with single spaces: {"a", "b"} becomes "a b".
         */
        public MessageBuilder hashTags(String[] hashTags) {
            return hashTags(TextUtils.join(" ", hashTags));

        }

        public Message build() {
            return new Message(this.message);
        }
    }


    public static class Message {

        private String text;
        private String url; // unencoded url
        private String hashTags;

        private Message() {
        }

        private Message(Message source) {
            this.text = source.text;
            this.url = source.url;
            this.hashTags = source.hashTags;
        }
    }

    private static final String PACKAGE_NAME = "com.twitter.android";

    private static Twitter sharedInstance = new Twitter();

    static public Twitter getInstance() {
        return sharedInstance;
    }

    public Twitter() {
    }

    public Uri newHttpUriToSendMessage(Message msg) {
        android.net.Uri.Builder builder = Uri.parse("https://twitter.com/intent/tweet").buildUpon();
        // Text is always added, hashtags and url only when non-empty. The builder percent-encodes
        // each value, which is why url is kept unencoded: text "hi" with hashtags "a b" yields
        // ?text=hi&hashtags=a%20b.
        builder.appendQueryParameter("text", msg.text);

        String hashTags = msg.hashTags;
        if (!TextUtils.isEmpty(hashTags)) {
            builder.appendQueryParameter("hashtags", hashTags);
        }

        String url = msg.url;
        if (!TextUtils.isEmpty(url)) {
            builder.appendQueryParameter("url", url);
        }

        return builder.build();
    }

    public Intent newIntentToSendMessage(Context context, Message msg) {
        Uri tweetUri = newHttpUriToSendMessage(msg);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(tweetUri);
        // Limiting to the package means only the Twitter app can resolve this intent, even though
        // its URI is a web address.
        intent.setPackage(PACKAGE_NAME);
        return intent;
    }

    public boolean isApplicationInstalled(Context context) {
        // Any activity found for the package-limited intent counts as the app being installed.
        Message msg = new MessageBuilder().text("dummy").build();
        Intent intent = newIntentToSendMessage(context, msg);
        return (new ApplicationLauncher(context, intent, new ApplicationLauncher.ActivityEvaluator() {
            @Override
            public boolean isInterstingActivity(ActivityInfo info) {
                return true; // any activity that can handle the intent means the application is installed.
            }
        }).findFirst()) != null;
    }
}
