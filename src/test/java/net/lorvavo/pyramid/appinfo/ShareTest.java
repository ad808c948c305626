/*
 * SNS builds share intents for the installed apps and reports success or cancel to Unity,
 * NativeSaveCameraRoll writes a scaled copy and adds a media row for it, and AutoAppInstaller
 * downloads an APK from a local HTTP server and starts the installer through a content URI. Unity
 * messages are read from UnityPlayer.messages past a mark taken after launch.
 */
package net.lorvavo.pyramid.appinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import jp.valdefen.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SNS, NativeSaveCameraRoll and AutoAppInstaller on the running StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private final Host h = new Host();
	/**
	 * Number of Unity messages already sent when the test starts; unity() returns only those after
	 * it.
	 */
	private int mark;

	@Before
	public void launch() {
		h.launch();
		while (shadowOf(h.activity()).getNextStartedActivity() != null) { }	// what the start opened
		mark = UnityPlayer.messages.size();
	}

	/**
	 * Copied so the returned list does not change as later messages are added.
	 */
	private List<String> unity() { return new ArrayList<>(UnityPlayer.messages.subList(mark, UnityPlayer.messages.size())); }

	@Test
	public void snsPostsToTwitterAndThroughTheChooser() throws Exception {
		h.run("install com.twitter.android");
		h.run("install com.facebook.katana");
		SNS.postTwitter("Hi", "");
		// With Twitter installed, postTwitter starts it directly, with no chooser.
		Intent t = shadowOf(h.activity()).getNextStartedActivity();
		assertEquals("com.twitter.android", t.getComponent().getPackageName());
		assertEquals("Hi", t.getStringExtra(Intent.EXTRA_TEXT));
		SNS.postSNS("Hi", "game", "");
		Intent c = shadowOf(h.activity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		Intent main = c.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", main.getComponent().getPackageName());
		// postSNS adds a line break and the tag with # only to the Twitter text; the Facebook
		// intent carries the bare text.
		assertEquals("Hi" + System.lineSeparator() + "#game", main.getStringExtra(Intent.EXTRA_TEXT));
		Parcelable[] more = c.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals("com.facebook.katana", ((Intent) more[0]).getComponent().getPackageName());
		assertEquals("Hi", ((Intent) more[0]).getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(asList("AppCoreInfoSNS.success()", "AppCoreInfoSNS.success()"), unity());
	}

	@Test
	public void snsWithNeitherAppInstalled() {
		SNS.postSNS("Hi", "game", "");
		SNS.postTwitter("Hi", "");
		assertNull(shadowOf(h.activity()).getNextStartedActivity());
		// With neither app installed, nothing is started and each call reports cancel.
		assertEquals(asList("AppCoreInfoSNS.cancel()", "AppCoreInfoSNS.cancel()"), unity());
	}

	@Test
	public void cameraRollGetsAScaledCopy() throws Exception {
		File dir = Files.createTempDirectory("roll").toFile();
		File png = new File(dir, "shot.png");
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		List<ContentValues> rows = h.media;
		// A width of 20 on a 40x20 image gives 20x10, keeping the aspect ratio.
		NativeSaveCameraRoll.save(png.getPath(), 20);
		// The copy sits next to the original, with eight digits, an underscore and six digits
		// between the base name and the extension.
		File[] copies = dir.listFiles((d, n) -> n.matches("shot\\.\\d{8}_\\d{6}\\.png"));
		assertEquals(1, copies.length);
		BufferedImage copy = ImageIO.read(copies[0]);
		assertEquals(20, copy.getWidth());
		assertEquals(10, copy.getHeight());
		assertEquals(1, rows.size());
		// The media row points its DATA column at the copy, not the source file.
		assertEquals(copies[0].getPath(), rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("image/png", rows.get(0).getAsString(MediaStore.Images.Media.MIME_TYPE));
	}

	@Test
	public void installerDownloadsThenStartsTheInstall() throws Exception {
		byte[] apk = new byte[20000];
		Arrays.fill(apk, (byte) 7);
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			boolean found = x.getRequestURI().getPath().equals("/app.apk");
			// A length of -1 sends headers with no body, so the missing path gets an empty 404.
			x.sendResponseHeaders(found ? 200 : 404, found ? apk.length : -1);
			if (found) x.getResponseBody().write(apk);
			x.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// run returns true at once; the first Unity message starts with resv( and ok() appears
			// among the later lines.
			List<String> out = h.run("call net.lorvavo.pyramid.appinfo.AutoAppInstaller run " + url + "/app.apk");
			assertEquals("=> true", out.get(0));
			assertTrue(out.toString(), out.get(1).startsWith("unity: AppCoreInfoAutoAppInstaller.resv("));
			assertTrue(out.toString(), out.contains("unity: AppCoreInfoAutoAppInstaller.ok()"));
			// The file is saved under the package name in the public Downloads folder.
			File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "jp.valdefen.alice.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			Intent install = shadowOf(h.activity()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("content", install.getData().getScheme());	// the installer reads it through the FileProvider
			// The read-grant flag lets the installer app open the content URI.
			assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			try (Cursor c = h.activity().getContentResolver().query(install.getData(), null, null, null, null)) {
				assertTrue(c.moveToFirst());	// the provider finds the saved file
				assertEquals(apk.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
			}
			assertEquals("application/vnd.android.package-archive", install.getType());

			out = h.run("call net.lorvavo.pyramid.appinfo.AutoAppInstaller run " + url + "/missing.apk");
			// A 404 gives ng() with no resv( message before it.
			assertEquals(asList("=> true", "unity: AppCoreInfoAutoAppInstaller.ng()"), out);
		} finally {
			server.stop(0);
		}
	}
}
