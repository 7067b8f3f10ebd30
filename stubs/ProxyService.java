/*
 * Stand-in for ProxyService.jar, the proxy server that the status window starts, watches and stops;
 * the real one is an outside program. It does only what the window relies on: it listens on the
 * StatusPort of ../default/device.pxy and on 5225, keeps each connection open until its peer closes
 * it, and exits, so closing every connection, when a request line contains servershutdown=true.
 * No pages, no proxying.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class ProxyService {
	public static void main(String[] args) throws IOException {
		Properties preferences = new Properties();
		try (FileReader in = new FileReader("../default/device.pxy")) {
			preferences.load(in);
		}
		// 5225 first, so it is open once the window sees StatusPort accept
		ServerSocket statusWatch = listen(5225);
		ServerSocket statusPort = listen(Integer.parseInt(preferences.getProperty("StatusPort").trim()));
		new Thread(() -> accept(statusWatch)).start();
		accept(statusPort);
	}

	static ServerSocket listen(int port) throws IOException {
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	static void accept(ServerSocket server) {
		try {
			while (true) {
				Socket connection = server.accept();
				new Thread(() -> serve(connection)).start();
			}
		}
		catch (IOException ioException) {
			System.exit(1);
		}
	}

	static void serve(Socket connection) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.contains("servershutdown=true"))
					System.exit(0);
			}
		}
		catch (IOException ioException) {
			// the peer went away: nothing to keep
		}
	}
}
