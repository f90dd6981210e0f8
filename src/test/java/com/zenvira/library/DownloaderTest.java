package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

// The test plays the engine, which polls CoreActivity's downloader, and a JDK server plays the web.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloaderTest {

	private static final byte[] BODY = new byte[10000];

	private HttpServer mServer;
	private String mBase;
	private Downloader mDownloader;
	private String mDir;
	private final CountDownLatch mRelease = new CountDownLatch(1);
	private final List<String> mCookies = Collections.synchronizedList(new ArrayList<String>());
	private byte[] mImage;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(BODY, (byte) 'z');
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/file", ex -> send(ex, 200, BODY));
		mServer.createContext("/missing", ex -> send(ex, 404, "gone".getBytes()));
		// Sends one chunk with no length, then the rest once the test releases it
		mServer.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, 0);
			OutputStream out = ex.getResponseBody();
			out.write(BODY, 0, 4096);
			out.flush();
			try {
				mRelease.await(10, TimeUnit.SECONDS);
				out.write(BODY, 4096, BODY.length - 4096);
			} catch (Exception ignored) {
			}
			ex.close();
		});
		mServer.createContext("/auth", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (!"Basic dXNlcjpwQHNz".equals(auth)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"zenvira\"");
				send(ex, 401, new byte[0]);
			} else {
				send(ex, 200, BODY);
			}
		});
		mServer.createContext("/cookie", ex -> {
			mCookies.add(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
			ex.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
			send(ex, 200, BODY);
		});
		mServer.createContext("/image", ex -> send(ex, 200, mImage));
		mServer.createContext("/text", ex -> send(ex, 200, "not an image".getBytes()));
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();

		mDownloader = Robolectric.setupActivity(CoreActivity.class).downloader;
		mDir = mDownloader.downloadDir;
		new File(mDir).mkdirs();
	}

	@After
	public void tearDown() {
		mRelease.countDown();
		mServer.stop(0);
		CoreActivity.setCustomEventListener(null);
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// The "code,progress" of a request, as the engine reads it from getDownloads
	private String state(String url) {
		for (String line : mDownloader.getDownloads().split("\n")) {
			if (line.endsWith("," + url)) {
				String[] parts = line.split(",");
				return parts[0] + "," + parts[1];
			}
		}
		return null;
	}

	private void waitFinished(String url) throws Exception {
		waitFor(() -> !state(url).startsWith("0,"));
	}

	@Test
	public void downloadWritesFileAndDispatchesNotification() throws Exception {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		CoreActivity.setCustomEventListener(events::add);
		String url = mBase + "/slow";
		File file = new File(mDir + "slow.bin");

		mDownloader.requestDownload(url, file.getPath(), "levelReady");
		assertTrue(mDownloader.isDownloading());
		assertTrue(mDownloader.isDownloadUpdated());
		mDownloader.clearDownloadUpdated();
		assertFalse(mDownloader.isDownloadUpdated());
		waitFor(() -> new File(file.getPath() + ".temp").exists());
		assertEquals("0,1,0," + url + "\n", mDownloader.getDownloads());

		mRelease.countDown();
		waitFor(() -> events.contains("levelReady"));
		waitFor(mDownloader::isDownloadUpdated);
		assertFalse(mDownloader.isDownloading());
		assertEquals("200,100,1," + url + "\n", mDownloader.getDownloads());
		assertTrue(Arrays.equals(BODY, Files.readAllBytes(file.toPath())));
		assertFalse(new File(file.getPath() + ".temp").exists());
	}

	@Test
	public void errorsEndWithTheirCodeAndRepeatsAreIgnored() throws Exception {
		String missing = mBase + "/missing";
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/file";
		closed.close();

		mDownloader.requestDownload(missing, mDir + "missing.bin");
		mDownloader.requestDownload(unreachable, mDir + "unreachable.bin");
		mDownloader.requestDownload(missing, mDir + "other.bin");
		waitFinished(missing);
		waitFinished(unreachable);

		assertEquals("404,1", state(missing));
		assertEquals("1,1", state(unreachable));
		assertEquals(2, mDownloader.getDownloads().split("\n").length);
		assertFalse(new File(mDir + "missing.bin").exists());
		assertFalse(new File(mDir + "other.bin").exists());

		// A folder in the target's place keeps the file from being renamed to it
		new File(mDir + "taken.bin").mkdirs();
		mDownloader.requestDownload(mBase + "/file", mDir + "taken.bin");
		waitFinished(mBase + "/file");
		assertEquals("1,99", state(mBase + "/file"));
	}

	@Test
	public void maxTransfersQueuesTheRest() throws Exception {
		// 0 means one at a time
		mDownloader.setMaxTransfers(0);
		String slow = mBase + "/slow";
		String file = mBase + "/file";
		mDownloader.requestDownload(slow, mDir + "slow.bin");
		mDownloader.requestDownload(file, mDir + "file.bin");

		waitFor(() -> new File(mDir + "slow.bin.temp").exists());
		assertEquals(1, mDownloader.getTotalActiveDownloads());
		assertEquals(1, mDownloader.getTotalWaitingDownloads());
		assertEquals("0,0", state(file));

		mRelease.countDown();
		waitFinished(slow);
		waitFinished(file);
		assertEquals("200,100", state(file));
		assertEquals(BODY.length, new File(mDir + "file.bin").length());
	}

	@Test
	public void resetStopsRunningDownloadAndCleanupRemovesFinished() throws Exception {
		String slow = mBase + "/slow";
		String file = mBase + "/file";
		mDownloader.requestDownload(slow, mDir + "slow.bin");
		mDownloader.requestDownload(file, mDir + "file.bin");
		waitFor(() -> new File(mDir + "slow.bin.temp").exists());
		waitFinished(file);

		mDownloader.resetDownload(slow);
		mRelease.countDown();
		waitFor(() -> !new File(mDir + "slow.bin.temp").exists());
		assertFalse(new File(mDir + "slow.bin").exists());
		assertNull(state(slow));

		mDownloader.resetAllFinished();
		assertEquals("", mDownloader.getDownloads());

		mDownloader.autoCleanup = true;
		mDownloader.requestDownload(file + "?again", mDir + "again.bin");
		waitFor(() -> mDownloader.getDownloads().isEmpty());
		assertEquals(BODY.length, new File(mDir + "again.bin").length());
	}

	@Test
	public void userInfoIsSentAsBasicAuthenticationToItsServerOnly() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String elsewhere = "http://user:p%40ss@127.0.0.1:" + closed.getLocalPort() + "/file";
		closed.close();
		mDownloader.requestDownload(elsewhere, mDir + "elsewhere.bin");
		waitFinished(elsewhere);
		mDownloader.requestDownload(mBase + "/auth", mDir + "anonymous.bin");
		waitFinished(mBase + "/auth");
		assertEquals("401,1", state(mBase + "/auth"));

		String url = "http://user:p%40ss@127.0.0.1:" + mServer.getAddress().getPort() + "/auth";
		mDownloader.requestDownload(url, mDir + "auth.bin");
		waitFinished(url);

		assertEquals("200,100", state(url));
		assertEquals(BODY.length, new File(mDir + "auth.bin").length());
	}

	@Test
	public void cookiesAreSentBackUntilCleanedUp() throws Exception {
		for (int i = 0; i < 3; i++) {
			if (i == 2) {
				mDownloader.cleanupCookies();
			}
			String url = mBase + "/cookie?" + i;
			mDownloader.requestDownload(url, mDir + "cookie" + i);
			waitFinished(url);
		}

		assertEquals(Arrays.asList("null", "session=abc", "null"), mCookies);
	}

	@Test
	public void requestImageSavesPhotoAndThumbnail() throws Exception {
		Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		source.compress(Bitmap.CompressFormat.PNG, 100, png);
		mImage = png.toByteArray();

		mDownloader.requestImage(mBase + "/image", mDir + "photo.png", mDir + "thumb.png", 8);
		mDownloader.requestImage(mBase + "/text", mDir + "text.png", mDir + "text-thumb.png", 8);
		waitFinished(mBase + "/image");
		waitFinished(mBase + "/text");

		assertEquals("200,100", state(mBase + "/image"));
		Bitmap photo = BitmapFactory.decodeFile(mDir + "photo.png");
		assertEquals(40, photo.getWidth());
		assertEquals(Color.RED, photo.getPixel(5, 5));
		Bitmap thumb = BitmapFactory.decodeFile(mDir + "thumb.png");
		assertEquals(8, thumb.getWidth());
		assertEquals(8, thumb.getHeight());

		assertEquals("1,1", state(mBase + "/text"));
		assertFalse(new File(mDir + "text.png").exists());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Downloader")) {
			logged |= "Failed to retrieve photo.".equals(item.msg);
		}
		assertTrue(logged);
	}
}
