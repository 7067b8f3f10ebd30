/*
 * Tries a TCP connection to a local port; Connection returns the open socket, or null when
 * connecting failed.
 */
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

class FindServer {
	private Socket sConnection = null;

	FindServer(int serverPort) {
		try {			
			sConnection = new Socket("127.0.0.1", serverPort);
			sConnection.setSoTimeout(0);
		}
		catch (UnknownHostException e) {
		}
		catch (IOException ioException) {
			sConnection = null;			
		}
	}
	Socket Connection() {
		return sConnection;
	}
}
