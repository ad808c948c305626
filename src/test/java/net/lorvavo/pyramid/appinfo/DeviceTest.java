/*
 * Sets the default display to an app area of 1080x2200 inside a real 1080x2340 screen and launches
 * StartActivity, then changes the system state each static check reads (sticky battery broadcast,
 * window insets, display info, settings, installed packages, telephony, app ops) and asserts what
 * DeviceInformation, Crackify and GooglePlayServiceCheck return.
 */
package net.lorvavo.pyramid.appinfo;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.DisplayInfo;
import android.view.InsetsController;
import android.view.InsetsState;

import jp.valdefen.start.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** DeviceInformation, Crackify and GooglePlayServiceCheck on the running StartActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	private static final String D = "call net.lorvavo.pyramid.appinfo.DeviceInformation ";
	private final Host h = new Host();

	@Before
	public void launch() {
		ShadowDisplay d = shadowOf(ShadowDisplay.getDefaultDisplay());
		d.setWidth(1080);
		d.setHeight(2200);
		d.setRealWidth(1080);
		d.setRealHeight(2340);
		h.launch();
	}

	@Test
	public void batteryPacksChargeStateAndPercent() {
		h.run("broadcast sticky android.intent.action.BATTERY_CHANGED level=150 scale=200 status=2");
		// The expected values fit the percent in the low byte with a charge state above it: 150 of
		// 200 is 75, and 2×256+75 = 587 for status 2 (charging); 30 of 100 with status 3
		// (discharging) gives 1×256+30 = 286.
		assertEquals(asList("=> 587"), h.run(D + "getBatteryStatus"));
		h.run("broadcast sticky android.intent.action.BATTERY_CHANGED level=30 scale=100 status=3");
		assertEquals(asList("=> 286"), h.run(D + "getBatteryStatus"));
	}

	@Test
	public void displaySizesSafeAreaAndRefreshRate() {
		assertArrayEquals(new int[] {1080, 2200}, DeviceInformation.getDisplaySize());
		assertArrayEquals(new int[] {1080, 2340}, DeviceInformation.getRealSize());
		// a top cutout of 80 reaches the decor view's root insets as the window manager would send it
		InsetsController ic = h.activity().getWindow().getDecorView().getViewRootImpl().getInsetsController();
		// Works on a copy of the controller's current state, so only the cutout differs from what
		// it already holds.
		InsetsState st = new InsetsState(ic.getState(), true);
		st.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
		ic.onStateChanged(st);
		// Idling the main looper runs any posted inset dispatch before the safe area is read.
		shadowOf(Looper.getMainLooper()).idle();
		// 2260 is the real height 2340 less the 80-pixel top cutout.
		assertArrayEquals(new int[] {0, 80, 1080, 2260}, DeviceInformation.getSafeAreaPlugin());
		DisplayInfo info = DisplayManagerGlobal.getInstance().getDisplayInfo(0);
		info.refreshRateOverride = 90f;
		// The display info is changed through the shadow's changeDisplay, so later reads of
		// display 0 see the 90 Hz override.
		ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
				from(int.class, 0), from(DisplayInfo.class, info));
		assertEquals(90f, DeviceInformation.getDisplayRefreshRate(), 0.01f);
	}

	@Test
	public void crackifyChecks() {
		ContentResolver cr = h.activity().getContentResolver();
		assertFalse(Crackify.isDebuggerConnected());
		Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
		// Turning on the ADB setting alone makes isDebuggerConnected report true.
		assertTrue(Crackify.isDebuggerConnected());

		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		shadowOf(h.activity().getPackageManager()).installPackage(su);
		assertTrue(Crackify.isJailbroken());

		Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowBuild.setProduct("phone");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = h.activity().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("356938035643809");
		// With the same Android id, product and granted phone-state permission, only the device id
		// differs between these two checks.
		assertFalse(Crackify.isEmulator());
		shadowOf(tm).setDeviceId("00000000000000");
		assertTrue(Crackify.isEmulator());

		AppOpsManager ops = h.activity().getSystemService(AppOpsManager.class);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), h.activity().getPackageName(), AppOpsManager.MODE_ERRORED);
		// For this app's uid and package, MODE_ERRORED reads as not allowed and MODE_ALLOWED as
		// allowed.
		assertFalse(Crackify.isMockLocationAllowed());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), h.activity().getPackageName(), AppOpsManager.MODE_ALLOWED);
		assertTrue(Crackify.isMockLocationAllowed());
	}

	@Test
	public void playServicesCheckFollowsTheInstalledPackage() {
		// The results match ConnectionResult's SUCCESS (0) and SERVICE_MISSING (1): 1 before the
		// Play services package is installed, 0 after.
		assertEquals(1, GooglePlayServiceCheck.check());
		h.run("install com.google.android.gms");
		assertEquals(0, GooglePlayServiceCheck.check());
	}
}
