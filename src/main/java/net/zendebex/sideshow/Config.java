/*
 * Holds the base URLs of the stream servers as static constants; the constructor does nothing.
 */
package net.zendebex.sideshow;

public class Config {
	
	// Stream servers
	public static final String SERVER_URL = "http://stream1.streams.example/a1.01/";
	public static final String BACKUP2_URL = "http://stream3.streams.example/a1.01/";
	public static final String BACKUP3_URL = "http://stream4.streams.example/a1.01/";
	
    public Config() {
        
    }

}
