package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the library as Android does: CoreActivity, the manifest's launcher activity.
@RunWith(RobolectricTestRunner.class)
public class CoreActivityTest {

	@After
	public void tearDown() {
		CoreActivity.setCustomEventListener(null);
	}

	@Test
	public void startCreatesHelpersAndHandsOnCustomEvents() throws Exception {
		CoreActivity activity = Robolectric.setupActivity(CoreActivity.class);

		assertNotNull(activity.downloader);
		assertNotNull(activity.soundMixer);
		assertNotNull(activity.mediaSession);
		Field context = ShareHelper.class.getDeclaredField("mContext");
		context.setAccessible(true);
		assertSame(activity, context.get(ShareHelper.sharedHelper()));

		// No listener yet: the event is dropped
		CoreActivity.dispatchCustomEvent("dropped");

		final List<String> events = new ArrayList<String>();
		CoreActivity.setCustomEventListener(new CoreActivity.CustomEventListener() {
			@Override
			public void onCustomEvent(String event) {
				events.add(event);
			}
		});
		CoreActivity.dispatchCustomEvent("levelDownloaded");

		assertEquals(1, events.size());
		assertEquals("levelDownloaded", events.get(0));
	}
}
