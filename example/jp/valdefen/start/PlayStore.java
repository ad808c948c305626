/*
 * Registers in the Robolectric package manager a service resolution for the billing bind action in
 * the com.android.vending package, pointing to BillingService. It also makes the shadow
 * application return that service's binder when this intent is bound. install must run before the
 * activity starts binding.
 */
package jp.valdefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.BillingService;

import org.robolectric.RuntimeEnvironment;

/**
 * Makes Play billing's stand-in (com.android.vending.billing.BillingService) the service that
 * IabHelper finds and binds in the Robolectric application. Starts nothing else.
 */
public class PlayStore {
	public static final String PACKAGE = "com.android.vending";

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage(PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = PACKAGE;
		info.serviceInfo.name = BillingService.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		// The binder is created once, from a new BillingService given the bind intent, and every
		// matching bind gets that same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(PACKAGE, BillingService.class.getName()), new BillingService().onBind(bind));
	}
}
