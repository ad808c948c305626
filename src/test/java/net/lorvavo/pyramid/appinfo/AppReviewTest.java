/*
 * Runs AppReview through Host commands and checks the state it reports through
 * onClickDialogButton: 4 when the conditions keep the dialog closed, 5 once the user has said yes
 * or no, and 2, 3 or 1 for the positive, negative or neutral button, which getAgreeState then
 * returns.
 */
package net.lorvavo.pyramid.appinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import jp.valdefen.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AppReview: conditions, the three buttons and the state they store. */
@RunWith(RobolectricTestRunner.class)
public class AppReviewTest {
	private static final String AR = "call net.lorvavo.pyramid.appinfo.AppReview ";
	private static final String APP = " jp.valdefen.alice Rate Please Yes No Later";
	private final Host h = new Host();

	@Before
	public void launch() {
		h.launch();
		// Draining the queue leaves the market intent as the next started activity read after the
		// positive press.
		while (shadowOf(h.activity()).getNextStartedActivity() != null) { }	// what the start opened
	}

	/** installDays launchTimes remindIntervalDays */
	private List<String> open(String days) { return h.run(AR + "openReviewDialogIfMeetsConditions " + days + APP); }

	private static String button(int state) { return "unity: AppCoreInfoAppReview.onClickDialogButton(" + state + ")"; }

	/**
	 * A call that opens no dialog returns true and reports its state at once.
	 */
	private static List<String> answer(int state) { return asList("=> true", button(state)); }

	@Test
	public void dialogOnlyOnceConditionsAreMetThenAcceptOpensStore() {
		h.run(AR + "initialize");
		assertEquals(answer(4), open("0 2 0"));
		h.run(AR + "initialize");
		assertEquals(answer(4), open("1 2 0"));
		// After a second initialize, install days 0 and launch times 2 open the dialog, where the
		// same arguments after one initialize did not.
		List<String> out = open("0 2 0");
		assertEquals("dialog: Rate | Please | positive=Yes, negative=No, neutral=Later", out.get(1));
		assertEquals(button(2), h.run("press positive").get(0));
		assertEquals("market://details?id=jp.valdefen.alice", shadowOf(h.activity()).getNextStartedActivity().getDataString());
		assertEquals(2, AppReview.getAgreeState());
		assertEquals(answer(5), open("0 0 0"));
	}

	@Test
	public void denyLaterResetAndClear() {
		h.run(AR + "initialize");
		assertEquals(asList("=> true", "dialog: Rate | Please | positive=Yes, negative=No, neutral=Later"), h.run(AR + "openReviewDialog" + APP));
		assertEquals(asList(button(3)), h.run("press negative"));
		assertEquals(3, AppReview.getAgreeState());
		assertEquals(answer(5), open("0 0 0"));
		h.run(AR + "resetAgreeState");
		assertEquals(0, AppReview.getAgreeState());
		h.run(AR + "openReviewDialog" + APP);
		assertEquals(asList(button(1)), h.run("press neutral"));
		assertEquals(1, AppReview.getAgreeState());
		// After Later, a remind interval of 1 day still keeps the dialog closed while 0 lets it
		// open again.
		assertEquals(answer(4), open("0 0 1"));
		assertTrue(open("0 0 0").get(1).startsWith("dialog: Rate"));
		h.run("press neutral");
		h.run(AR + "clearLocalData");
		assertEquals(0, AppReview.getAgreeState());
		// Once local data is cleared, even all-zero conditions keep the dialog closed.
		assertEquals(answer(4), open("0 0 0"));
	}
}
