/*
 * Checks the files Download writes and the text it prints. serve() starts python3's http.server
 * once for all tests, run calls Download.main with the page URL, a destination folder and name
 * parts, and stop() ends the server. One test instead serves the page from an in-process
 * HttpServer that breaks off the data file's response.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs Download against the stand-in site in stubs/site, served on 127.0.0.1 as the README says. */
class DownloadTest {

	static final Path SITE = Path.of("..", "stubs", "site");
	static Process server;
	static int port;

	@BeforeAll
	static void serve() throws Exception {
		// Binding port 0 gets a free port from the system; the socket is closed again so python3
		// can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// SITE is resolved from the working directory, and the server's output goes to
		// target/http.log.
		server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
				"--directory", SITE.toString()).redirectErrorStream(true).redirectOutput(new File("target/http.log")).start();
		// Polls up to 100 times at 100 ms, so the server gets about ten seconds to accept a
		// connection.
		for (int i = 0; i < 100; i++) {
			try (Socket c = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("stand-in site did not start");
	}

	@AfterAll
	static void stop() {
		server.destroy();
	}

	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(buf, true, "UTF-8"));
			Download.main(args);
		} finally {
			System.setOut(out);
		}
		return buf.toString("UTF-8");
	}

	@Test
	void downloadsMatchingFilesOnceAndSkipsThemAfter(@TempDir Path dest) throws Exception {
		String url = "http://127.0.0.1:" + port + "/grib.html";
		// The three expected files each carry one of the two name parts given, and each must match
		// the file in the site's data folder byte for byte.
		run(url, dest + "/", "M7_57.grb", "M9_00.grb");
		String[] names = dest.toFile().list();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"MSG_20261218_0000_M7_57.grb", "MSG_20261218_0000_M9_00.grb",
				"MSG_20261218_0600_M7_57.grb"}, names);
		for (String name : names)
			assertEquals(Files.readString(SITE.resolve("data").resolve(name)), Files.readString(dest.resolve(name)));

		// The file is already in the folder from the first run, so Download reports it as skipped.
		String again = run(url, dest + "/", "M9_00.grb");
		assertTrue(again.contains("Skipping file 'MSG_20261218_0000_M9_00.grb' as it already exists"), again);
	}

	@Test
	void aDownloadCutShortLeavesNoFileToSkipLater(@TempDir Path dest) throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			byte[] body = Files.readAllBytes(SITE.resolve(path.substring(1)));
			boolean cut = path.endsWith(".grb");
			// A length of 0 makes HttpServer send a chunked body, so throwing after the flush
			// leaves the client without the closing chunk.
			x.sendResponseHeaders(200, cut ? 0 : body.length);
			x.getResponseBody().write(body);
			x.getResponseBody().flush();
			// The data file's connection drops before its last chunk.
			if (cut)
				throw new IOException("connection lost");
			x.close();
		});
		site.start();
		try {
			run("http://127.0.0.1:" + site.getAddress().getPort() + "/grib.html", dest + "/", "M9_00.grb");
		} finally {
			site.stop(0);
		}
		// The broken transfer must leave no file, or a later run would skip it as already
		// downloaded.
		assertArrayEquals(new String[0], dest.toFile().list());
	}

	@Test
	void printsUsageWithFewerThanThreeArguments() throws Exception {
		// Only two arguments are given, one fewer than Download needs.
		assertTrue(run("http://127.0.0.1/", "/tmp/").startsWith("Usage: java download"));
	}
}
