import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Submits scores to the score server in its own thread.
 */
public final class ScoreSubmitter implements Runnable {
	
	/** ID, which tells what game is in question. */
	private static int gameId;
	
	/** Game session id, only sent when not negative. */
	private static int sgdId;
	
	/** Current character number */
	private static int characterId;
	
	/** Unused. */
	private static int reserved;
	
	/** Password sent with each request. */
	private static String password;
	
	/** Data dump from the game, sent with the request when set. */
	private static String dump;
	
	/** The score server address.  Cannot be changed. */
	private static String serverUrl;
	
	/** Version sent with each request. */
	private static String version;
	
	/** Message sent by the server as response to the request. */
	public static String message;
	
	/**
	 * Last time instant when something happended to web connection socket (message 
	 * received, sent, opened or closed).
	 */
	private static long lastActivityTime;
	
	/** Session time passed to submit(). */
	private static int timeout;
	
	/** HTTP connections. */
	private static HttpConnection c;

	/** Data input stream for the connection resposne handling. */
	private static DataInputStream is;

	/** Data output stream for submitting the request. */
	private static DataOutputStream os;
	
	/** The response, the server sents as a result of the request. */
	private static String response;	
	
	/** Thread that sends the requests. */	
	private static Thread thread;
	
	/** Flag that helps to exit the thread. */	
	private static boolean running;	

	/** Indicates if the class is now communicating with the server. */
	private static boolean busy;

	/** The request data to be submitted to the server. */
	private static String requestBody;

	/** Result code parsed from the server response, or an error code. */
	public static int resultCode;
	
	static {
		// -99 marks an id as not set. submit refuses while gameId or characterId is still -99.
		c = null;
		is = null;
		os = null;
		message = "";
		gameId = -99;
		sgdId = -99;
		characterId = -99;
		reserved = 0;
		lastActivityTime = 0;
		password = "";
		dump = "";
		version = "22";
		serverUrl = "http://scores.example/api.php";
	}
	
	/**
	 * Constructor. Clears the thread reference.
	 */
	public ScoreSubmitter() {
		thread = null;
		running = false;
	}

	/**
	 * Resets the server connection.  Closes all streams and sockets that have 
	 * been used if they are open.
	 */
	public static void resetConnection() {
		// Dropping back to STATE_IDLE also abandons any request not yet picked up by run.
		state = STATE_IDLE; 
		timeout = 0;
		try {
			if (null != c) {
				c.close(); 
			}
			c = null;
		} catch (IOException ex) { }
		try {	
			if (null != is) {
				is.close(); 
			} 
			is = null;
		} catch (IOException ex) { }
		try {	
			if (null != os) {
				os.close(); 
			} 
			os = null;
		} catch (IOException ex) { }
		
		busy = false;
	}
	
	/**
	 * Sets the Game ID to the fixed ID of this game.
	 * @param newGameId Ignored.
	 */
	public static void setGameId(final int newGameId) {
		gameId = 76;
	}
	
	/**
	 * Sets the Character ID to the fixed character ID.
	 * @param newCharacterId Ignored.
	 */
	public static void setCharacterId(final int newCharacterId) {
		characterId = 15;
	}
	
	/**
	 * Sets the password sent with each request.
	 * @param newString  New password.
	 */
	public static void setPassword(final String newString) {
		password = newString;
	}
	
	/**
	 * Sets the data dump sent with each request.
	 * @param newString  New dump.
	 */
	public static void setDump(final String newString) {
		dump = newString;
	}

	 /**
     * Submit the score asynchronously to server.
     * @param rxRequest the request parameters.
     * @param commandRequest the value sent as the request command.
     * @param sessionTime the session time.
     * @return success flag.
     */	
	public final boolean submit(final String rxRequest, final String commandRequest, final int sessionTime) {		
		
		// Only one request can be pending. A new one is rejected while the state is still
		// STATE_SND.
		if (state == STATE_SND) {		
			return false;
		}
		
		// The checks run in this order, so resultCode reports the first missing value: 101, then
		// 102, then 100.
		if (characterId == -99) {
			resultCode = ERROR_NO_CHARACTER_ID;
			return false;
		}
		
		if (password.length() == 0) {
			resultCode = ERROR_NO_PASSWORD;
			return false;
		}
		
		if (gameId == -99) {
			resultCode = ERROR_NO_GAME_ID;
			return false;
		}
		
		// Field order: caller parameters, then gid, cid, cpw, sgd only when sgdId >= 0, rxv, dump
		// only when non-empty, and req last.
		requestBody = rxRequest;		
		requestBody += "&gid=" + gameId;
		requestBody += "&cid=" + characterId;
		requestBody += "&cpw=" + password;
		if (sgdId >= 0) {
			requestBody += "&sgd=" + sgdId;
		}
		requestBody += "&rxv=" + version;
		if (dump.length() != 0) {
			requestBody += "&dump=" + dump;
		}
		requestBody += "&req=" + commandRequest;
		
		
		// One worker thread serves all submits. run clears thread when it exits, so the next
		// submit starts a new one.
		if(thread == null) {
			thread = new Thread(this);
			state = STATE_IDLE;
			thread.start();
		}		
		
		resultCode = 0;
		// The worker checks state every 100 ms, so the request is sent on its next pass.
		state = STATE_SND;
		disconnect = false;
		lastActivityTime = System.currentTimeMillis();
		timeout = sessionTime;
		
		return true; 	
	}

	/**
	 * Stops the thread.
	 */
	public final static void stop() {
		// Only the flag is cleared. The thread ends after its current pass and sleep, which takes
		// up to about 100 ms more.
		running = false;
	}
	
	/**
	 * Sends pending requests until stopped.
	 */
	public final void run() {
		running = true;
		while (running) {
			// Only STATE_SND causes work. Every other state just sleeps.
			switch(state) {
				case STATE_SND:
					final StringBuffer buffer = new StringBuffer();
					response = "";
					busy = true;					
					resultCode = 0;					
					while (busy) {
						try {
							c = (HttpConnection)Connector.open(serverUrl);
							c.setRequestMethod(HttpConnection.POST);
							c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");	
							os = c.openDataOutputStream();
							// getBytes uses the default encoding.
							os.write(requestBody.getBytes());
							os.close();
							lastActivityTime = System.currentTimeMillis();
							is = new DataInputStream(c.openInputStream());
				        	int read;
				        	while((read = is.read()) != -1) {
				        		buffer.append((char)read);
				        		lastActivityTime = System.currentTimeMillis();
				        	}
				        	response = buffer.toString();
				        	try {
				        		// On an empty response the state stays STATE_SND, so the same
				        		// request is sent again on the next pass.
				        		if(response.length() == 0) {
						        	resultCode = ERROR_CODE_NO_CONNECTION;
						        } else {
						        	state = STATE_GOT_ANSWER;
									// The code is the first 3 characters, or all 4 when the
									// response is exactly 4 long. The message is everything from
									// index 4. Example: "200 OK" gives code 200 and message "OK".
									// "1000" gives 1000 and an empty message.
									if(response.length() > 3) {
										message = response.substring(4, response.length());
									}
									if(response.length() == 4) {
										resultCode = Integer.parseInt(response.substring(0, 4).trim());
									} else {
										resultCode = Integer.parseInt(response.substring(0, 3).trim());
									}	
						        }
				        	}catch(Exception ex) {
				        		// A code that cannot be parsed gives -1, while the state is
				        		// already STATE_GOT_ANSWER.
				        		resultCode = -1;
				        	}
						} catch (Exception ex) {
							resultCode = ERROR_CODE_NO_CONNECTION;
							state = STATE_IDLE;
							busy = false;
						} finally {
							lastActivityTime = System.currentTimeMillis();
							try {
								if (null != c) {
									c.close(); 
								}
								c = null;
							} catch (IOException ex) { }
							try {	
								if (null != is) {
									is.close(); 
								} 
								is = null;
							} catch (IOException ex) { }
							try {	
								if (null != os) {
									os.close(); 
								} 
								os = null;
							} catch (IOException ex) { }
							// busy is always cleared here, so the inner loop makes one attempt per
							// pass of run.
							busy = false;
				
						}
						
						// No activity for too long.
						final long disconnectTime = System.currentTimeMillis();
						// More than 9000 ms since the last recorded activity moves to
						// STATE_TIMEOUT.
						if (disconnectTime - lastActivityTime > TIME_9SEC) {
							state = STATE_TIMEOUT;
							busy = false;
						}
					}								    				
					break;		
			}
						
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) { }
		}
		thread = null;
	}

	public static final int STATE_SND = 2;
	/**
	 * This is a resultCode value. It equals STATE_SND only by number, and the two are never
	 * compared.
	 */
	public static final int ERROR_CODE_NO_CONNECTION = 2;	
	public static int state;
	public static final int STATE_GOT_ANSWER = 1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_TIMEOUT = 3;
	private static final long TIME_9SEC = 9000;
	private static boolean disconnect;	
	public static final int ERROR_NO_GAME_ID = 100;
	public static final int ERROR_NO_CHARACTER_ID = 101;
	public static final int ERROR_NO_PASSWORD = 102;
}
