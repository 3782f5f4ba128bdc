/* Runs the stand-in server on this project's plugin.yml, config.yml and classes, as a server loads the jar. */
package spigot.tau.togglePvp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Server;

class ServerSession implements AutoCloseable {
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final Path config;
	private final Server server;
	private int seen;

	/** Starts the server; settings ("Key: value") first replace those lines of the default config.yml. */
	ServerSession(Path folder, String... settings) throws Exception {
		config = folder.resolve("plugins/TogglePvp/config.yml");
		if (settings.length > 0) configure(settings);
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		server = new Server(folder.toFile());
		server.load(getClass().getClassLoader());
	}

	/** Writes the data folder's config.yml as an admin would: the default one with these lines replaced. */
	void configure(String... settings) throws IOException {
		String text = new String(getClass().getClassLoader().getResourceAsStream("config.yml").readAllBytes(), StandardCharsets.UTF_8);
		for (String line : settings)
			text = text.replaceFirst("(?m)^" + Pattern.quote(line.substring(0, line.indexOf(':') + 1)) + ".*$", Matcher.quoteReplacement(line));
		Files.createDirectories(config.getParent());
		Files.writeString(config, text);
	}

	/** Types the lines and returns what the server printed since the last call. */
	String type(String... lines) {
		for (String line : lines) server.line(line);
		String out = printed.toString(StandardCharsets.UTF_8);
		String since = out.substring(seen);
		seen = out.length();
		return since;
	}

	public void close() {
		server.stop();
		System.setOut(console);
	}

	/** Asserts that each text appears in the output, each after the one before. */
	static void inOrder(String out, String... texts) {
		int at = 0;
		for (String text : texts) {
			at = out.indexOf(text, at);
			assertTrue(at >= 0, "'" + text + "' missing, or out of order, in:\n" + out);
			at += text.length();
		}
	}
}
