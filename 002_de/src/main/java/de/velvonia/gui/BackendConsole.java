package de.velvonia.gui;

import de.melbedor.cachemonitor.config.Group;
import de.melbedor.cachemonitor.config.Server;
import de.melbedor.cachemonitor.config.ServerTransfer;
import de.melbedor.cachemonitor.config.UserPreferences;
import de.velvonia.log.Log;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Start of the back end on the console: sets up logging, the preferences backend and the configuration as the
 * program's start does, then runs one command per job.
 */
public final class BackendConsole implements UiCallback {

	private static final Log LOG = Log.get(BackendConsole.class);

	/** One job of the back end, called with the arguments after the command name. */
	private interface Command {
		void run(BackendConsole console, List<String> args) throws Exception;
	}

	/** Command name -> call; the usage text lists them in this order. */
	private static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
	private static final Map<String, String> USAGE = new LinkedHashMap<>();

	static {
		command("servers", "", (c, a) -> c.printGroups(c.prefs.getGroups(), ""));
		command("describe", "<server>", (c, a) -> c.out.print(ServerTransfer.describe(c.server(a.get(0)))));
		command("export-servers", "<file> [--mail] <server>...", BackendConsole::exportServers);
		command("import-servers", "<file>", BackendConsole::importServers);
	}

	private static void command(String name, String usage, Command call) {
		COMMANDS.put(name, call);
		USAGE.put(name, usage);
	}

	private final PrintStream out;
	private UserPreferences prefs;

	public BackendConsole(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) {
		int rc = new BackendConsole(System.out).run(args);
		Log.shutdown();
		System.exit(rc);
	}

	/**
	 * {@code [--config <folder>] <command> <args...>}; returns the exit code.
	 */
	public int run(String[] args) {
		Log.bootstrap(args, version());
		System.setProperty("java.util.prefs.PreferencesFactory", "de.velvonia.CachePreferencesFactory");
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		String configFolder = null;
		if (rest.size() > 1 && "--config".equals(rest.get(0))) {
			configFolder = rest.get(1);
			rest = rest.subList(2, rest.size());
		}
		Command command = rest.isEmpty() ? null : COMMANDS.get(rest.get(0));
		if (command == null) {
			usage();
			return 2;
		}
		try {
			prefs = UserPreferences.load(configFolder);
			Log.reconfigure(readConfigProperties(), false);
			command.run(this, rest.subList(1, rest.size()));
			return 0;
		} catch (IndexOutOfBoundsException missingArgument) {
			usage();
			return 2;
		} catch (Exception e) {
			handle(e);
			return 1;
		}
	}

	private void usage() {
		out.println("usage: BackendConsole [--config <folder>] <command> <args...>");
		USAGE.forEach((name, args) -> out.println("  " + name + " " + args));
	}

	// ---- commands ----

	private void printGroups(Group[] groups, String indent) {
		for (Group group : groups) {
			out.println(indent + group.getGroupName() + "/");
			for (Server server : group.getServers()) {
				out.println(indent + "  " + server.getLogicalName() + "  [" + kind(server) + "]");
			}
			printGroups(group.getGroups(), indent + "  ");
		}
	}

	private static String kind(Server server) {
		if (server.isQueryCloudV2()) {
			return "Query Cloud";
		}
		if (server.isJDBCConnection()) {
			return "JDBC";
		}
		return server.isIRIS() ? "IRIS" : "Caché";
	}

	private Server server(String name) {
		Server server = prefs.getServer(name);
		if (server == null) {
			throw new IllegalArgumentException("No connection named '" + name + "'");
		}
		return server;
	}

	private void exportServers(List<String> args) throws IOException {
		boolean mail = args.contains("--mail");
		List<Server> servers = new ArrayList<>();
		for (String name : args.subList(1, args.size())) {
			if (!"--mail".equals(name)) {
				servers.add(server(name));
			}
		}
		if (servers.isEmpty()) {
			throw new IndexOutOfBoundsException();
		}
		String text = mail ? ServerTransfer.encodeForMail(servers) : ServerTransfer.encodeForProfileFile(servers);
		Files.writeString(new File(args.get(0)).toPath(), text, StandardCharsets.UTF_8);
		out.println(servers.size() + " server(s) written to " + args.get(0));
	}

	private void importServers(List<String> args) throws Exception {
		ServerTransfer.Result result = ServerTransfer.decodeProfileFile(
				Files.readString(new File(args.get(0)).toPath(), StandardCharsets.UTF_8));
		if (prefs.getGroups().length == 0) {
			prefs.setGroups(UserPreferences.createDefault().getGroups());
		}
		Group target = prefs.getGroups()[0];
		List<Server> servers = new ArrayList<>(Arrays.asList(target.getServers()));
		for (ServerTransfer.Imported imported : result.imported()) {
			servers.add(imported.server());
			out.println("imported: " + imported.server().getLogicalName() + " -> " + target.getGroupName());
		}
		target.setServers(servers.toArray(new Server[0]));
		prefs.save();
		for (String warning : result.warnings()) {
			out.println("warning: " + warning);
		}
	}

	// ---- start ----

	/** {@code config.properties} of the install root: the folder above the one holding the back end's jar. */
	private static Properties readConfigProperties() throws Exception {
		File jar = new File(BackendConsole.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File file = new File(jar.getParentFile().getParentFile(), "config.properties");
		Properties properties = new Properties();
		if (!file.isFile()) {
			LOG.warn("{} not found - running without it.", file.getAbsolutePath());
			return properties;
		}
		try (InputStream in = Files.newInputStream(file.toPath())) {
			properties.load(in);
		}
		return properties;
	}

	private static String version() {
		String version = BackendConsole.class.getPackage().getImplementationVersion();
		return version == null ? "dev" : version;
	}

	// ---- UiCallback ----

	@Override
	public void handle(Exception e) {
		LOG.error("{}", e.getMessage(), e);
		out.println("error: " + e.getMessage());
	}

	@Override
	public void setStatusMsg(String message) {
		out.println(message);
	}

	@Override
	public Component getParentComp() {
		return null;
	}
}
