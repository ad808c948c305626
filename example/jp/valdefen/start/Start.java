/*
 * main runs the Session test through JUnit so that it gets a Robolectric environment, prints
 * failure traces to stderr, and exits with 0 on success or 1 otherwise. Session launches
 * StartActivity through Host and prints the launch output. For each stdin line that is not blank
 * and not a # comment, it echoes "> line" and then prints what the step produced.
 */
package jp.valdefen.start;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/** ゲームの起動: StartActivity を起動し、標準入力の手順を一行ずつ実行する. Usage: ./start < example/steps.txt */
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result r = JUnitCore.runClasses(Session.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** Runs under Robolectric; surefire leaves it alone (an inner class, not named *Test). */
	@RunWith(RobolectricTestRunner.class)
	public static class Session {
		@Test
		public void play() throws Exception {
			PrintStream out = System.out;
			Host host = new Host();
			print(out, host.launch());
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for (String line; (line = in.readLine()) != null; ) {
				// Lines are trimmed here, so indented steps and comments work and are not echoed.
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				out.println("> " + line);
				print(out, host.run(line));
			}
		}

		private static void print(PrintStream out, List<String> lines) {
			for (String s : lines) out.println(s);
			out.flush();
		}
	}
}
