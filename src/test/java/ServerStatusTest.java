/*
 * Drives the status window end to end: each test opens it through ServerStatus.main, clicks its
 * button on the event thread, then checks the light state, the button label and whether the status
 * port accepts. After every test any running server is told to exit and the window's status thread
 * is awaited, so the next test starts with the port free.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the window as the program starts it, from bin/ with stubs/ first on PATH, so that a click
 * starts the ProxyService stand-in through the javaw stand-in.
 */
public class ServerStatusTest {
	static final int STATUS_PORT = 8085; // default/device.pxy
	StopLight frame;

	StopLight open() {
		ServerStatus.main(new String[0]);
		return frame = ServerStatus.getProxyServerFrame();
	}

	void click() throws Exception {
		// Runs the first listener with a null event on the event dispatch thread and waits for it,
		// so the state is settled when click returns.
		EventQueue.invokeAndWait(() -> frame.stopStart.getActionListeners()[0].actionPerformed(null));
	}

	static boolean accepts() {
		try (Socket probe = new Socket("127.0.0.1", STATUS_PORT)) {
			return true;
		}
		catch (IOException ioException) {
			return false;
		}
	}

	static void sendShutdown() throws IOException {
		try (Socket connection = new Socket("127.0.0.1", STATUS_PORT)) {
			// Any line containing servershutdown=true makes the server exit.
			connection.getOutputStream().write("GET /homepage?servershutdown=true HTTP/1.1\r\n\r\n".getBytes());
		}
	}

	static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and returns false only once the deadline has passed with the condition
		// still false; 5000 ms allows about 100 polls.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
		return true;
	}

	@After
	public void closeWindowAndServer() throws Exception {
		if (accepts())
			sendShutdown();
		assertTrue("server still running", within(5000, () -> !accepts()));
		if (frame != null) {
			if (frame.tStatus != null)
				frame.tStatus.join(5000);
			frame.dispose();
		}
	}

	@Test
	public void opensRedWhenNothingListens() {
		assertEquals(StopLight.SERVER_STOPPED, open().serverState);
	}

	@Test
	public void opensGreenWhenTheStatusPortAccepts() throws Exception {
		// A plain listener on the port is enough for the window to see a running server without
		// starting one.
		try (ServerSocket listener = new ServerSocket(STATUS_PORT)) {
			assertEquals(StopLight.SERVER_RUNNING, open().serverState);
		}
	}

	@Test
	public void startServerClickStartsTheServer() throws Exception {
		open();
		click();
		assertEquals(StopLight.SERVER_RUNNING, frame.serverState);
		assertEquals("Stop Server", frame.stopStart.getLabel());
		assertTrue(accepts());
		assertEquals("the status watcher is on 5225", 5225, frame.serverStatusConnection.getPort());
	}

	@Test
	public void stopServerClickStopsTheServer() throws Exception {
		open();
		click();
		click();
		assertEquals(StopLight.SERVER_STOPPED, frame.serverState);
		assertEquals("Start Server", frame.stopStart.getLabel());
		assertTrue(within(5000, () -> !accepts()));
	}

	@Test
	public void lightTurnsRedWhenTheServerGoesAwayByItself() throws Exception {
		open();
		click();
		sendShutdown();
		assertTrue(within(5000, () -> frame.serverState == StopLight.SERVER_STOPPED));
	}
}
