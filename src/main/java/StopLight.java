/*
 * Shows a stop-light window for a local server and starts or stops it. jbInit reads the port
 * through ServerInfo and probes it with FindServer. On success it opens a second socket to port
 * 5225, which StatusThread watches. A button click reaches update, which stops the server with an
 * HTTP shutdown request or starts it by launching a jar and polling the port, then redraws. paint
 * chooses the light and message from serverState. serverState, both sockets, tStatus and
 * bUISelected are shared between the AWT thread and StatusThread, and drawing goes to lightPane of
 * the frame from ServerStatus.getProxyServerFrame().
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class StopLight extends JFrame
{
    /**
     * Loaded when the class initializes; every label and message comes from this bundle.
     */
    static ResourceBundle res = ResourceBundle.getBundle("ServerStatusRes");
	final static int BORDER = 5;    
	final static int SERVER_RUNNING	= 0;
	final static int SERVER_STOPPED	= 1;

    /**
     * Holds only SERVER_RUNNING or SERVER_STOPPED; update toggles on it.
     */
    int serverState = SERVER_STOPPED;
    /**
     * Probe and control connection to serverPort, left open by QueryServerState and StartServer
     * and closed again by update or jbInit.
     */
    Socket serverConnection = null;
	/**
	 * Connection to port 5225 read by tStatus; opened only while null, and closing it is what
	 * unblocks that thread.
	 */
	Socket serverStatusConnection = null;
    int serverPort = -1;
    StopLight fStatusWindow = null;
    StatusThread tStatus = null;
    /**
     * Set by the button before update runs and cleared at its end; StatusThread skips its own
     * update while it is true.
     */
    boolean bUISelected	= false;
    JPanel buttonPane;
    JPanel lightPane;
    BorderLayout borderLayout1 = new BorderLayout();
    String msg = new String();
    Font messageFont = new Font("SansSerif", Font.PLAIN, 20);    
    int leading, ascent, descent, height, width, imageWidth;
    /**
     * The light image sits at (10,10). With greeny 70, the running text baseline is y=120, the
     * stopped text y=40 and the updating text y=80, each starting paddingx after the image.
     */
    int redx = 10;
    int redy = 10;
    int greenx = redx;
    int greeny = redy + 60;
    int paddingx = redx;

    Button stopStart = new Button(res.getString("Server_State"));
    Image greenLight = null;
    Image redLight = null;
    Image yellowLight = null;
    ImageIcon greenLightIcon = null;
    ImageIcon redLightIcon = null;
    ImageIcon yellowLightIcon = null;
    ServerInfo pInfo = null;    
    boolean imageComplete = false;
    String btnLabel = null;

    public StopLight()
    {
        // Window events must be enabled for processWindowEvent to receive them; errors in jbInit
        // are only printed.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try 
        {
            jbInit();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception 
    {
        // Preferences load first because serverPort comes from them.
        pInfo = new ServerInfo();
        pInfo.LoadPreferences();        

        setSize(new Dimension(350, 200));
        setTitle( res.getString("Server_Status") );
        setBackground( new Color(255, 255, 255) );
        lightPane	= new JPanel();
        buttonPane	= new JPanel();

        getContentPane().add(lightPane, BorderLayout.CENTER);
        getContentPane().add(buttonPane, BorderLayout.SOUTH);
        buttonPane.add(stopStart, BorderLayout.CENTER);
        stopStart.addActionListener(new HandleButton());

        greenLightIcon = new ImageIcon( pInfo.getRootDir() + "/web/images/green_light.gif");
        // Image paths are built from the root, the parent of the working directory.
        redLightIcon = new ImageIcon( pInfo.getRootDir() + "/web/images/red_light.gif");
        yellowLightIcon = new ImageIcon( pInfo.getRootDir() + "/web/images/yellow_light.gif");
        greenLight = greenLightIcon.getImage();
        redLight = redLightIcon.getImage();
        yellowLight = yellowLightIcon.getImage();
        imageWidth = greenLightIcon.getIconWidth();
		serverPort	= GetServerPort();
		// A successful probe leaves serverConnection open, so it is closed here; the status socket
		// and its thread stay open.
		serverState = QueryServerState( serverPort );
		if( serverConnection != null )
			closeConnection();
    }

    //Overridden so we can exit when window is closed
    protected void processWindowEvent(WindowEvent e) 
    {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            System.exit(0);
        }
    }

    /**
     * Returns the longest of the four messages; on equal lengths the earlier wins, since
     * comparisons are strict. Example: lengths 21, 15, 19 and 18 give the not-running text.
     */
    public String getLongestString() {
		String biggest	= null;
		String sNotRunning	= res.getString("Server_is_not_running");
		String sUpdating	= res.getString("Updating_server");
		String sStopped	= res.getString("Server_has_stopped_");
		String sRunning	= res.getString("Server_is_running_");
		if (sNotRunning.length() > sUpdating.length())
		{
			biggest = sNotRunning;
		}
		else
		{
			biggest = sUpdating;
		}
		
		if ( biggest.length() <	sStopped.length() ) {
			biggest	= sStopped;
		}
		
		if (biggest.length() < sRunning.length() ) {
			biggest = sRunning;
		}
		return biggest;
	}
	
    //Overridden so we can do our painting stuff
    public void paint(Graphics graphState)
    {
		// Draws on lightPane's graphics instead of graphState and disposes that context at the
		// end.
		StopLight frame = ServerStatus.getProxyServerFrame();	 				
        Graphics gr = frame.lightPane.getGraphics();
        gr.setFont(messageFont);
        leading = gr.getFontMetrics().getLeading();
        ascent = gr.getFontMetrics().getAscent();
        descent = gr.getFontMetrics().getDescent();
        height = gr.getFontMetrics().getHeight();        
        // width still belongs to the old msg, so the clearRect calls below erase the text drawn
        // last.
        width = gr.getFontMetrics().stringWidth(msg);        
        
        this.setIconImage( greenLightIcon.getImage() );
        imageComplete = gr.drawImage(greenLight, redx, redy, this);        
        if ( serverState == SERVER_RUNNING) {
			int x = redx + imageWidth + paddingx;
			int y = redy + 30;
			// Erases a box padded by BORDER around the baseline: for ascent 19, leading 0 and
			// height 23, it starts at y-24 and is 34 high.
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);

			x = greenx + imageWidth + paddingx;
			y = greeny + 50;
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);

			gr.setColor(Color.black);
			msg = res.getString("Server_is_running_");
			gr.drawString(msg, x, y);
			ReSizeButton( res.getString("Stop_Server"), stopStart);			

            this.setIconImage( greenLightIcon.getImage() );            
            gr.drawImage(greenLight, redx, redy, this);                                
        } else {
			// Stopped: the not-running text takes the upper slot at y=40, and the red light
			// overdraws the green one drawn above.
			int x = greenx + imageWidth + paddingx;
			int y = greeny + 50;
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);
			
			x = redx + imageWidth + paddingx;
			y = redy + 30;
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);

			gr.setColor(Color.black);
			msg = res.getString("Server_is_not_running");
			gr.drawString(msg, x, y);			

            this.setIconImage( redLightIcon.getImage() );                        
            gr.drawImage(redLight, redx, redy, this);                                
			ReSizeButton( res.getString("Start_Server"), stopStart );
        }
        gr.dispose();
    }

    /**
     * Toggles from the displayed state, showing a yellow light and updating text while StopServer
     * or StartServer blocks the calling thread, for up to a minute when starting. serverState
     * changes only on success.
     */
    public synchronized void update()
    {
		boolean bSuccessful	= false;
		StopLight frame	= ServerStatus.getProxyServerFrame();	 				
		Graphics gr	= frame.lightPane.getGraphics();
        gr.setFont(messageFont);
        leading = gr.getFontMetrics().getLeading();
        ascent = gr.getFontMetrics().getAscent();
        descent = gr.getFontMetrics().getDescent();
        height = gr.getFontMetrics().getHeight();        
        width = gr.getFontMetrics().stringWidth(msg);
        
        if (serverState == SERVER_RUNNING) 
        {
			int x = greenx + imageWidth + paddingx;
			int y = greeny + 50;        		        
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);
			x = redx + imageWidth + paddingx;
			y = redy + 70;

			gr.setColor(Color.black);
			msg = res.getString("Updating_server");
			gr.drawString(msg, x, y);
            this.setIconImage( yellowLightIcon.getImage() );                        
			gr.drawImage(yellowLight, redx, redy, this); 
			// The stopped text is drawn only when StopServer succeeds; otherwise the repaint
			// below draws the running state again.
			bSuccessful = StopServer();
			if (bSuccessful)
				serverState = SERVER_STOPPED;
				
			// The connection is closed and dropped regardless of the result of StopServer.
			if (serverConnection != null)
				closeConnection();
			serverConnection = null;
			// Width is recomputed for the updating text so it is erased whatever the outcome.
			width = gr.getFontMetrics().stringWidth(msg);
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);
			if (bSuccessful) {
				msg = res.getString("Server_has_stopped_");
				x = redx + imageWidth + paddingx;
				y = redy + 30;						
				gr.drawString(msg, x, y);                                        
                this.setIconImage( redLightIcon.getImage() );                        
                gr.drawImage(redLight, redx, redy, this);                   
                ReSizeButton(res.getString("Start_Server"), stopStart);
			}
			// Clearing the flag lets StatusThread react to later socket closes.
			bUISelected = false;
        } 
        else 
        {
			int x = redx + imageWidth + paddingx;
			int y = redy + 30;
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);
			x = redx + imageWidth + paddingx;
			y = redy + 70;
			this.setIconImage( yellowLightIcon.getImage() );            
			gr.drawImage(yellowLight, redx, redy, this);                             
			msg = res.getString("Updating_server");
			gr.drawString(msg, x, y);

			bSuccessful = StartServer();
			// StartServer leaves its probe connection open on success; only the status socket is
			// kept.
			if (serverConnection != null)
				closeConnection();
				
			if (bSuccessful)
				serverState = SERVER_RUNNING;

			width = gr.getFontMetrics().stringWidth(msg);						  
			gr.clearRect(x-BORDER, y-(ascent+leading+BORDER), width+(2*BORDER)+1, height+(2*BORDER)+1);
			// The running text is drawn only when StartServer succeeds; otherwise the repaint
			// below draws the stopped state again.
			if (bSuccessful) {
				x = greenx + imageWidth + paddingx;
				y = greeny + 50;
				msg = res.getString("Server_is_running_");

				this.setIconImage( greenLightIcon.getImage());			
				gr.drawImage(greenLight, redx, redy, this);             
				gr.setColor(Color.black);
				gr.drawString(msg, x, y);                                        
				ReSizeButton(res.getString("Stop_Server"), stopStart);
			}
			bUISelected = false;
        }

        // Metrics are refreshed for the final msg so the next paint or update clears exactly that
        // text.
        leading = gr.getFontMetrics().getLeading();
        ascent = gr.getFontMetrics().getAscent();
        descent = gr.getFontMetrics().getDescent();
        height = gr.getFontMetrics().getHeight();        
        width = gr.getFontMetrics().stringWidth(msg);
        gr.dispose();
			        
		repaint();
    }

    public StopLight getStopLight() {
		return this;
	}

    public Socket getSocket() {
		return serverConnection;
	}

    public void setSocket(Socket newSocket) {
		serverConnection = newSocket;
	}

    public boolean getUISelected(){
		return bUISelected;
	}

    public void setUISelected( boolean bSelection ) {
		bUISelected = bSelection;
	}

	/**
	 * Requires serverConnection to be non-null; if close throws, the field keeps the socket.
	 */
	public void closeConnection() {
		try {
			serverConnection.close();
			serverConnection = null;
		}
		catch (IOException ioException) {
			System.out.println( ioException.getMessage() );		
		}
	}
    
	/**
	 * Returns SERVER_RUNNING whenever the port accepts a connection, even if the status socket
	 * cannot be opened. That socket and its thread are created only while the field is null. The
	 * probe socket stays in serverConnection for the caller.
	 */
	public int QueryServerState(int webPort) {
		FindServer sState = new FindServer(webPort);
		serverConnection = sState.Connection();
		if ( serverConnection != null) {
			if ( serverStatusConnection == null) {
				try {
					serverStatusConnection = new Socket("127.0.0.1", 5225);
					tStatus = new StatusThread( serverStatusConnection );
					tStatus.start();	
				}
				catch (IOException ioException) {
					serverStatusConnection = null;			
					System.out.println( ioException.getMessage() );
				}
			}
			return SERVER_RUNNING;
		}
		else
			return SERVER_STOPPED;
	}

    /**
     * QueryServerState is called here only to reopen the probe connection; its result is dropped,
     * so the displayed state is not changed.
     */
    public boolean StopServer()
    {
		// Sends the shutdown request, then reads any reply already buffered, pausing 50 ms between
		// reads. It does not wait for a reply: once nothing is available, it closes both sockets,
		// ends tStatus and returns true. It returns false only if reading, closing or sleeping
		// fails.
		DataOutputStream osServer	= null;
		BufferedInputStream isServer	= null;
		byte[] sData	= null;

		try	{
			if ( serverConnection == null ) {
				QueryServerState( serverPort );
			}
			if ( serverConnection != null ) {
				osServer = new DataOutputStream( serverConnection.getOutputStream() );
				isServer = new BufferedInputStream( serverConnection.getInputStream() );			
				osServer.writeBytes( "GET /homepage?servershutdown=true HTTP/1.1\r\n\r\n" );
			}
		}
		catch (IOException ioException) {
			System.out.println( "Connection to server cannot be made.\r\n");
		}
		
		try	{
			while( serverConnection != null) {
				// isServer is null if the output stream failed after the connection was made;
				// the connection is then closed as when no reply is buffered.
				if( isServer != null && isServer.available() > 0) {
					sData = new byte[ isServer.available() ];
					isServer.read( sData );
					Thread.sleep( 50 );
				}
				else {
					// Closing the status socket makes StatusThread's blocked read throw; endThread
					// stops its loop should it return instead.
					serverConnection.close();
					serverConnection = null;
					if (serverStatusConnection != null) {
						serverStatusConnection.close();
						serverStatusConnection = null;
						if ( tStatus != null ) {
							tStatus.endThread();
						}
					}
					return true;
				}
			}
			// Reached when no connection was open, so no request was sent.
			return true;
		}
		catch( IOException ioException) {
			return false;
		}
		catch( InterruptedException iException ) {
			return false;
		}		
    }    

    public int GetServerPort() {
		return pInfo.getPort() ;
	}

    /**
     * Launches the server jar as a child process, then tries to connect to serverPort every 50 ms
     * for up to 60,000 ms. The first success returns true with that socket in serverConnection,
     * starting a status socket and StatusThread if none exists. On timeout it returns false and
     * leaves the process running.
     */
    public boolean StartServer() {
		Process serverProcess = null;
		try {
			serverProcess = Runtime.getRuntime().exec( "javaw -jar ProxyService.jar", null );
			long iCurrentTime = System.currentTimeMillis();
			// wait up to a minute for the server to accept connections
			while( System.currentTimeMillis() - iCurrentTime <= 60000) {
				try {
					serverConnection = new Socket("127.0.0.1", serverPort );
					serverConnection.setSoTimeout(0);
					
					if ( serverStatusConnection == null) {
						try {
							// The status watcher connects to fixed port 5225, as in
							// QueryServerState.
							serverStatusConnection = new Socket("127.0.0.1", 5225);
							serverStatusConnection.setSoTimeout(0);
							tStatus = new StatusThread( serverStatusConnection );
							tStatus.start();	
						}
						catch (IOException ioException) {
							serverStatusConnection = null;			
							System.out.println( ioException.getMessage() );
						}
					}
					return true;					
				}
				catch (IOException ioException) {
					// A refused connect resets both fields and retries after the pause; an
					// interrupt only cuts the pause short.
					serverConnection = null;
					serverStatusConnection = null;
					try {
						Thread.sleep(50);
					}
					catch( InterruptedException iException ) {
						System.out.println( iException.getMessage() );
					}
				}	
			}						
			return false;
		}
		catch (IOException ioException) {
			System.out.println( ioException.getMessage() );
			serverConnection = null;
			serverStatusConnection = null;		
			return false;
		}	
    }       
    
	/**
	 * Widens the button to the label width plus 20 px but never narrows it, moving it left by half
	 * the growth to stay centred. Example: width 80 and a 100 px label give 120, so x moves left
	 * by 20.
	 */
	void ReSizeButton( String sLabel, Button btn )
	{
		Graphics btnGR = btn.getGraphics();
		int iWidth = btnGR.getFontMetrics().stringWidth( sLabel.trim() ) + 20;
		btnGR.dispose();
		int iCurrentWidth = btn.getWidth();
		if( iWidth > iCurrentWidth )
		{	
			Dimension dSize = btn.getSize();
			btn.setSize( iWidth, dSize.height );
			int iLocationX = btn.getX() - ( ( iWidth - iCurrentWidth ) /2 );
			int iLocationY = btn.getY();
			btn.setLocation ( iLocationX, iLocationY );
		}
		btn.setLabel( sLabel );
		btn.repaint();
	}				    
    
}
