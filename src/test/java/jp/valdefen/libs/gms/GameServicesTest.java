/*
 * Drives StartActivity with Host text commands and checks the lines that come back: "=> value" for
 * a return value, "unity: ..." for a message to Unity and "started: Intent ..." for a launched
 * screen. Sign-in completes only when request code 1001 is answered ok, so signedIn() gives the
 * other tests a signed-in host. A sign-in carries over to a new Host until signout, and save-game
 * conflicts resolve to the most recently written snapshot.
 */
package jp.valdefen.libs.gms;

import static org.junit.Assert.*;


import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.start.Host;

/** Play Games sign-in, achievements and save games through StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
	/**
	 * Prefix for SaveGames commands; each use appends a method name, a literal $ and the method's
	 * remaining arguments.
	 */
	private static final String SAVE = "call jp.valdefen.libs.gms.SaveGames ";
	private static final String SIGN_IN_SCREEN = "started: Intent { act=com.google.android.gms.auth.GOOGLE_SIGN_IN";

	/**
	 * Matches by prefix because a started intent's text goes on past what the tests pin down, such
	 * as the request code after the closing brace.
	 */
	private static boolean has(List<String> out, String prefix) {
		for (String s : out) if (s.startsWith(prefix)) return true;
		return false;
	}

	private static Host signedIn() {
		Host host = new Host();
		host.launch();
		// Answers the sign-in screen that launch opened (request code 1001) with a player account,
		// which is what turns the host signed in.
		host.run("result 1001 ok account=player1");
		return host;
	}

	@Test
	public void signInJob() {
		Host host = new Host();
		// 初回起動: サイレントサインインが失敗しサインイン画面へ
		assertTrue(has(host.launch(), SIGN_IN_SCREEN));
		assertTrue(has(host.run("call activity signin"), SIGN_IN_SCREEN));
		assertTrue(host.run("result 1001 cancel").contains("unity: NativeReceiver.OnCompleteSignInGameService(failure)"));
		assertEquals("[=> false]", host.run("call activity isSignedIn").toString());

		host.run("call activity signin");
		assertTrue(host.run("result 1001 ok account=player1").contains("unity: NativeReceiver.OnCompleteSignInGameService(success)"));
		assertEquals("[=> true]", host.run("call activity isSignedIn").toString());
		String id = host.run("call activity getPlayerId").get(0);
		// The player id comes back as digits only, and the same value must come back after the
		// restart below.
		assertTrue(id, id.matches("=> \\d+"));

		// 再起動: サインイン画面なしで同じアカウント
		Host again = new Host();
		assertFalse(has(again.launch(), SIGN_IN_SCREEN));
		assertEquals("[=> true]", again.run("call activity isSignedIn").toString());
		assertEquals(id, again.run("call activity getPlayerId").get(0));

		assertTrue(again.run("call activity signout").contains("unity: NativeReceiver.OnCompleteSignOutGameService(success)"));
		assertEquals("[=> false]", again.run("call activity isSignedIn").toString());
		assertEquals("[=> null]", again.run("call activity getPlayerId").toString());
	}

	@Test
	public void achievementsJob() {
		Host host = signedIn();
		// Unlocking returns null at once and reports the outcome to Unity as JSON with statusCode
		// 1.
		assertEquals("[=> null, unity: NativeReceiver.OnAchievementUpdated({\"achievementId\":\"a1\",\"statusCode\":1})]",
				host.run("call activity unlockAchievement a1").toString());
		// Syncing a1,a2 reports only a2, the one not yet unlocked, so the same list a second time
		// reports an empty array.
		assertEquals("[=> null, unity: NativeReceiver.OnAchievementSyncUnlocked({\"achievementIds\":[\"a2\"]})]",
				host.run("call activity syncUnlockedAchievements a1,a2").toString());
		// 同期で解除した a2 も解除済み
		assertTrue(host.run("call activity syncUnlockedAchievements a1,a2")
				.contains("unity: NativeReceiver.OnAchievementSyncUnlocked({\"achievementIds\":[]})"));
		// A lone - as the list gives an empty JSON object, with no achievementIds key at all.
		assertTrue(host.run("call activity syncUnlockedAchievements -")
				.contains("unity: NativeReceiver.OnAchievementSyncUnlocked({})"));
		assertTrue(has(host.run("call activity showAchievementsList"),
				"started: Intent { act=com.google.android.gms.games.VIEW_ACHIEVEMENTS } (1000)"));
		// 同期の読み込み中にサインインが失敗しても、読み込んだアカウントで解除する
		host.activity().syncUnlockedAchievements(Arrays.asList("a4"));
		assertTrue(host.run("result 1001 cancel")
				.contains("unity: NativeReceiver.OnAchievementSyncUnlocked({\"achievementIds\":[\"a4\"]})"));

		host.run("call activity signout");
		// Signed out, both calls return null and neither sends anything to Unity or starts a
		// screen.
		assertEquals("[=> null]", host.run("call activity unlockAchievement a3").toString());
		assertEquals("[=> null]", host.run("call activity showAchievementsList").toString());
	}

	@Test
	public void saveGamesJob() {
		Host host = signedIn();
		host.run("call activity getSnapshotsClient");
		assertTrue(host.run(SAVE + "save $ slot1 hello").contains("unity: AppCoreInfoSaveGames.save(ok)"));
		host.run("call activity getSnapshotsClient");
		assertTrue(host.run(SAVE + "load $ slot1").contains("unity: AppCoreInfoSaveGames.load(hello)"));
		host.run("call activity getSnapshotsClient");
		// A slot never saved loads as an empty string rather than failing.
		assertTrue(host.run(SAVE + "load $ missing").contains("unity: AppCoreInfoSaveGames.load()"));
	}

	/** 競合は更新日時の新しい方が残る (保存側・競合側のどちらが新しくても). */
	@Test
	public void conflictKeepsNewest() throws Exception {
		Host host = signedIn();
		SnapshotsClient client = host.activity().getSnapshotsClient();
		// false commits the older snapshot first and true the newer one first; each round must
		// still load "newer".
		for (boolean newerFirst : new boolean[] { false, true }) {
			// Opening the same name twice before either commit gives two open snapshots of one
			// save, which is what makes the second commit a conflict.
			Snapshot a = client.open("s", true).getResult().getData();
			Snapshot b = client.open("s", true).getResult().getData();
			a.getSnapshotContents().writeBytes("older".getBytes("UTF-8"));
			Thread.sleep(20);	// the stand-in stamps writes with the wall clock
			b.getSnapshotContents().writeBytes("newer".getBytes("UTF-8"));
			// 先に commit した方が保存され、後の方が競合になる
			client.commitAndClose(newerFirst ? b : a, SnapshotMetadataChange.EMPTY_CHANGE);
			client.commitAndClose(newerFirst ? a : b, SnapshotMetadataChange.EMPTY_CHANGE);
			host.run("call activity getSnapshotsClient");
			assertTrue(host.run(SAVE + "load $ s").contains("unity: AppCoreInfoSaveGames.load(newer)"));
		}
	}
}
