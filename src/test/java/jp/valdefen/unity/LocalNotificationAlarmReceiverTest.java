/*
 * Checks that a LocalNotificationAlarmReceiver broadcast posts nothing while the activity is in
 * the foreground and, after pause, posts notification 5 with the broadcast's title and body on
 * channel ChannelId_1.
 */
package jp.valdefen.unity;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collections;

import jp.valdefen.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationAlarmReceiverTest {
	@Test
	public void broadcastNotifiesOnChannelOnlyInTheBackground() {
		// The flag is static, so it is reset here to make setup do its work even if another test
		// in this process already ran it.
		ReflectionHelpers.setStaticField(LocalNotificationAlarmReceiver.class, "isSetup_g", false);	// once per process
		Host h = new Host();
		h.launch();
		String fire = "broadcast jp.valdefen.unity.LocalNotificationAlarmReceiver id=5 title=Stamina \"body=Stamina is full\"";
		h.run("call jp.valdefen.unity.LocalNotificationAlarmReceiver setup");
		assertEquals(Collections.emptyList(), h.run(fire));
		h.run("pause");
		assertEquals(asList("notification: 5 Stamina | Stamina is full"), h.run(fire));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("ChannelId_1", n.getChannelId());
		// The channel is registered with the manager too, not only named on the notification.
		assertNotNull(nm.getNotificationChannel("ChannelId_1"));
	}
}
