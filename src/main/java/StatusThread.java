/*
 * Reads and discards data from the server's status socket on its own thread. End of stream means
 * the server went away, so it stops the server through the frame and shows the stopped state.
 * endThread only sets a flag checked between reads, so a blocked read ends only on data or a
 * closed socket.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

class StatusThread extends Thread
{
    private Socket connection = null;
    private ServerInfo pStatusInfo = null;
    private volatile boolean bDone = false;

    StatusThread(Socket c)
    {
        connection = c;
        setPriority(Thread.MAX_PRIORITY-2);
    }

    public void run()
    {
        int iValue = 0;
        StopLight frame = null;
		boolean bSuccessful = false;

		try
		{
            connection.setSoTimeout(0);
            BufferedInputStream isProxy = new BufferedInputStream( connection.getInputStream() );
            while(true)
			{
                if (bDone )
					return;
                byte bData[] = new byte[1024];
                iValue = isProxy.read(bData);
                // the server closed the status connection
                if (iValue == -1) {
					frame = ServerStatus.getProxyServerFrame();
					bSuccessful = frame.StopServer();
					if (bSuccessful)
					{
						frame.serverState = StopLight.SERVER_STOPPED;
						frame.repaint();						
					}
					return;
				}
            }
        }
        catch(IOException ioException)
		{
            // Closing the socket, as StopServer does, makes the blocked read throw. Unless the
            // message begins with "JVM_recv" or a click is being handled, the state is set to
            // running and update runs its stop path.
            if ( ioException.getMessage().indexOf("JVM_recv") != 0 ) {
				frame = ServerStatus.getProxyServerFrame();
				if( !frame.getUISelected() ) {
					frame.serverState = StopLight.SERVER_RUNNING;				
					frame.update();		
					frame.serverStatusConnection = null;
				}
			}
        }
    }

	public void endThread() 
	{
		bDone = true;
	}
}
