/*
 * Schedules notifications through LocalNotification commands, fires the next alarm with the Host
 * alarm command and checks that it posts only after pause. cancel clears posted notifications but
 * keeps the alarm, while cancelAll also removes the scheduled alarm.
 */
package net.lorvavo.pyramid.appinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import jp.valdefen.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** LocalNotification: the alarm posts only while no activity is counted as visible. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private static final String LN = "call net.lorvavo.pyramid.appinfo.LocalNotification ";

	@Test
	public void alarmNotifiesOnlyInTheBackgroundAndCancels() {
		Host h = new Host();
		h.launch();
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A minute ahead, so the alarm is still pending when peeked.
		long at = System.currentTimeMillis() + 60000;
		String notify = LN + "notify \"Stamina is full\" " + at + " 7 Stamina";

		h.run(LN + "setup");
		h.run(notify);
		// notify schedules an RTC_WAKEUP alarm at the wall-clock millisecond time it was given.
		assertEquals(at, am.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, am.peekNextScheduledAlarm().type);
		assertEquals(Collections.emptyList(), h.run("alarm"));	// foreground: dropped
		h.run(notify);
		h.run("pause");
		// The posted title is アリス, not the last notify argument.
		assertEquals(asList("notification: 7 アリス | Stamina is full"), h.run("alarm"));
		h.run("resume");
		h.run(notify);
		assertEquals(Collections.emptyList(), h.run("alarm"));	// visible again
		h.run(LN + "notify \"Quest\" " + at + " 8 Quest");
		h.run("pause");
		// Id 8, scheduled while visible, still posts when its alarm fires after pause.
		assertEquals(asList("notification: 8 アリス | Quest"), h.run("alarm"));	// the second one too
		h.run("resume");

		h.run(notify);
		h.run(LN + "cancel");
		assertEquals(0, nm.getActiveNotifications().length);
		assertNotNull(am.peekNextScheduledAlarm());
		h.run(LN + "cancelAll");
		assertNull(am.peekNextScheduledAlarm());
	}
}
