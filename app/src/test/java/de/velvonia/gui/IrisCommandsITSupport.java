package de.velvonia.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs one command of the start on a config folder and checks its output. */
final class IrisCommandsITSupport {

	private IrisCommandsITSupport() {
	}

	/** The command's output, prefixed with "rc=<code>" when it failed. */
	static String run(String config, String... args) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		String[] all = new String[args.length + 2];
		all[0] = "--config";
		all[1] = config;
		System.arraycopy(args, 0, all, 2, args.length);
		int rc = new BackendConsole(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(all);
		return (rc == 0 ? "" : "rc=" + rc + " ") + bytes.toString(StandardCharsets.UTF_8);
	}

	static void contains(String out, String... parts) {
		for (String part : parts) {
			assertTrue(out.contains(part), part + " not in: " + out);
		}
	}
}
