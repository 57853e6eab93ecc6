package com.daldavel.wrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

/**
 * Wrapper functions for Http requests.
 */
public class WrapperHttp {

	/** This class's public status */
	public static final int
		STATUS_ERROR = -1,
		STATUS_INIT = 0,
		STATUS_CONNECT = 1,
		STATUS_CALLBACK = 2,
		STATUS_DISCONNECT = 3
		;

	/**
	 * Written by the request thread and read by the getters on the caller's thread.
	 */
	private volatile HttpURLConnection conn = null;
	private volatile URL targetURL;
	private volatile int iHttpStatus;

	private StringBuilder builderReceiveMessage = null;
	private enum RequestMethod {
		GET,
		HEAD,
		POST
	}
	private RequestMethod eRequestMethod = RequestMethod.GET;
	private String strPostMessage;

	private HashMap<String, String> requestPropertyMap = new HashMap<String, String>(7);
	private int iTimeout = 5000;
	private volatile int iReadStatus;

	public static native void nativeConnectCB(int _fd, int _connectResult);

	/**
	 * Prepare a connection to URL ( Full address )
	 * 
	 * @return Is the URL valid ?
	 */
	public boolean netHttpOpenEx(final String _strURL) {
		setURL(_strURL);

		if (targetURL == null) {
			iHttpStatus = WrapperHttp.STATUS_ERROR;
			return false;
		}

		iHttpStatus = WrapperHttp.STATUS_INIT;
		return true;
	}

	/**
	 * Send / Receive request / reply. ( Async )
	 * 
	 * @return if 0, success to request
	 */
	public int netHttpConnectEx(final int _fd) {
		// A second connect while a request is in flight returns -7 and starts no thread. Every
		// other state, including CALLBACK and ERROR, allows a new request on the same URL.
		if (iHttpStatus == WrapperHttp.STATUS_CONNECT) {
			return -7;
		}
		iHttpStatus = WrapperHttp.STATUS_CONNECT;

		// The request runs on its own thread, so 0 only means it was started. The result reaches
		// the native side only through nativeConnectCB with the caller's fd.
		new Thread()
		{
			public void run() {
				try {
					if (targetURL == null) throw new IOException("URL is not set");
					conn = (HttpURLConnection)targetURL.openConnection();
					conn.setRequestMethod( eRequestMethod.name() );
					// Every property stored before connecting is applied; the order follows the
					// HashMap and is not defined.
					for ( String key : requestPropertyMap.keySet() ) {
						String value = requestPropertyMap.get( key );
						conn.setRequestProperty( key, value );
					}
					conn.setUseCaches(false);
					conn.setConnectTimeout( iTimeout );
					conn.setReadTimeout( iTimeout );

					// Only POST sends a body; GET and HEAD only read.
					switch ( eRequestMethod ) {
					case GET:
					case HEAD:
						conn.setDoInput(true);
						break;

					case POST:
						conn.setDoInput(true);
						conn.setDoOutput(true);
						DataOutputStream dos = null;
						try {
							dos = new DataOutputStream(conn.getOutputStream());
							// The body is encoded with the platform default charset. It comes from
							// the message given with the last POST set through
							// netHttpSetRequestMethodEx.
							dos.write( strPostMessage.getBytes() );
							dos.flush();
						} finally {
							if(dos!=null){
								dos.close();
							}
						}
						break;
					}

					int iResponseCode = conn.getResponseCode();
					// Only 200 and 301 have their body read. Any other code gives read status -1
					// but still reaches CALLBACK, so the code and headers can still be queried.
					if (iResponseCode == HttpURLConnection.HTTP_OK
						|| iResponseCode == HttpURLConnection.HTTP_MOVED_PERM) {
						BufferedReader reader = new BufferedReader( new InputStreamReader( conn.getInputStream() ) );
						builderReceiveMessage = new StringBuilder();
						String line = null;
						// readLine drops line terminators, so the lines are joined with nothing
						// between them: "a\nb" is stored as "ab".
						while ( ( line = reader.readLine() ) != null ) {
							builderReceiveMessage.append(line);
						}
						reader.close();
						iReadStatus = 0;
					} else {
						builderReceiveMessage = null;
						iReadStatus = -1;
					}
					// The status is set before the callback so the native side can read the body
					// and headers from inside it.
					iHttpStatus = WrapperHttp.STATUS_CALLBACK;
					WrapperHttp.nativeConnectCB(_fd, iReadStatus);
				} catch ( IOException e ) {
					e.printStackTrace();
					iHttpStatus = WrapperHttp.STATUS_ERROR;
					WrapperHttp.nativeConnectCB(_fd, -1);
				}
			}
		}.start();

		return 0;
	}

	/**
	 * Get receive data.
	 * 
	 * @return Return string buffer of receive data
	 */
	public String netHttpGetResponseBody( ) {
		// A body exists only after a 200 or 301 reply. Otherwise this returns null.
		if ( iHttpStatus != STATUS_CALLBACK ) return null;
		if ( builderReceiveMessage == null ) return null;

		return builderReceiveMessage.toString();
	}

	/**
	 * Return result of receiving reply
	 */
	public int getReadStatus() {
		return iReadStatus;
	}

	/**
	 * Close connected.
	 */
	public void netHttpCloseEx() {
		if ( conn == null ) return;
		// Repeated closes are ignored, so disconnect runs once per connection.
		if ( iHttpStatus == STATUS_DISCONNECT ) return;
		iHttpStatus = STATUS_DISCONNECT;
		conn.disconnect();
	}

	private void setURL(final String _strURL) {
		try {
			targetURL	= new URL(_strURL);
		} catch (MalformedURLException e) {
			targetURL	= null;
			e.printStackTrace();
		}
	}

	/**
	 * Set Request Method.
	 * @param _strMethod			Request Method
	 * @param _strPostMessage		Message if use POST method
	 */
	public int netHttpSetRequestMethodEx( final String _strMethod, final String _strPostMessage ) {
		// Settings are fixed while a request is running or waiting to be read, and after an error.
		if ( isConnected() || iHttpStatus == WrapperHttp.STATUS_ERROR ) {
			return -1;
		}
		// The match is case-sensitive, so "get" returns -9. The POST message is stored only when
		// the method is POST.
		if ( _strMethod.equals( RequestMethod.GET.name() ) ) {
			eRequestMethod = RequestMethod.GET;
		} else if ( _strMethod.equals( RequestMethod.HEAD.name() ) ) {
			eRequestMethod = RequestMethod.HEAD;
		} else if ( _strMethod.equals( RequestMethod.POST.name() ) ) {
			eRequestMethod = RequestMethod.POST;
			strPostMessage = _strPostMessage;
		} else {
			return -9;
		}
		return 0;
	}

	/**
	 * Get Request Method.
	 * 
	 * @return Request method as string
	 */
	public String netHttpGetRequestMethodEx() {
		if ( isConnected() || iHttpStatus == WrapperHttp.STATUS_ERROR ) {
			return null;
		}
		return eRequestMethod.name();
	}

	/**
	 * Set request property. If exist, overwrite it.
	 * 
	 * @param _strKey
	 * @param _strValue
	 */
	public int netHttpSetRequestPropertyEx( final String _strKey, final String _strValue ) {
		if ( isConnected() || iHttpStatus == WrapperHttp.STATUS_ERROR ) {
			return -1;
		}
		if ( requestPropertyMap.containsKey(_strKey) ) {
			requestPropertyMap.remove(_strKey);
		}
		requestPropertyMap.put(_strKey, _strValue);
		return 0;
	}

	/**
	 * Check this key has content (Request Property)
	 * 
	 * @param _strKey
	 * @return Return value of the Key If enable, Return null if not
	 */
	public String netHttpGetRequestPropertyEx( final String _strKey ) {
		if ( isConnected() || iHttpStatus == WrapperHttp.STATUS_ERROR ) {
			return null;
		}
		return requestPropertyMap.get(_strKey);
	}

	/**
	 * Get Response Code
	 * 
	 * @return Response code
	 */
	public int netHttpGetResponseCodeEx() {
		// The reply getters answer only in CALLBACK, where the exchange has finished, so they do
		// not start a new request.
		if ( iHttpStatus != STATUS_CALLBACK ) return -1;

		int iResult = -1;
		try {
			iResult = conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return iResult;
	}

	/**
	 * Get Response message
	 * 
	 * @return Response message. null if an error occurs
	 */
	public String netHttpGetResponseMessageEx() {
		if ( iHttpStatus != STATUS_CALLBACK ) return null;

		String strResult = null;
		try {
			strResult = conn.getResponseMessage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strResult;
	}

	/**
	 * Get Header field value
	 * 
	 * @param _strName
	 * @return Header field value. Return null if not found
	 */
	public String netHttpGetHeaderFieldEx( final String _strName ) {
		if ( iHttpStatus != STATUS_CALLBACK ) return null;
		return conn.getHeaderField(_strName);
	}

	/**
	 * Get Encoding if it exists
	 * 
	 * @return Return encoding value. Return null if not found.
	 */
	public String netHttpGetEncodingEx() {
		if ( iHttpStatus != STATUS_CALLBACK ) return null;
		return conn.getContentEncoding();
	}

	/**
	 * Get Type if it exists ( Content-Type )
	 * 
	 * @return Return content type value. Return null if not found.
	 */
	public String netHttpGetTypeEx() {
		if ( iHttpStatus != STATUS_CALLBACK ) return null;
		return conn.getContentType();
	}

	/**
	 * Get Length if it exists ( Content-Length )
	 * 
	 * @return Return Length. Return -1 if not found.
	 */
	public int netHttpGetLengthEx() {
		if ( iHttpStatus != STATUS_CALLBACK ) return -1;
		return conn.getContentLength();
	}

	/**
	 * Check to connected status.
	 * 
	 * @return true : connected / false : disconnected
	 */
	public boolean isConnected() {
		// CALLBACK counts as connected, so a finished but unclosed request still blocks the
		// setters.
		if ( iHttpStatus == STATUS_CONNECT
			|| iHttpStatus == STATUS_CALLBACK ) {
			return true;
		}
		return false;
	}

	/**
	 * Get this class's public status.
	 */
	public int getHttpStatus() {
		return iHttpStatus;
	}
}
