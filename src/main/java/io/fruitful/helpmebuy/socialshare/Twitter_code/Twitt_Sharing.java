package io.fruitful.helpmebuy.socialshare.Twitter_code;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.twitter.Twitter;

import java.io.File;

import io.fruitful.helpmebuy.R;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Posts a tweet (text and an optional image) as the user, through twitter4j against the REST base
 * URL of the twitter_api_url setting. The user's tokens come from ParseTwitterUtils; when it holds
 * none yet, the current user is first linked to Twitter (or, with nobody signed in, logged in with
 * Twitter). The post runs off the main thread and a toast tells how it went.
 */
public class Twitt_Sharing {
	private static final String TAG = "Twitt_Sharing";

	private final Activity mActivity;
	private final String mConsumerKey;
	private final String mConsumerSecret;

	/**
	 * The consumer key and secret are used only when ParseTwitterUtils holds none.
	 */
	public Twitt_Sharing(Activity activity, String consumerKey, String consumerSecret) {
		mActivity = activity;
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	/**
	 * Tweets the text with the image attached (a missing or null image tweets the text only). May
	 * be called on the main thread.
	 */
	public void shareToTwitter(final String text, final File image) {
		Twitter twitter = ParseTwitterUtils.getTwitter();
		if (hasToken(twitter)) {
			post(text, image);
			return;
		}
		ParseUser user = ParseUser.getCurrentUser();
		if (user != null) {
			ParseTwitterUtils.link(user, mActivity, new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e == null) {
						post(text, image);
					} else {
						Log.e(TAG, "cannot link Twitter", e);
						showResult(false);
					}
				}
			});
		} else {
			ParseTwitterUtils.logIn(mActivity, new LogInCallback() {
				@Override
				public void done(ParseUser parseUser, ParseException e) {
					if (parseUser != null) {
						post(text, image);
					} else {
						Log.e(TAG, "cannot log in with Twitter", e);
						showResult(false);
					}
				}
			});
		}
	}

	private static boolean hasToken(Twitter twitter) {
		return twitter != null && !TextUtils.isEmpty(twitter.getAuthToken())
				&& !TextUtils.isEmpty(twitter.getAuthTokenSecret());
	}

	/**
	 * Sends the status update on a background thread.
	 */
	private void post(final String text, final File image) {
		final Twitter twitter = ParseTwitterUtils.getTwitter();
		if (!hasToken(twitter)) {
			showResult(false);
			return;
		}
		final String restBaseUrl = mActivity.getString(R.string.twitter_api_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean posted = false;
				try {
					ConfigurationBuilder builder = new ConfigurationBuilder()
							.setOAuthConsumerKey(pick(twitter.getConsumerKey(), mConsumerKey))
							.setOAuthConsumerSecret(pick(twitter.getConsumerSecret(), mConsumerSecret))
							.setOAuthAccessToken(twitter.getAuthToken())
							.setOAuthAccessTokenSecret(twitter.getAuthTokenSecret())
							.setUseSSL(restBaseUrl.startsWith("https:"))
							.setRestBaseURL(restBaseUrl);
					twitter4j.Twitter client = new TwitterFactory(builder.build()).getInstance();
					StatusUpdate update = new StatusUpdate(text != null ? text : "");
					if (image != null && image.isFile()) {
						update.setMedia(image);
					}
					client.updateStatus(update);
					posted = true;
				} catch (TwitterException e) {
					Log.e(TAG, "cannot post to Twitter", e);
				}
				showResult(posted);
			}
		}, TAG).start();
	}

	private static String pick(String preferred, String fallback) {
		return !TextUtils.isEmpty(preferred) ? preferred : fallback;
	}

	private void showResult(final boolean posted) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, posted ? R.string.twitter_share_success
						: R.string.twitter_share_failed, Toast.LENGTH_LONG).show();
			}
		});
	}
}
