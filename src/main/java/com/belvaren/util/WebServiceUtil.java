/*
 * Provides static helpers for calling HTTP web services through the Apache HttpClient bundled with
 * Android, plus text helpers for streams and string lists. httpGet, httpPost and httpPostForm each
 * build a fresh client with connect and read timeouts and add the caller's headers through
 * addHeaders. Each then either returns the response body stream or, for a status of 300 or more,
 * reads the body with readStream and throws it inside WebServiceHttpResponseException. The server
 * location and the Basic credentials come from tcpipconfig.properties: getBaseUrl, buildUrl and
 * buildUrlWithQuery form request URLs, and getCredentials rebuilds the user:password pair that
 * createAuthPost and httpPost encode. sendDiagnosticResponse and uploadFileCommand sit on top of
 * these and report their outcome as a boolean instead of throwing checked exceptions; nothing is
 * cached between calls.
 */
package com.belvaren.util;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.obvavik.utils.JsonResponseParser;
import com.obvavik.utils.Logger;
import com.obvavik.utils.NetworkUtils;
import com.obvavik.utils.WebServiceHttpResponseException;
import com.belvaren.ConfigPropertyReader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebServiceUtil {

	private static final String logTag = WebServiceUtil.class.getSimpleName();

	/**
	 * Reads the whole stream as text in the platform default charset, one line at a time, and
	 * appends "\n" after each line, so "a\r\nb" becomes "a\nb\n". The finally block closes the
	 * stream. On IOException or OutOfMemoryError it returns "", which callers cannot tell apart
	 * from an empty body.
	 */
	public static String readStream(InputStream is) {
		BufferedReader reader;
		try {
			// available() is only a size hint for the builder; the loop reads until readLine
			// returns null, however much that turns out to be.
			StringBuilder sb = new StringBuilder(is.available());
			reader = new BufferedReader(new InputStreamReader(is));
			String line = reader.readLine();
			while(line != null){
				sb.append(line + "\n");
				line = reader.readLine();
			}
			return sb.toString();
		}
		catch(OutOfMemoryError oom){
			// Empty
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Returns null for a null list and "" for an empty one; otherwise joins the strings with no
	 * separator, so ["ab","c"] gives "abc".
	 */
	public static String concatenate(List<String> strings)
	{
		if (strings == null) return null;
		if (strings.size() == 0) return "";
		// The first pass sums the lengths so the buffer is allocated once at the final size (3 for
		// the example above).
		int len = 0;
		for(String s: strings){
			len += s.length();
		}
		
		StringBuffer sb = new StringBuffer(len);
		for(String s: strings){
			sb.append(s);
		}
		
		return sb.toString();
	}
	
	/**
	 * Sends a GET and returns the response body stream, which the caller must close; it is null if
	 * the response has no entity. headers must not be null, because addHeaders reads its key set.
	 * A status of 300 or more consumes the body and throws WebServiceHttpResponseException with
	 * the status and the body text.
	 */
	public static InputStream httpGet(String url, Map<String, String> parameters, Map<String, String> headers, long timeout) throws  WebServiceHttpResponseException, ClientProtocolException, IOException, Exception{

		// Read timeout in milisegundos
		if (timeout == 0)
			timeout = 5000;

		// The same millisecond value sets both the connect timeout and the socket read timeout; a
		// timeout of 0 was replaced by 5000 above.
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, new Long(timeout).intValue());
		
		// Builds url?k1=v1&k2=v2 with Uri.encode applied to every key and value, so {"q":"a b"}
		// turns url into url?q=a%20b.
		if(parameters != null){
			StringBuffer sb = new StringBuffer();
			sb.append(url + "?");
			
			// i only serves to put "&" before every pair except the first.
			int i = 0;
			for(String key : parameters.keySet()) {
				if (i > 0)
					sb.append("&");
				// Keys and values are URL encoded and appended in the map's iteration order.
				sb.append(Uri.encode(key) + "=" + Uri.encode(parameters.get(key)));
				
				i++;
			}
			
			url = sb.toString();
		}
		
		// The lookup result is not kept; an UnknownHostException is only logged, and the request
		// below is still sent.
		try{
			InetAddress.getByName(url);
		}
		catch (UnknownHostException e1) { 
			Logger.errorWithStackTrace(logTag, "InetAddress :" + e1.getMessage().toString(), e1);
		}
		
		Log.i("WebServiceUtil","WEB SERVICE URL TO CALL IN GET: " + url);
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpGet httpget = new HttpGet(url);
	    
	    addHeaders(headers, httpget);
	    
	    // execute blocks the calling thread until the response headers arrive or a timeout fires.
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    InputStream is = null;
	    if (entity != null)
	    	is = entity.getContent();
	    
	    Log.i("WebServiceUtil","STATUS: " + response.getStatusLine().getStatusCode());
	    
	    // The body is read into a string so that the exception carries the server's error text.
	    if (response.getStatusLine().getStatusCode() >= 300){
			String json = readStream(is);
			Log.i(logTag,"RESPONSE STRING: " + json);
			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), json);
		}
	    else{
	    	return is;
	    }
	    
	}
	
	/**
	 * Adds each map entry with addHeader, which appends rather than replaces, so a name already
	 * set on the request, such as Authorization in httpPost, is sent twice.
	 */
	protected static void addHeaders(Map<String, String> headers, HttpRequestBase httpRequest) {
		Set<String> keys = headers.keySet(); 
	    if (keys != null)
	    	for (String headerKey : keys){
	    		httpRequest.addHeader(headerKey, headers.get(headerKey));
	    	}
	}
	

	/**
	 * Returns an unexecuted POST to theUrl that already carries the Basic Authorization header;
	 * the caller sets the entity and executes it.
	 */
	public static HttpPost createAuthPost(Context context, String theUrl){
		HttpPost postRequest = new HttpPost(theUrl);
		String plainCredencials = basicAuthToken(context);
		postRequest.addHeader("Authorization", "Basic " + plainCredencials);
		return postRequest;
	}

    /**
     * Base64 of the "user:password" string from getCredentials. NO_WRAP keeps the token free of
     * line breaks, which would otherwise split the header value.
     */
    private static String basicAuthToken(Context context) {
        String plainCredencials = getCredentials(context);
        byte[] bytesCreds = plainCredencials.getBytes();
        return Base64.encodeToString(bytesCreds, Base64.NO_WRAP);
    }

	/**
	 * Posts jsonParameters as a UTF-8 body with Basic auth, using 8000 ms for both timeouts by
	 * default, and follows the same return and throw rules as httpGet. Content-Type comes only
	 * from headers; sendDiagnosticResponse, for example, passes application/json.
	 */
	public static InputStream httpPost(Context context, String url, String jsonParameters, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, Exception{
	    
		// Read timeout in milisegundos
		if (timeout == 0)
			timeout = 8000;
		Log.i("WebServiceUtil","WEB SERVICE URL TO CALL: " + url);
		int timeoutConnection = (int) timeout;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
		
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost httppost = new HttpPost(url);
	    // Same encoding as basicAuthToken, done inline.
	    String plainCredencials = getCredentials(context);
        byte[] bytesCreds = plainCredencials.getBytes();
        String encodedCreds = Base64.encodeToString(bytesCreds, Base64.NO_WRAP);
        httppost.addHeader("Authorization", "Basic " + encodedCreds);
        
		StringEntity params = new StringEntity(jsonParameters, "UTF-8");
		httppost.setEntity(params);
	    
		addHeaders(headers, httppost);

	    HttpResponse response = httpclient.execute(httppost);
	    HttpEntity entity = response.getEntity();
	    InputStream is = null;
	    if (entity != null)
	    	is = entity.getContent();
	    
	    Logger.info(logTag,"Post Request Status: " + response.getStatusLine().getStatusCode());
	    
	    if (response.getStatusLine().getStatusCode() >= 300){
			String json = readStream(is);
			Logger.info(logTag,"Response String: " + json);
			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), json);
		}
	    else{
	    	return is;
	    }
	    
	}

	/**
	 * Posts parameters as an application/x-www-form-urlencoded body with a 15000 ms default
	 * timeout; unlike httpPost it adds no Authorization header of its own. With null or empty
	 * parameters the request has no body, and the logged parameter list is empty.
	 */
	public static InputStream httpPostForm(String url, Map<String, String> parameters, Map<String, String> headers, long timeout)
			throws ClientProtocolException, IOException, Exception{

		// Read timeout in milisegundos
		if (timeout == 0)
			timeout = 15000;
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Logger.info(logTag,"WEB SERVICE URL TO CALL: " + url);
		int timeoutConnection = new Long(timeout).intValue();
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, new Long(timeout).intValue());

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpPost httppost = new HttpPost(url);

		if(parameters != null && !parameters.isEmpty())
		{
			// toNameValuePairs ignores its headers argument; only parameters become form fields.
			nameValuePairs = toNameValuePairs(headers,parameters);
		}

		if(parameters != null && !parameters.isEmpty())
		{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		}

		// headers may be null here, unlike in httpGet and httpPost, which pass them straight to
		// addHeaders.
		if(headers != null)
			addHeaders(headers, httppost);

		Logger.info(logTag, "Request Header : " + httppost.getFirstHeader("Content-Type"));
		Logger.info(logTag, "Request Params : " + nameValuePairs);

		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		InputStream is = null;
		if (entity != null)
			is = entity.getContent();

		Logger.info(logTag,"Post Request Status: " + response.getStatusLine().getStatusCode());

		if (response.getStatusLine().getStatusCode() >= 300){
			String json = readStream(is);
			Logger.info(logTag,"Response String: " + json);
			throw new WebServiceHttpResponseException(response.getStatusLine().getStatusCode(), json);
		}
		else{
			return is;
		}

	}

	/**
	 * Returns null, not an empty list, for null or empty parameters, which is why httpPostForm
	 * calls it only after its own non-empty check. Pairs follow the map's iteration order.
	 */
	public static List<NameValuePair> toNameValuePairs(Map<String, String> headers,Map<String, String> parameters){

		List<NameValuePair> nameValuePairs = null;

		if(parameters != null && parameters.size() > 0)
		{
			nameValuePairs = new ArrayList<NameValuePair>();
			for(String key : parameters.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key,parameters.get(key)));
			}
		}

		return nameValuePairs;
	}

	/**
	 * Rebuilds "user:password" from the pwd and user properties, whose characters are stored
	 * shifted. For each value the final stored character is dropped. Characters are then taken
	 * from the end, each lowered by a step that starts at 1 and grows by 1, and prepended to the
	 * result, so the result keeps the stored order.
	 */
	public static String getCredentials(Context context){
		ConfigPropertyReader  props =  new ConfigPropertyReader(context);
		Properties config = props.loadFromFile("tcpipconfig.properties");
        Logger.debug(logTag,"Get credentials from properties");
		
		StringBuilder base64_str = new StringBuilder();
		base64_str.append(config.getProperty("pwd"));
		base64_str.deleteCharAt(base64_str.length() - 1);
        base64_str.trimToSize();
		
		// Worked count: a 6-character pwd leaves 5 after the drop. The loop runs for offsets 1 to
		// 4 and decodes the last 4 characters, the last one lowered by 1 and the one before it by
		// 2. The first remaining character is not used.
		int offSet = 1;
		int len = base64_str.length();
		StringBuilder plain_passwd = new StringBuilder(len);
		while (offSet < len) {
			char passwd_char = base64_str.charAt(base64_str.length() - 1);
			char real_char = (char) (passwd_char - offSet++);
			plain_passwd.insert(0, real_char);
			base64_str.deleteCharAt(base64_str.length() - 1);
            base64_str.trimToSize();
		}
        
        // The ":" goes in front of the password before the user characters are prepended, which
        // yields user:password.
        plain_passwd.insert(0, ":");

		base64_str.setLength(0);
		base64_str.append(config.getProperty("user"));
		base64_str.deleteCharAt(base64_str.length() - 1);
        base64_str.trimToSize();
        // Offsets restart at 1 for the user value.
        offSet = 1;
        // last is fixed before the loop. An 8-character user value leaves 7 after the drop, so
        // last is 5: offsets 1 to 4 decode its final 4 characters and the first 3 are not used.
        int last = base64_str.length() - 2;
    	while (offSet < last) {
            char passwd_char = base64_str.charAt(base64_str.length() - 1);
            char real_char = (char) (passwd_char - offSet++);
            plain_passwd.insert(0, real_char);
            base64_str.deleteCharAt(base64_str.length() - 1);
            base64_str.trimToSize();
        }
		
		String plainCredencials = plain_passwd.toString();
		
		return plainCredencials;
	}
    
    /**
     * Posts a JSON report to admincommand/response/upload/ under the configured base URL and
     * returns whether JsonResponseParser.isAdminResponse accepts the reply. Every exception,
     * including the WebServiceHttpResponseException thrown for a status of 300 or more, is logged
     * and turns into false. filePath is sent only as the FileName field; this method does not read
     * the file.
     */
    public static boolean sendDiagnosticResponse(Context context, short requestId, int commandType,
                                          int thoriumId, String email, String filePath, String sb)
    {
        boolean success = true;
        Log.d(logTag, "Sending " + filePath + " by TCP");
        InputStream istream = null;

        try 
        {
            
            JSONObject adminobj = new JSONObject();
            adminobj.put("CommandType", commandType);
            // Formats the date as /Date(<epoch milliseconds>-0400)/; the -0400 suffix is fixed
            // whatever the device's time zone.
            String value = "/Date(" + System.currentTimeMillis() + "-0400)/";
            adminobj.put("Date", value);
            adminobj.put("Email", email);
            adminobj.put("FileName", filePath);
            adminobj.put("RequestId", requestId);
            adminobj.put("ResponseData", sb);
            // thoriumId is widened and sent as a JSON long.
            adminobj.put("ThoriumId", Long.valueOf(thoriumId));
            Logger.debug(logTag, "adminobj String = " + adminobj.toString());
            Logger.debug(logTag, "sb String = " + sb);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // A timeout of 0 selects httpPost's 8000 ms default.
            istream = httpPost(context, buildUrl(context, "admincommand/response/upload/"),
                    adminobj.toString(), headers, 0);
            String jsonStr = readStream(istream);
            Logger.debug(logTag, "JSON String = " + jsonStr);
            success = JsonResponseParser.isAdminResponse(jsonStr);
            if (success) {
                Logger.debug(logTag, "Request completed by TCPIP");
            }
            else {
                Logger.error(logTag, "Failure sending diagnostic file by TCP/IP!");
            }
        } catch (ClientProtocolException e) {
            Logger.errorWithStackTrace(logTag, "Failure sending diagnostic file by TCP/IP!", e);
            success = false;
        } 
		catch (IOException e) {
            Logger.errorWithStackTrace(logTag, "Failure sending diagnostic file by TCP/IP!", e);
            success = false;
        } 
		catch (Exception e) {
            Logger.errorWithStackTrace(logTag, "Failure sending diagnostic file by TCP/IP!", e);
            success = false;
        } 
		finally
		{
			if(istream != null){
				try {
					istream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        return success;

    }
	
	/**
	 * Returns the base URL read from the configuration properties
	 */
	static private String getBaseUrl(Context context){
		// Nothing is cached here: each call creates a reader and loads the file again.
		ConfigPropertyReader reader = new ConfigPropertyReader(context);
		Properties properties = reader.loadFromFile("tcpipconfig.properties");
		
		Logger.debug(logTag, "CLSA url " + properties.getProperty("url"));
		
		return properties.getProperty("url");
	}
	
	static private String buildUrl(Context context, String path){
		// For a base URL whose path ends in /api, the path "UploadFile" gives a URL ending in
		// /api/UploadFile.
		String baseUrl = getBaseUrl(context);
		
		// Path's first character should not be '/'
		if (baseUrl == null || path == null) return null;
		
		// appendEncodedPath keeps path as given, so a '/' inside path is treated as a separator.
		return Uri.parse(baseUrl).buildUpon().appendEncodedPath(path).toString();
		
	}
	
	/**
	 * Returns null whenever buildUrl does. Otherwise it appends each parameter as an encoded query
	 * pair in map iteration order, so {"command":"-1"} adds ?command=-1; for a HashMap that order
	 * is unspecified.
	 */
	static private String buildUrlWithQuery(Context context, String path, Map<String, String> params){
		String url = buildUrl(context, path);
		
		if (url != null && params != null){
			Uri.Builder uriBuilder = Uri.parse(url) .buildUpon();
			for (Map.Entry<String, String> param : params.entrySet()) {
			    // Keys and values are encoded here, as in the query string built in httpGet.
			    uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
			}
			
			url = uriBuilder.toString();
		}
		return url;
	}
	
    /**
     * Uploads with command -1, which becomes the command query value when uploadFileCommand builds
     * the URL itself.
     */
    public static boolean uploadFile(Context context, String tId, String url, File srcFile) {
        return uploadFileCommand(context, tId, url, srcFile, -1);

    }

    /**
     * Streams srcFile as a chunked application/octet-stream POST with Basic auth. A null url means
     * the URL is built from configuration with the filename, tId and command query values; a
     * supplied url is used as is. Returns false for a null or missing file, when no network is
     * available (nothing is sent), or on a caught I/O error; returns true when isSuccessResponse
     * accepts the reply.
     */
    public static boolean uploadFileCommand(Context context, String tId, String url, File srcFile, int command){
		boolean success = false;
		boolean needHttpRequest = false;
		// If the url is not initialized get from properties
		if (url == null)
		{
			needHttpRequest = true;	// If url is provided it means http request isn't needed
			
		}
		 
		if (srcFile == null) {
            return success;
        }

        if (!srcFile.exists()) {
            Logger.error(logTag, "File does not exist trying to send! " + srcFile.getPath());
            return success;
        }
		
		if(needHttpRequest){
			Map<String, String> params = new HashMap<String, String>();
			params.put("filename", srcFile.getName());
			params.put("tId",tId);
			params.put("command", String.valueOf(command));
			
			url = buildUrlWithQuery(context, "UploadFile", params);
		}
       Logger.debug(logTag, "Sending file to internet: " + url);
        
        // Without a network the method returns false before opening the file.
        if (NetworkUtils.isNetworkAvailable(context) == true) {
            HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = createAuthPost(context, url);
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(srcFile);
            } catch (FileNotFoundException e) {
                Logger.errorWithStackTrace(logTag, "File does not exist trying to send! " + srcFile.getPath(), e);
                
                return success;
            }
            try {
				// srcFile.length() is given as the length, but setChunked(true) makes HttpClient
				// send the body with chunked transfer encoding instead of a Content-Length header.
				InputStreamEntity inputStreamEntity = new InputStreamEntity(new BufferedInputStream(fis), srcFile.length());
				inputStreamEntity.setChunked(true);
				inputStreamEntity.setContentType("application/octet-stream");
				httpPost.setEntity(inputStreamEntity);
                HttpResponse response = httpClient.execute(httpPost);
				
				// isSuccessResponse consumes the response body.
				if (isSuccessResponse(response)) {
					Logger.debug(logTag, "File successfully uploaded");
					success = true;
				}
				else {
					Logger.error(logTag, "Unable to send file via TCP: " + response.getStatusLine().getReasonPhrase());
					// With a caller-supplied url a rejected upload therefore still returns true;
					// only an exception gives false on that path.
					if (!needHttpRequest) {
						// A request with a provided url is cancelled and reported as handled
						Logger.debug(logTag, "Cancel request");
						success = true;
					}
				}
            } catch (FileNotFoundException e) {
                Logger.errorWithStackTrace(logTag, "File does not exist trying to send! " + srcFile.getPath(), e);
            } catch (ClientProtocolException e) {
                Logger.errorWithStackTrace(logTag, "Error while sending file via TCP: ", e);
            } catch (IOException e) {
                Logger.errorWithStackTrace(logTag, "Error while sending file via TCP: ", e);
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        Logger.errorWithStackTrace(logTag, "Error while sending file via TCP: ", e);
                    }
                }
            }
        } 
		return success;
	}
	
	/**
	 * Returns true only when the whole body is exactly the text "200": "200" passes, but "200\n"
	 * or {"status":200} fail. The HTTP status code itself is not checked, and a body that cannot
	 * be read gives false.
	 */
	public static boolean isSuccessResponse(HttpResponse response){
		try {
			// read the response body
			String jsonStr = EntityUtils.toString(response.getEntity());
			Logger.debug(logTag, "HTTP response: " + jsonStr);
			
			return jsonStr.equals(String.valueOf(HttpURLConnection.HTTP_OK));
			
		} catch (IOException e) {
	 
			e.printStackTrace();
	 
		} catch (NumberFormatException e){
			Logger.errorWithStackTrace(logTag, "Cannot parse JSON response to int", e);
		} 
		
		return false;
	}
}
