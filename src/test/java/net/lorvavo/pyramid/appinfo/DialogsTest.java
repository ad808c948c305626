/*
 * Opens Alert, DatePicker and Clipboard through Host call commands and checks the dialog line, the
 * button pressed and the message each sends back to Unity.
 */
package net.lorvavo.pyramid.appinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import jp.valdefen.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alert, DatePicker and Clipboard as Unity calls them on the running StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private static final String P = "call net.lorvavo.pyramid.appinfo.";
	private final Host h = new Host();

	@Before
	public void launch() { h.launch(); }

	@Test
	public void alertReportsItsButtonAndCloses() {
		assertEquals(asList("=> true", "dialog: Notice | Soon | positive=OK"), h.run(P + "Alert show Notice Soon OK"));
		assertEquals(asList("unity: AppCoreInfoAlert.resv()"), h.run("press positive"));
		h.run(P + "Alert show Notice Back OK");
		// Back dismisses with the same resv() message as the OK button.
		assertEquals(asList("unity: AppCoreInfoAlert.resv()"), h.run("press back"));
		h.run(P + "Alert show Notice Again OK");
		AlertDialog d = Alert.dialog_g;
		h.run(P + "Alert close");
		// close dismisses the dialog held in dialog_g, so a reference is taken before calling it.
		assertFalse(d.isShowing());
	}

	@Test
	public void datePickerReportsThePickedDate() {
		h.run(P + "DatePicker show Birthday Decide Cancel");
		((android.widget.DatePicker) shadowOf(DatePicker.dialog_g).getView()).updateDate(2000, 5, 15);
		// The picker's month is zero-based, so month 5 is reported as 06.
		assertEquals(asList("unity: AppCoreInfoDatePicker.decide(2000-06-15)"), h.run("press positive"));
		h.run(P + "DatePicker show Birthday Decide Cancel");
		// Cancel reports the starting date 1995-01-01, not the date decided in the previous
		// showing.
		assertEquals(asList("unity: AppCoreInfoDatePicker.cancel(1995-01-01)"), h.run("press negative"));
		h.run(P + "DatePicker show Birthday Decide Cancel");
		assertEquals(asList("unity: AppCoreInfoDatePicker.cancel(1995-01-01)"), h.run("press back"));
		// Dismissing by back also clears dialog_g.
		assertNull(DatePicker.dialog_g);
		h.run(P + "DatePicker show Birthday Decide Cancel");
		AlertDialog d = DatePicker.dialog_g;
		h.run(P + "DatePicker close");
		assertFalse(d.isShowing());
	}

	@Test
	public void clipboardGivesBackWhatWasSet() {
		// The quotes keep hello world as one argument.
		h.run(P + "Clipboard set \"hello world\"");
		assertEquals(asList("=> hello world"), h.run(P + "Clipboard get"));
	}
}
