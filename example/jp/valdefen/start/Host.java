/*
 * Drives StartActivity under Robolectric from text step lines and reports what became newly
 * visible on the device after each step. launch builds and starts the activity, and run splits a
 * line and dispatches it through step. Both end in settle, which keeps idling the main looper and
 * calling collect until output and background threads go quiet. collect turns new Unity messages,
 * dialogs, toasts, player calls, started activities, notifications, media rows and services into
 * prefixed lines in out, using one counter per source so each item is reported once. launch must
 * come before run, because every step reads controller.
 */
package jp.valdefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.*;
import android.widget.*;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import jp.valdefen.alice.StartActivity;

/**
 * 端末と Unity の代わりに StartActivity を動かす (Robolectric). run(step) runs one step line and
 * returns what became visible: "=> value", "unity: ", "player: " (calls forwarded to the player),
 * "dialog: ", "toast: ", "started: ", "permission: ", "notification: ", "service: ", "menu: ", "media: ".
 */
public class Host {
	/**
	 * Null until launch. A run before launch ends as an "=> error:" line, and collect skips the
	 * activity-based sources while it is null.
	 */
	private ActivityController<StartActivity> controller;
	/**
	 * True from a pause step until the next resume. It keeps pause and intent from pausing a
	 * stopped activity again, and it makes resume restart the activity first.
	 */
	private boolean stopped;
	/**
	 * sender is the intent-sender request that has already been reported; collect compares by
	 * identity so each request is reported once.
	 */
	private Object last, sender;	// last: 直前の call の戻り値 ($)
	private final List<String> out = new ArrayList<>();
	/**
	 * collect adds entries; a result step removes its entry and delivers the result against that
	 * recorded intent.
	 */
	private final Map<Integer, Intent> started = new HashMap<>();	// request code -> started intent
	/**
	 * Notifications already reported, compared by identity rather than equals.
	 */
	private final Set<Notification> notes = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Threads that busy has already seen. Weak keys let dead threads drop out, and a thread counts
	 * as new work the first time it appears.
	 */
	private final Set<Thread> threads = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Counts of items already reported, one per source. unity starts at the current size of
	 * UnityPlayer.messages, so messages from before this Host are skipped.
	 */
	private int unity = UnityPlayer.messages.size(), dialogs, toasts, services, player, shownMedia;
	/** The device's media store as a legacy (targetSdk 28) app sees it: the rows inserted, _data accepted. */
	public final List<ContentValues> media = new ArrayList<>();

	/**
	 * Runs before any activity exists, so the billing resolution, mounted storage and the
	 * recording MediaStore provider are in place when StartActivity starts.
	 * gameserver.GameServer.start is called with port 18080.
	 */
	public Host() {
		gameserver.GameServer.start(18080);
		PlayStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);	// the device's storage
		ShadowEnvironment.setExternalStorageDirectory(	// one tree, its public folders inside, as on a device
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
		// MediaStore provider that only records inserts: each ContentValues goes to media and the
		// same uri comes back. query and getType return null, and delete and update change
		// nothing.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override public Uri insert(Uri uri, ContentValues v) { media.add(v); return uri; }
			@Override public boolean onCreate() { return true; }
			@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
			@Override public String getType(Uri u) { return null; }
			@Override public int delete(Uri u, String s, String[] a) { return 0; }
			@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
	}

	public StartActivity activity() { return controller.get(); }

	private static Application app() { return RuntimeEnvironment.getApplication(); }

	public List<String> launch() { return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

	public List<String> launch(Intent intent) {
		// setup runs create, start, post-create, resume and visible; window focus is then given,
		// as a device does once the window shows.
		controller = Robolectric.buildActivity(StartActivity.class, intent).setup().windowFocusChanged(true);
		return settle();
	}

	/**
	 * Blank lines and lines starting with # return an empty list without settling. Any failure,
	 * including one thrown inside an invoked method, becomes an "=> error:" line with the cause
	 * unwrapped, and the effects of the step are still collected.
	 */
	public List<String> run(String line) {
		String[] a = split(line);
		if (a.length == 0 || a[0].startsWith("#")) return new ArrayList<>();
		try {
			step(a, activity(), shadowOf(activity()));
		} catch (Throwable e) {
			out.add("=> error: " + (e instanceof InvocationTargetException ? e.getCause() : e));
		}
		return settle();
	}

	private void step(String[] a, StartActivity act, ShadowActivity sa) throws Exception {
		switch (a[0]) {
		case "call": call(a); break;
		case "set":
			// set CLASS FIELD VALUE writes a static field. The value goes through convert with the
			// field's type, so $ stores the last call result.
			Field fd = Class.forName(a[1]).getDeclaredField(a[2]);
			fd.setAccessible(true);
			fd.set(null, convert(a[3], fd.getType()));
			break;
		case "press": press(a[1]); break;
		case "result":
			int code = Integer.parseInt(a[1]);
			// ok is RESULT_OK (-1) and cancel is RESULT_CANCELED (0); anything else is parsed as a
			// number. Example: "result 5 ok n=3" delivers code 5, RESULT_OK and an int extra n=3.
			int rc = a[2].equals("ok") ? Activity.RESULT_OK : a[2].equals("cancel") ? Activity.RESULT_CANCELED : Integer.parseInt(a[2]);
			Intent data = extras(new Intent(), a, 3), si = started.remove(code);
			// If collect recorded an activity started with this request code, the result goes
			// through the shadow against that intent. Otherwise onActivityResult is called
			// directly.
			if (si != null) sa.receiveResult(si, rc, data);
			else sa.callOnActivityResult(code, rc, data);
			break;
		case "grant": case "deny":
			// Answers the latest permission request. For grant, r stays all zeros, which is
			// PERMISSION_GRANTED; deny fills it with PERMISSION_DENIED. The application's
			// permission state changes before the callback, so checks made inside the callback
			// agree with it.
			ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
			if (p == null) throw new IllegalStateException("no permission request");
			int[] r = new int[p.requestedPermissions.length];
			if (a[0].equals("grant")) shadowOf(app()).grantPermissions(p.requestedPermissions);
			else {
				shadowOf(app()).denyPermissions(p.requestedPermissions);
				Arrays.fill(r, PackageManager.PERMISSION_DENIED);
			}
			act.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, r);
			break;
		case "intent":
			Intent i = new Intent(a[1]).setClass(app(), StartActivity.class);
			int k = 2;
			// A third word shaped like a URI (a letter, then letters, digits or + . -, then ':')
			// becomes the intent data, and extras start after it. Example: "intent A app:x k=1"
			// sets data app:x and the int extra k=1.
			if (a.length > 2 && a[2].matches("[A-Za-z][\\w+.-]*:.*")) i.setData(Uri.parse(a[k++]));
			// newIntent has to reach a paused activity, so a running activity is paused first; a
			// stopped one is already paused.
			if (!stopped) controller.pause();
			controller.newIntent(extras(i, a, k));
			resume();
			break;
		case "broadcast":
			// broadcast [sticky] NAME key=value...: if NAME is an app receiver class, a new
			// instance is built with no arguments and called directly. Otherwise NAME is an action
			// sent through the application, as a sticky broadcast when requested.
			boolean sticky = a[1].equals("sticky");
			k = sticky ? 2 : 1;
			Class<?> c = receiver(a[k]);
			i = extras(c != null ? new Intent(app(), c) : new Intent(a[k]), a, k + 1);
			if (c != null) ((BroadcastReceiver) ReflectionHelpers.callConstructor(c)).onReceive(app(), i);
			else if (sticky) app().sendStickyBroadcast(i);
			else app().sendBroadcast(i);
			break;
		case "install":	// another app on the device; its activity takes ACTION_SEND of any type
			// Adds a component PKG/PKG.Main that resolves ACTION_SEND for any MIME type in the
			// default category, so share intents from the app find a target.
			ComponentName cn = new ComponentName(a[1], a[1] + ".Main");
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn);
			IntentFilter f = IntentFilter.create(Intent.ACTION_SEND, "*/*");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
			break;
		case "pause":
			// Focus is lost before pause and stop, as when a device leaves the app. A second pause
			// does nothing.
			if (!stopped) controller.windowFocusChanged(false).pause().stop();
			stopped = true;
			break;
		case "resume": resume(); break;
		case "menu":
			// Builds a new menu each time and runs the activity's create and prepare callbacks on
			// it. It then reports the title of the item at the given index and selects that item.
			RoboMenu m = new RoboMenu(act);
			act.onCreateOptionsMenu(m);
			act.onPrepareOptionsMenu(m);
			MenuItem it = m.getItem(Integer.parseInt(a[1]));
			out.add("menu: " + it.getTitle());
			act.onOptionsItemSelected(it);
			break;
		case "key":
			// Any key name other than back means MENU. With no third word both down and up are
			// sent; "down" or "up" sends only that event.
			code = a[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			if (a.length < 3 || a[2].equals("down")) act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			if (a.length < 3 || a[2].equals("up")) act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			break;
		case "alarm":
			// Fires the next scheduled alarm once. It is cancelled first, so the next alarm step
			// sees the following alarm. A broadcast aimed at an app receiver class goes to a new
			// instance with a copy of the saved intent; anything else is sent through its
			// PendingIntent.
			AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
			ShadowAlarmManager.ScheduledAlarm al = shadowOf(am).peekNextScheduledAlarm();
			if (al == null) throw new IllegalStateException("no alarm scheduled");
			am.cancel(al.operation);
			ShadowPendingIntent sp = shadowOf(al.operation);
			i = sp.getSavedIntent();
			c = i.getComponent() == null ? null : receiver(i.getComponent().getClassName());
			if (sp.isBroadcast() && c != null) ((BroadcastReceiver) ReflectionHelpers.callConstructor(c)).onReceive(app(), new Intent(i));
			else al.operation.send();
			break;
		default: throw new IllegalArgumentException("unknown step " + a[0]);
		}
	}

	/**
	 * A stopped activity goes through restart before resume; focus is then given back.
	 */
	private void resume() {
		if (stopped) controller.restart();
		controller.resume().windowFocusChanged(true);
		stopped = false;
	}

	/** Unity からの呼び出し: a static method of a class, or a public method of the activity. */
	private void call(String[] a) throws Exception {
		// "activity" searches the activity's public methods, including inherited ones, for
		// instance methods. Any other word is a class name, and its declared methods of any access
		// are searched for static ones.
		Object target = a[1].equals("activity") ? activity() : null;
		String[] args = Arrays.copyOfRange(a, 3, a.length);
		for (Method m : target != null ? target.getClass().getMethods() : Class.forName(a[1]).getDeclaredMethods()) {
			// The first method with the right name, argument count and static-ness whose
			// parameters all convert is invoked. getMethods has no fixed order, so two overloads
			// that both accept the same words may be picked either way.
			if (!m.getName().equals(a[2]) || m.getParameterCount() != args.length
					|| (target == null) != Modifier.isStatic(m.getModifiers())) continue;
			Object[] v = new Object[args.length];
			try {
				for (int i = 0; i < v.length; i++) v[i] = convert(args[i], m.getParameterTypes()[i]);
			} catch (IllegalArgumentException e) {
				continue;	// 別の overload を試す
			}
			m.setAccessible(true);
			last = m.invoke(target, v);
			// Arrays are wrapped in a one-element array for deepToString, and the outer brackets
			// are stripped, so primitive and nested arrays print too. Example: String[]{a, b}
			// prints "=> [a, b]" and int[]{1} prints "=> [1]".
			out.add("=> " + (last != null && last.getClass().isArray()
					? Arrays.deepToString(new Object[] { last }).replaceAll("^\\[|\\]$", "") : String.valueOf(last)));
			return;
		}
		throw new NoSuchMethodException(a[1] + "." + a[2] + " with " + args.length + " args");
	}

	/**
	 * $ yields the last call result whatever t is, and null works only for reference types. An
	 * IllegalArgumentException, which includes NumberFormatException, makes call try the next
	 * overload. Lists and String[] split at commas, and empty or "-" means no elements. Examples:
	 * "a,b" gives [a, b], while "1.5" for an int throws.
	 */
	private Object convert(String s, Class<?> t) {
		if (s.equals("$")) return last;
		if (s.equals("null") && !t.isPrimitive()) return null;
		if (t == String.class || t == Object.class || t == CharSequence.class) return s;
		if (t == int.class || t == Integer.class) return Integer.valueOf(s);
		if (t == long.class || t == Long.class) return Long.valueOf(s);
		if (t == float.class || t == Float.class) return Float.valueOf(s);
		if (t == double.class || t == Double.class) return Double.valueOf(s);
		if ((t == boolean.class || t == Boolean.class) && s.matches("true|false")) return Boolean.valueOf(s);
		List<String> l = new ArrayList<>(s.isEmpty() || s.equals("-") ? Collections.<String>emptyList() : Arrays.asList(s.split(",")));
		// Any parameter type that an ArrayList can be assigned to, such as List or Collection,
		// receives the list.
		if (t.isAssignableFrom(ArrayList.class)) return l;
		if (t == String[].class) return l.toArray(new String[0]);
		throw new IllegalArgumentException("cannot convert " + s + " to " + t.getSimpleName());
	}

	/** key=value extras; integers become int extras. */
	private static Intent extras(Intent i, String[] a, int from) {
		// Each word is split at its first '='. A value of one to nine digits, with an optional
		// minus, becomes an int extra so it always fits an int; longer numbers stay strings. A
		// word with no '=' makes substring throw and fails the step.
		for (int k = from; k < a.length; k++) {
			String key = a[k].substring(0, a[k].indexOf('=')), v = a[k].substring(key.length() + 1);
			if (v.matches("-?\\d{1,9}")) i.putExtra(key, Integer.parseInt(v));
			else i.putExtra(key, v);
		}
		return i;
	}

	/** A receiver class named by its full name (a nested one also with '.'), else null. */
	private static Class<?> receiver(String name) {
		// Tries the name as given, then with the dot before a final capitalized segment turned
		// into '$'. Example: "a.b.Outer.Inner" also tries "a.b.Outer$Inner". Only subclasses of
		// BroadcastReceiver are returned.
		for (String n : new String[] { name, name.replaceFirst("\\.([A-Z][^.]*)$", "\\$$1") }) {
			try {
				Class<?> c = Class.forName(n);
				if (BroadcastReceiver.class.isAssignableFrom(c)) return c;
			} catch (ClassNotFoundException e) {
			}
		}
		return null;
	}

	private void press(String which) {
		Dialog d = null;
		// The most recently shown dialog that is still showing is the one pressed.
		for (Dialog x : ShadowDialog.getShownDialogs()) if (x.isShowing()) d = x;
		if (d == null) throw new IllegalStateException("no dialog shown");
		if (which.equals("back")) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else ((AlertDialog) d).getButton(BUTTONS.indexOf(which) - 3).performClick();
	}

	/**
	 * Ordered so that index minus 3 is the AlertDialog button constant: neutral -3, negative -2,
	 * positive -1. press maps names this way, and describe maps w + 3 back to names.
	 */
	private static final List<String> BUTTONS = Arrays.asList("neutral", "negative", "positive");

	/**
	 * メインルーパーと裏の処理が落ち着くまで回し、新しく見えたものを返す. Ends 200 ms after the last
	 * output and the last busy thread, or 2 s after the last output.
	 */
	private List<String> settle() {
		// quiet is the time of the last new output; idle is the last time output changed or a
		// thread was busy. n starts at -1, so the first round sets both. Example: if output stops
		// at t and threads finish at t+500, the loop ends near t+700; if threads stay busy, it
		// ends at t+2000.
		long quiet = 0, idle = 0;
		for (int n = -1;; ) {
			shadowOf(Looper.getMainLooper()).idle();	// paused looper mode: AsyncTask etc. run on real threads
			collect();
			long now = System.currentTimeMillis();
			if (out.size() != n) {
				n = out.size();
				quiet = idle = now;
			}
			if (busy()) idle = now;
			if (now - idle > 200 || now - quiet > 2000) break;
			// Waits 20 ms between rounds so that background threads can make progress.
			LockSupport.parkNanos(20000000L);
		}
		// Returns a copy and clears out, so each call reports only what appeared since the
		// previous call.
		List<String> r = new ArrayList<>(out);
		out.clear();
		return r;
	}

	/** A new thread, or one that runs app, HTTP client or AsyncTask code, is work still going on. */
	private boolean busy() {
		// A thread seen for the first time counts as busy even if it is parked. After that, only
		// threads that are not WAITING and are not the current thread count, and only when a frame
		// on their stack matches the pattern, which excludes the start package. TIMED_WAITING and
		// BLOCKED threads can therefore still count.
		boolean busy = false;
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			busy |= threads.add(e.getKey());
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.WAITING) continue;
			for (StackTraceElement f : e.getValue())
				busy |= f.getClassName().matches("(jp\\.valdefen\\.(?!start)|net\\.lorvavo|com\\.loopj|android\\.os\\.AsyncTask)\\b.*");
		}
		return busy;
	}

	private void collect() {
		// Reads under the list's own lock, so entries appended by other threads are read in a
		// consistent state.
		synchronized (UnityPlayer.messages) {
			while (unity < UnityPlayer.messages.size()) out.add("unity: " + UnityPlayer.messages.get(unity++));
		}
		List<Dialog> ds = ShadowDialog.getShownDialogs();
		while (dialogs < ds.size()) out.add(describe(ds.get(dialogs++)));
		List<Toast> ts = shadowOf(app()).getShownToasts();
		while (toasts < ts.size()) out.add("toast: " + ReflectionHelpers.getField(Shadow.extract(ts.get(toasts++)), "text"));
		if (controller != null) {
			// New entries of the activity's mUnityPlayer.calls list, from index player onward.
			List<String> pc = activity().mUnityPlayer.calls;
			while (player < pc.size()) out.add("player: " + pc.get(player++));
			ShadowActivity sa = shadowOf(activity());
			// Drains every activity started for result. One carrying the permission-names extra is
			// a runtime permission request and is shown by its names. Each is recorded by request
			// code for a later result step.
			for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; ) {
				String[] p = r.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
				started.put(r.requestCode, r.intent);
				out.add((p != null ? "permission: " + String.join(", ", p) : "started: " + r.intent) + " (" + r.requestCode + ")");
			}
			ShadowActivity.IntentSenderRequest s = sa.getLastIntentSenderRequest();
			// The shadow keeps only the latest intent-sender request, so a new request is found by
			// identity against the previous one. Two requests within one round show only the last.
			if (s != null && s != sender) out.add("started: " + s.intentSender + " (" + s.requestCode + ")");
			sender = s;
		}
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
			Bundle x = n.getNotification().extras;
			if (notes.add(n.getNotification()))
				out.add("notification: " + n.getId() + " " + x.getCharSequence(Notification.EXTRA_TITLE) + " | " + x.getCharSequence(Notification.EXTRA_TEXT));
		}
		while (shownMedia < media.size()) out.add("media: " + media.get(shownMedia++).getAsString(MediaStore.MediaColumns.DATA));
		List<Intent> sv = shadowOf(app()).getAllStartedServices();
		// Each newly started service with a component is also created and started, so its effects
		// appear in later rounds of settle. The start id is the count reported so far, 1 for the
		// first service.
		for (Intent i; services < sv.size(); ) {
			out.add("service: " + ((i = sv.get(services++)).getComponent() != null ? i.getComponent().getClassName() : i));
			if (i.getComponent() != null) runService(i);
		}
	}

	/** The device runs the app's started services. */
	@SuppressWarnings("unchecked")
	private void runService(Intent i) {
		// A service class that cannot be found becomes an error line and does not stop collect.
		try {
			Robolectric.buildService((Class<? extends Service>) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, services);
		} catch (ClassNotFoundException e) {
			out.add("=> error: " + e);
		}
	}

	private static String describe(Dialog d) {
		// The message comes from the AlertDialog shadow, or else from the android.R.id.message
		// TextView. Visible buttons with text are listed positive, negative, neutral (w from -1 to
		// -3). Example: "dialog: Title | Quit? | positive=OK, negative=Cancel".
		CharSequence msg = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
		View v = d.findViewById(android.R.id.message);
		if (msg == null && v instanceof TextView) msg = ((TextView) v).getText();
		String b = "";
		for (int w = -1; d instanceof AlertDialog && w >= -3; w--) {
			Button x = ((AlertDialog) d).getButton(w);
			if (x != null && x.getVisibility() == View.VISIBLE && x.getText().length() > 0)
				b += (b.isEmpty() ? "" : ", ") + BUTTONS.get(w + 3) + "=" + x.getText();
		}
		return "dialog: " + ((ShadowDialog) Shadow.extract(d)).getTitle() + " | " + msg + " | " + b;
	}

	/** Splits at blanks; "double quotes" keep blanks ("" is an empty argument); backslash escapes. */
	static String[] split(String line) {
		List<String> r = new ArrayList<>();
		// b is null between words, so runs of blanks give no empty words, while a quote starts a
		// word, so "" is an empty argument. Example: a "b c" "" d\ e gives [a, b c, , d e]. A
		// trailing backslash is kept as is.
		StringBuilder b = null;
		boolean q = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (Character.isWhitespace(ch) && !q) {
				if (b != null) r.add(b.toString());
				b = null;
				continue;
			}
			if (b == null) b = new StringBuilder();
			if (ch == '"') q = !q;
			else b.append(ch == '\\' && i + 1 < line.length() ? line.charAt(++i) : ch);
		}
		if (b != null) r.add(b.toString());
		return r.toArray(new String[0]);
	}
}
