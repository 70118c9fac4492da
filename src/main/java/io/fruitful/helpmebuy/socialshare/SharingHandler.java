package io.fruitful.helpmebuy.socialshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import io.fruitful.helpmebuy.R;

/**
 * Shares a want by e-mail (with or without an image attachment) or to Facebook, each through an
 * ACTION_SEND intent that Android hands to a mail or Facebook app chosen by the user.
 */
public class SharingHandler {
	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private final Context mContext;

	public SharingHandler(Context context) {
		mContext = context;
	}

	/**
	 * E-mail with the body text. An empty recipient or subject is left for the user to fill in.
	 */
	public void shareViaEmail(String recipient, String subject, String body) {
		Intent intent = emailIntent(recipient, subject, body);
		intent.setType("message/rfc822");
		start(mContext, Intent.createChooser(intent, mContext.getString(R.string.share_choose_app)));
	}

	/**
	 * E-mail with the body text and the image at attachment (a content or file URI) attached.
	 */
	public void shareViaEmailWithAttachment(String recipient, String subject, String body,
			Uri attachment) {
		Intent intent = emailIntent(recipient, subject, body);
		intent.setType("image/*");
		if (attachment != null) {
			intent.putExtra(Intent.EXTRA_STREAM, attachment);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		start(mContext, Intent.createChooser(intent, mContext.getString(R.string.share_choose_app)));
	}

	/**
	 * Text share to the Facebook app when installed (otherwise to an app the user picks): the
	 * description, then the link and the picture URL on their own lines; the caption goes as the
	 * subject. Empty parts are left out.
	 */
	public void shareViaFacebook(Context context, String link, String caption, String description,
			String pictureUrl) {
		Context from = context != null ? context : mContext;
		StringBuilder text = new StringBuilder();
		appendLine(text, description);
		appendLine(text, link);
		appendLine(text, pictureUrl);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		if (!TextUtils.isEmpty(caption)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, caption);
		}
		if (isInstalled(from, FACEBOOK_PACKAGE)) {
			intent.setPackage(FACEBOOK_PACKAGE);
			start(from, intent);
		} else {
			start(from, Intent.createChooser(intent, from.getString(R.string.share_choose_app)));
		}
	}

	private static Intent emailIntent(String recipient, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(recipient)) {
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });
		}
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, body != null ? body : "");
		return intent;
	}

	private static void appendLine(StringBuilder text, String line) {
		if (!TextUtils.isEmpty(line)) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(line);
		}
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the intent, as a new task when the context is not an activity; a toast says so when no
	 * app can take it.
	 */
	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.share_no_app, Toast.LENGTH_LONG).show();
		}
	}
}
