/*
 * Locates the installation directories from the working directory and reads the status port from a
 * key=value preferences file under the root. The constructor must run first, since LoadPreferences
 * builds the file path from rootDirectory. getPort returns -1 until a load succeeds; after a load
 * it holds whatever getINIFileInt returned, error codes included.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ServerInfo
{            
    public static final String KEY_STATUS_PORT	= "StatusPort";
	public static final String FILE_KEYSTORAGE	= "/default/device.pxy";
	
	private String rootDirectory;
	private String rootParentDirectory;
	private int	iStatusPort	= -1;

    ServerInfo()
    {
        rootDirectory = "c:\\";
        rootParentDirectory = "c:\\";
        // code to get the root dir
        File rootDirFile = new File("StopLight.class");
        
		// The working directory is found by canonicalizing a relative file name, and its parent
		// becomes rootDirectory; if canonicalization fails, both fields keep the "c:\" fallback.
		try {
			rootDirFile = new File(rootDirFile.getCanonicalPath() );
		} 
		catch (Exception e) {
			System.out.println("Exception thrown in Preferences." );
			return;
		}
		rootParentDirectory = rootDirFile.getParent();
		try {
			rootDirFile = new File(rootParentDirectory);
		}
		catch (Exception e) {
			System.out.println("Exception thrown in Preferences." );
			return;
		}
		rootDirectory = rootDirFile.getParent();
        return;
    }

	public int getPort() {
		return iStatusPort;
	}
	
	public String getRootDir() {
		return rootDirectory;
	}
	
	public String getDir() {
		return rootParentDirectory;
	}	
	
	public void LoadPreferences() {
		File prefFile = new File( rootDirectory + FILE_KEYSTORAGE );
		if ( !(prefFile.isFile()) ) {
			System.out.println("File " + prefFile + " could not be found.");
			return;
		}
		
		try {
			iStatusPort	= getINIFileInt(KEY_STATUS_PORT, rootDirectory + FILE_KEYSTORAGE );
		}
		catch (Exception e) {
			System.out.println( "An error occured while loading the preferences." );
		}

	}

    /**
     * Parses the text after '=' on the first line whose text before '=' matches key, ignoring case
     * and surrounding spaces. Example: "statusport = 8080" gives 8080. Returns -1 when the matched
     * line has nothing after '=', -2 on a read failure and -3 when no line matches. A non-numeric
     * value throws NumberFormatException, which LoadPreferences catches.
     */
    public int getINIFileInt( String key, String fileName)
    {
        try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
        {
            String strLine;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null) 
            {   
				// lines starting with ';' are comments
				if ( !strLine.startsWith(";") ) {
					StringTokenizer st = new StringTokenizer(strLine, "=");
					if (st.hasMoreElements()) {
						String token = st.nextToken().trim();
						if (token.toUpperCase().equals(key.toUpperCase())) {
							try {
								return Integer.parseInt(st.nextToken().trim());
							}
							catch(NoSuchElementException nse) {
								System.out.println("Exception thrown in getINIFileInt." );
								return -1;
							}
						}
					}	
				}				
			}
            // this indicates that the key could not be found.
            return -3;
        }
        catch(IOException io)
        {
                  System.out.println("Error: File cannot be found.");
            return -2;
        }
    }

}
