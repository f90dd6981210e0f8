/*
 * Opens a social app's share screen with text and/or a local photo, choosing the first installed
 * app from a preference list of package-name prefixes. A single process-wide instance comes from
 * sharedHelper, and setActivity must be called before any launch method because its Context is
 * used both to query packages and to start the activity.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class ShareHelper {

	public static final String TAG = "ShareHelper";
	private static ShareHelper mSharedHelper = null;
	private Context mContext;

	protected ShareHelper() {
	}

	public static synchronized ShareHelper sharedHelper() {
		if (mSharedHelper == null) {
			mSharedHelper = new ShareHelper();
		}

		return mSharedHelper;
	}

	private Intent createIntent(String[] appNames, String status, String photo) {
		Intent share = new Intent(Intent.ACTION_SEND);

		if (photo != null && photo.length() > 0) {
			File file = new File(photo);

			Uri uri = Uri.fromFile(file);
			share.setType("*/*");
			share.putExtra(Intent.EXTRA_STREAM, uri);
		} else {
			share.setType("text/plain");
		}

		if (status != null && status.length() > 0) {
			share.putExtra(Intent.EXTRA_TEXT, status);
		}

		boolean packageFound = false;
		Intent shareIntent = null;
		List<ResolveInfo> list = mContext.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

		// Loop through the given apps in order and use the first installed one
		for (int i = 0; i < appNames.length; i++) {
			for (final ResolveInfo app : list) {

				String packageName = app.activityInfo.packageName;

				if (packageName != null) {
					if (packageName.startsWith(appNames[i])) {
						packageFound = true;
						share.setPackage(packageName);
						shareIntent = share;
						break;
					}
				}
			}

			if (packageFound)
				break;
		}

		return shareIntent;
	}

	/**
	 * Returns false and starts nothing when none of the listed clients is installed.
	 */
	public boolean launchTwitter(String status, String photo) {
		String appNames[] = { "com.twitter.android", "com.handmark.tweetcaster", "com.twidroid", "com.seesmic", "com.levelup.touiteur", "com.hootsuite.droid" };
		boolean result = true;

		Intent shareIntent = createIntent(appNames, status, photo);
		if (shareIntent != null) {
			mContext.startActivity(shareIntent);
		} else {
			Log.d(TAG, "Twitter App not found.");
			result = false;
		}

		return result;
	}

	public boolean launchFacebook(String url, String photo) {
		boolean result = true;
		String appNames[] = { "com.facebook.katana" };
		Intent shareIntent = createIntent(appNames, ((photo == null || photo.length() <= 0) ? url : null), photo);

		if (shareIntent != null) {
			if (photo != null && photo.length() > 0) {
				shareIntent.setType("image/png");
			}

			mContext.startActivity(shareIntent);
		} else {
			Log.d(TAG, "Facebook App not found.");
			result = false;
		}

		return result;
	}

	public void setActivity(Activity activity) {
		mContext = activity;
	}

}
