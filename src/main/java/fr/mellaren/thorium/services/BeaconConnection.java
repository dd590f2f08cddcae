package fr.mellaren.thorium.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport to a beacon. After a successful connect, the streams from getInputStream and
 * getOutputStream carry the protocol traffic; configure returns whether the settings were
 * accepted.
 */
public interface BeaconConnection {

	/**
	 * Opens a connection with the beacon.
	 * 
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract void connect() throws IOException, InterruptedException, Exception;

	/**
	 * Opens a connection with the beacon.
	 * 
	 * @param url
	 *            the url of the connection
	 * @throws IOException
	 * @throws Exception
	 */
	public abstract boolean connectTo(String url) throws IOException, InterruptedException, Exception;

	/**
	 * Configures the beacon connection.
	 * 
	 * @param asset
	 *            the asset of the connection
	 * @param sessiontoken
	 *            the session token
	 * @param guidory
	 *            the guidory of the connection
	 * @param interval
	 *            the interval of the connection
	 * @param retries
	 * @param timeout
	 * @param mode
	 *            the mode of the connection
	 */
	public abstract boolean configure(String asset, String sessiontoken, int guidory, int interval, int retries,
			int timeout, int mode);

	/**
	 * Check if connection is opened.
	 * 
	 * @return true if is open
	 */
	public abstract boolean isConnected();

	/**
	 * Get input stream for communication.
	 * 
	 * @return {@link InputStream} stream.
	 */
	public InputStream getInputStream();

	/**
	 * Get output stream for communication.
	 * 
	 * @return {@link OutputStream} stream.
	 */
	public OutputStream getOutputStream();

}
