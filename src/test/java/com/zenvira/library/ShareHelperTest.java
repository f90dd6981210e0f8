package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// Sharing through ShareHelper as CoreActivity sets it up; the test lists the installed apps.
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

	private CoreActivity mActivity;
	private ShadowActivity mShadow;
	private String mPhoto;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(CoreActivity.class);
		mShadow = shadowOf(mActivity);
		mPhoto = new File(mActivity.getFilesDir(), "shot.png").getPath();
	}

	private void install(String type, String... packages) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
		for (String pkg : packages) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(intent, info);
		}
	}

	@Test
	public void twitterGoesToTheFirstListedInstalledApp() {
		// In the app list com.twidroid comes before com.seesmic, whatever the resolver's order
		install("text/plain", "com.example.other", "com.seesmic.pro", "com.twidroid");

		assertTrue(ShareHelper.sharedHelper().launchTwitter("New high score!", null));
		Intent text = mShadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, text.getAction());
		assertEquals("com.twidroid", text.getPackage());
		assertEquals("text/plain", text.getType());
		assertEquals("New high score!", text.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(ShareHelper.sharedHelper().launchTwitter("Look", mPhoto));
		Intent withPhoto = mShadow.getNextStartedActivity();
		assertEquals("com.twidroid", withPhoto.getPackage());
		assertEquals("*/*", withPhoto.getType());
		assertEquals(Uri.fromFile(new File(mPhoto)), withPhoto.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void facebookSharesUrlOrPhotoAndFailsWithoutTheApp() {
		assertFalse(ShareHelper.sharedHelper().launchFacebook("https://zenvira.example", null));
		assertNull(mShadow.getNextStartedActivity());

		install("text/plain", "com.facebook.katana");
		assertTrue(ShareHelper.sharedHelper().launchFacebook("https://zenvira.example", null));
		Intent url = mShadow.getNextStartedActivity();
		assertEquals("com.facebook.katana", url.getPackage());
		assertEquals("https://zenvira.example", url.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(ShareHelper.sharedHelper().launchFacebook("https://zenvira.example", mPhoto));
		Intent image = mShadow.getNextStartedActivity();
		assertEquals("image/png", image.getType());
		assertNull(image.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(mPhoto)), image.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
