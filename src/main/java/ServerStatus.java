/**
 * Starts the program: creates the one StopLight window, keeps it for the other classes and shows it.
 */
public class ServerStatus {
	/**
	 * Stays null until main runs, so getProxyServerFrame returns null before that.
	 */
	private static StopLight proxyServerFrame = null;

	public static void main(String[] args) {
		proxyServerFrame = new StopLight();
		proxyServerFrame.setVisible(true);
	}

	static StopLight getProxyServerFrame() {
		return proxyServerFrame;
	}
}
