/*
 * Runs the built TestIndication tool as its own process against CimServer stub processes and
 * checks its exit status for each outcome. Each test starts its stubs through stub(), which blocks
 * until the stub is serving, then calls testIndication(); stop() destroys every stub after each
 * test. All processes run in the same temporary folder, so they resolve the same relative key
 * store path.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the built tool as its user does, against the stand-in WBEM server in stubs/, in a temporary directory
public class TestIndicationTest {
	private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private final List<Process> started = new ArrayList<Process>();

	@After
	public void stop() {
		for (Process process : started) {
			process.destroy();
		}
	}

	// Starts stubs/CimServer.java with these arguments and waits until it serves
	private void stub(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(JAVA, new File("stubs/CimServer.java").getAbsolutePath()));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(dir.getRoot()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		started.add(process);
		// Blocks until the stub prints its first line, which it does only after its server has
		// started; a stub that exits early gives null here and the test goes on.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
	}

	// A CIM server on a free port, with a writer, a reader, pages of two paths and these destinations
	private int server(String... destinations) throws Exception {
		int port = freePort();
		// A page size of 2 makes three destinations span two pages, a and b first, then c. admin
		// may write; reader may only read.
		List<String> args = new ArrayList<String>(Arrays.asList(String.valueOf(port), "2", "admin:secret:write", "reader:secret:read"));
		args.addAll(Arrays.asList(destinations));
		stub(args.toArray(new String[0]));
		return port;
	}

	private String listener() throws Exception {
		int port = freePort();
		stub("listener", String.valueOf(port));
		return "http://127.0.0.1:" + port + "/";
	}

	private int testIndication(String user, String password, int port) throws Exception {
		return new ProcessBuilder(JAVA, "-cp", new File("target/classes").getAbsolutePath(), "TestIndication", user, password, String.valueOf(port))
				.directory(dir.getRoot()).inheritIO().start().waitFor();
	}

	/**
	 * The OS picks an unused port and the socket is closed at once, so a stub can bind the port,
	 * or, left unbound, it refuses connections.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void allListenersOnAllPagesAnswer() throws Exception {
		String url = listener();
		assertEquals(0, testIndication("admin", "secret", server("a=" + url + "a", "b=" + url + "b", "c=" + url + "c")));
	}

	@Test
	public void listenerDownOnALaterPage() throws Exception {
		String url = listener();
		// Destination c is on the second page and points at a port nothing listens on, so its
		// TestListener call returns 1 and the tool must exit with 4.
		assertEquals(4, testIndication("admin", "secret", server("a=" + url + "a", "b=" + url + "b", "c=http://127.0.0.1:" + freePort() + "/c")));
	}

	@Test
	public void noDestinations() throws Exception {
		assertEquals(3, testIndication("admin", "secret", server()));
	}

	@Test
	public void wrongPasswordAndReadOnlyUserAreRefused() throws Exception {
		int port = server("a=" + listener() + "a");
		assertEquals(2, testIndication("admin", "wrong", port));
		assertEquals(2, testIndication("reader", "secret", port));
	}

	@Test
	public void nothingListens() throws Exception {
		assertEquals(1, testIndication("admin", "secret", freePort()));
	}

	@Test
	public void serverThatNeverAnswersTimesOut() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// The thread accepts the connection but never reads or writes, so the TLS handshake
			// stalls and the tool must give up with status 5.
			new Thread(() -> {
				try (Socket accepted = silent.accept()) {
					Thread.sleep(Long.MAX_VALUE);
				} catch (Exception e) {
				}
			}).start();
			assertEquals(5, testIndication("admin", "secret", silent.getLocalPort()));
		}
	}
}
