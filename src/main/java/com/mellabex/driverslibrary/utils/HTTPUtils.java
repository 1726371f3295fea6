/*
 * Sends the library's HTTP calls to the server and wraps each reply's status and body in a
 * MyHttpResponse. Most methods build a fresh Apache DefaultHttpClient with either the 7-second or
 * the long timeouts, add the same Accept, ApiKey and DeviceId headers plus a Token when one is
 * present, run one request, and read the entity through convertStreamToString or
 * convertStreamToByteArray. The binary upload uses HttpURLConnection instead. Variants with a
 * retry flag call themselves once more with retry set to false after an IOException, so each call
 * makes at most two attempts.
 */
package com.mellabex.driverslibrary.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HTTPUtils {

	/**
	 * Default connect and read timeouts in milliseconds, used by the short calls and by the binary
	 * upload.
	 */
	private final static int CONNECT_TIMEOUT = 7000;
	private final static int READ_TIMEOUT = 7000;
	
	/**
	 * Connect timeout of 30 s and read timeout of 20 s, for the LongTimeout variants and for the
	 * methods that can choose the long timeouts.
	 */
	private final static int CONNECT_TIMEOUT_LONG = 30000;
	private final static int READ_TIMEOUT_LONG = 20000;

	/**
	 * Sent as it stands in the ApiKey header of every request built here.
	 */
	private final static String API_KEY = "YOUR_API_KEY";
	
	/**
	 * Short-timeout GET that keeps the body only when the status is exactly 200. For any other
	 * status, including 201 or 204, the returned content is null.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, String token) throws ClientProtocolException, IOException{
		HttpResponse response = null;

			String responseContent = null;

			BasicHttpParams httpParams = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Accept", "application/json");
			httpGet.addHeader("ApiKey", API_KEY);
			// The device id is fetched through SharedPrefsData.getDeviceId() on every call rather
			// than held in this class.
			httpGet.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			httpGet.addHeader("platformName", "Android");

			// trim() makes a token made only of spaces count as absent, so no Token header is sent
			// for it.
			if (token != null && !token.trim().equals("")) {
				httpGet.addHeader("Token", token);
			}

			// Timeouts and network failures reach the caller as IOException; this method has no
			// retry.
			response = httpClient.execute(httpGet);

			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity;
			// If status is OK 200, read the server response
			if (status == 200) {
				entity  = response.getEntity();
				if (entity != null) {
					responseContent = convertStreamToString(entity.getContent());
				}
			}
			// Releases the client's connections after the entity stream has been fully read into
			// responseContent.
			httpClient.getConnectionManager().shutdown();

			return new MyHttpResponse(status, responseContent);
	}
	
	/**
	 * Delegates with retry enabled, so a failed call is attempted at most twice.
	 */
	public static MyHttpResponse doHTTPGetRequestLongTimeout(String url, String token) throws ClientProtocolException, IOException{
		return doHTTPGetRequestLongTimeout(url, token, true);
	}
	
	/**
	 * Long-timeout GET that keeps the body for every status, so error replies carry the server's
	 * text. A null entity leaves the content null.
	 */
	public static MyHttpResponse doHTTPGetRequestLongTimeout(String url, String token, boolean retry) throws ClientProtocolException, IOException{
		HttpResponse response = null;
		
		try{
			String responseContent = null;
			
			BasicHttpParams httpParams = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_LONG );
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_LONG);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.addHeader("Accept", "application/json");
			httpGet.addHeader("ApiKey", API_KEY);
			httpGet.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			httpGet.addHeader("platformName", "Android");
			
			if(token!=null && !token.trim().equals("")){
				httpGet.addHeader("Token", token);	
			}
			
			response = httpClient.execute(httpGet);
			
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity;
	        // Read the server response whatever the status
			entity  = response.getEntity();
			if (entity != null) {
				responseContent = convertStreamToString(entity.getContent());
			}
			
			return new MyHttpResponse(status, responseContent);

		}catch(ClientProtocolException e){
			throw e;
		}catch(IOException e){
			// The recursive call passes retry=false, which ends the recursion after the second
			// attempt; that attempt's IOException reaches the caller.
			if(retry){
				AppLogging.logServerCallException(e);
				return doHTTPGetRequestLongTimeout(url, token, false);
			}
			else
				throw e;
		}
	}
	
	/**
	 * GET for binary data. The body is read as raw bytes into getData(), and the text content is
	 * always the empty string. For a status other than 200, or when there is no entity, getData()
	 * returns null.
	 */
	public static MyHttpResponse doHTTPGetDataRequest(String url, String token) throws ClientProtocolException, IOException{
		
		HttpResponse response = null;

			byte[] responseContent = null;
			BasicHttpParams httpParams = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.addHeader("Accept", "application/json");
			httpGet.addHeader("ApiKey", API_KEY);
			httpGet.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			httpGet.addHeader("platformName", "Android");
			
			if(token!=null && !token.trim().equals("")){
				httpGet.addHeader("Token", token);	
			}
			
			response = httpClient.execute(httpGet);
			
			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity;
	        // If status is OK 200, read the server response
			if (status == 200) {
				entity  = response.getEntity();
				if (entity != null) {
					responseContent = convertStreamToByteArray(entity.getContent());
				}
			}
			
			MyHttpResponse myHttpResponse = new MyHttpResponse(status, "");
			myHttpResponse.setData(responseContent);
			return myHttpResponse;
	}
	
	/**
	 * Posts a JSON string with the short timeouts and no Token header, reading the body for every
	 * status. The content stays the empty string, not null, when the reply has no entity.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, String body) throws IOException {
		String responseContent = "";

			BasicHttpParams httpParams = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("ApiKey", API_KEY);
			httpPost.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			httpPost.addHeader("Content-Type", "application/json");

			// The body is encoded as UTF-8 bytes; the Content-Type header above carries no charset
			// parameter.
			StringEntity se = new StringEntity(body, "UTF-8");
			httpPost.setEntity(se);

			HttpResponse response = httpClient.execute(httpPost);

			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity;
	        // Read the server response whatever the status
			entity  = response.getEntity();
			if (entity != null) {

				responseContent = convertStreamToString(entity.getContent());
			}
			return new MyHttpResponse(status, responseContent);
	}

	/**
	 * Uploads raw bytes with HttpURLConnection and returns the reply text. The Token header is set
	 * whatever the token holds. Status codes below 400 are read from the input stream and all
	 * others from the error stream; that stream may be null, which leaves the content empty.
	 */
	public static MyHttpResponse doHTTPPostBinaryRequest(String httpsURL,
			String token,
			byte[] byteData) throws IOException {

		URL myurl = new URL(httpsURL);
		HttpURLConnection con = (HttpURLConnection) myurl.openConnection();

		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		con.setDoOutput(true);

		con.setRequestProperty("Accept", "application/json");
		con.setRequestProperty("ApiKey", API_KEY);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setRequestProperty("DeviceId", SharedPrefsData.getDeviceId());
		con.setRequestProperty("Token", token);


		// Opening the output stream and writing to it starts the request; getResponseCode() below
		// then waits for the reply.
		OutputStream output = con.getOutputStream();
		output.write(byteData, 0, byteData.length);
		output.flush();

		// Lines are appended with no separator, so a multi-line reply such as "a\nb" comes back as
		// "ab".
		StringBuffer receivedContent = new StringBuffer();
		int respCode = con.getResponseCode();
		if (respCode < 400) {
			InputStream is = con.getInputStream();
			// This reader uses the platform's default charset, not the UTF-8 used by
			// convertStreamToString.
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				receivedContent.append(line);

			}
			br.close();
		} else {
			InputStream es = con.getErrorStream();

			if (es != null) {
				InputStreamReader esr = new InputStreamReader(es);
				BufferedReader br = new BufferedReader(esr);
				String line;
				while ((line = br.readLine()) != null) {
					receivedContent.append(line);

				}
				br.close();

			}
		}

		// The output stream is closed only after the reply has been read, and only if nothing
		// above threw.
		output.close();

		return new MyHttpResponse(respCode, receivedContent.toString());
	}

	/**
	 * Form-encoded POST with the short timeouts. It writes the URL, the parameters, the status and
	 * the reply to the debug log. The content is null unless the status is exactly 200. A null
	 * params list throws at params.toString() before any request is made.
	 */
	public static MyHttpResponse doHTTPPostRequest(String url, List<BasicNameValuePair> params, String token) throws ClientProtocolException, IOException, IllegalStateException{
		HttpResponse response = null;
		
			String responseContent = null;
			
			android.util.Log.d("V/UbiD/ApiCall", "POST CALL");
			android.util.Log.d("V/UbiD/ApiCall", "URL:"+url);
			android.util.Log.d("V/UbiD/ApiCall", "POST data:"+params.toString());

			BasicHttpParams httpParams = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("ApiKey", API_KEY);
			httpPost.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			
			if(token!=null && !token.trim().equals("")){
				httpPost.addHeader("Token", token);	
			}
			
			// UrlEncodedFormEntity encodes the pairs as application/x-www-form-urlencoded and sets
			// that content type itself, so no Content-Type header is added here.
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			response = httpClient.execute(httpPost);

			int status = response.getStatusLine().getStatusCode();
			
			HttpEntity entity;
	        // If status is OK 200, read the server response
			if (status == 200) {
				entity  = response.getEntity();
				if (entity != null) {
					responseContent = convertStreamToString(entity.getContent());
				}
			}

			Log.d("V/UbiD/ApiCall", "status:"+status);
			Log.d("V/UbiD/ApiCall", "response:"+responseContent);

			return new MyHttpResponse(status, responseContent);

	}
	
	/**
	 * Delegates with retry enabled, so a failed call is attempted at most twice.
	 */
	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, List<BasicNameValuePair> params, String token) throws ClientProtocolException, IOException, IllegalStateException{
		return doHTTPPostRequestLongTimeout(url, params, token, true);
	}
	
	/**
	 * Long-timeout form POST. Like the short version, it discards the body unless the status is
	 * 200. Like the long GET, it retries once on IOException but rethrows protocol errors at once.
	 */
	public static MyHttpResponse doHTTPPostRequestLongTimeout(String url, List<BasicNameValuePair> params, String token, boolean retry) throws ClientProtocolException, IOException, IllegalStateException{
		HttpResponse response = null;
		
		try{
			String responseContent = null;
			
			BasicHttpParams httpParams = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_LONG);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_LONG);
			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);
			
			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("ApiKey", API_KEY);
			httpPost.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			
			if(token!=null && !token.trim().equals("")){
				httpPost.addHeader("Token", token);	
			}
			
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			response = httpClient.execute(httpPost);

			int status = response.getStatusLine().getStatusCode();
			
			HttpEntity entity;
	        // If status is OK 200, read the server response
			if (status == 200) {
				entity  = response.getEntity();
				if (entity != null) {
					responseContent = convertStreamToString(entity.getContent());
				}
			}

			return new MyHttpResponse(status, responseContent);

		}catch(ClientProtocolException e){
			throw e;
		}catch(IOException e){
			if(retry){
				AppLogging.logServerCallException(e);
				return doHTTPPostRequestLongTimeout(url, params, token, false);
			}
			else
				throw e;
		}
	}

	public static MyHttpResponse doHTTPPutRequestLongTimeout(String urlStr, String jsonBody, String token) throws IOException{
		return doHTTPPutRequestLongTimeout(urlStr, jsonBody, token, true);
	}

	/**
	 * JSON PUT with the long timeouts, HTTP/1.1 and UTF-8 as the content charset. It is the only
	 * method here that sets isSuccess(): true only for status 200 or 201. The body is read for
	 * every status and stays the empty string when there is none.
	 */
	public static MyHttpResponse doHTTPPutRequestLongTimeout(String urlStr, String jsonBody, String token, boolean retry) throws IOException{

		try {
			String responseContent = "";

			BasicHttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_LONG);
			HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_LONG);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPut httpPut = new HttpPut(urlStr);

			httpPut.addHeader("Accept", "application/json");
			httpPut.addHeader("ApiKey", API_KEY);
			httpPut.addHeader("DeviceId", SharedPrefsData.getDeviceId());
			if(token!=null && !token.trim().equals("")){
				httpPut.addHeader("Token", token);
			}

			httpPut.addHeader("Content-Type", "application/json");

			httpPut.setEntity(new StringEntity(jsonBody, "UTF-8"));

			HttpResponse response = httpClient.execute(httpPut);

			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				responseContent = convertStreamToString(entity.getContent());
			}
			MyHttpResponse mhr = new MyHttpResponse(statusCode, responseContent);

			// For example, a 204 reply is returned with isSuccess() false.
			if (statusCode == 200 || statusCode == 201){
				mhr.setSuccess(true);
				return mhr;
			}
			mhr.setSuccess(false);
			return mhr;
		} catch (IOException e) {
			if(retry){
				return doHTTPPutRequestLongTimeout(urlStr, jsonBody, token, false);
			} else{
				throw e;
			}
		}

	}
	
	/**
	 * Reads the whole stream as UTF-8 text, line by line, and then closes it. Every line,
	 * including the last, gets "\n" appended, so "a\r\nb" becomes "a\nb\n". An empty stream yields
	 * the empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder sb = new StringBuilder();

		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line + "\n");
		}

		is.close();

		return sb.toString();

	}

	/**
	 * Copies the stream into a byte array in 16384-byte chunks (2<<13) until read() returns -1.
	 * The input stream is left open, so closing it is up to the caller.
	 */
	public static byte[] convertStreamToByteArray(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[2<<13];
		int n = 0;

		while(true)
		{
			n = in.read(buf, 0, buf.length);
			if (n == -1) break;
			out.write(buf, 0, n);
		}

		out.flush();
		return out.toByteArray();
	}
	
	/**
	 * Delegates with retry enabled, so a failed call is attempted at most twice.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String body) throws IOException {
		return doHTTPPostRequestWithToken(url, body, true);
	}

	/**
	 * JSON POST that takes the token from SharedPrefsData instead of a parameter and reads the
	 * body for every status. The content is null when the reply has no entity. A failed attempt is
	 * retried once, without logging.
	 */
	public static MyHttpResponse doHTTPPostRequestWithToken(String url, String body, boolean retry) throws IOException {
		String response = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_LONG);
			// The read timeout also uses CONNECT_TIMEOUT_LONG, 30000 ms, rather than
			// READ_TIMEOUT_LONG.
			HttpConnectionParams.setSoTimeout(httpParams, CONNECT_TIMEOUT_LONG);

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpPost httpPost = new HttpPost(url);

			httpPost.addHeader("Accept", "application/json");
			httpPost.addHeader("ApiKey", API_KEY);
			httpPost.addHeader("DeviceId", SharedPrefsData.getDeviceId());

			String token = SharedPrefsData.getToken();
			// Only an empty token is skipped here; a token of spaces is still sent, unlike the
			// trim() check in the methods that take the token as a parameter.
			if(token != null && token.length() > 0) {
				httpPost.addHeader("Token", token);
			}
			httpPost.addHeader("Content-Type", "application/json");

			StringEntity se = new StringEntity(body, "UTF-8");
			httpPost.setEntity(se);

			HttpResponse apacheResponse = httpClient.execute(httpPost);

			int status = apacheResponse.getStatusLine().getStatusCode();

			HttpEntity entity;
			// Read the server response whatever the status
			entity  = apacheResponse.getEntity();
			if (entity != null) {
				response = convertStreamToString(entity.getContent());
			}
			return new MyHttpResponse(status, response);

		} catch (IOException e) {
			if (retry)
				return doHTTPPostRequestWithToken(url, body, false);
			else
				throw e;
		}

	}

	/**
	 * GET that takes the token from SharedPrefsData, chooses the long or the 7000 ms timeouts by
	 * longTimeout, and reads the body for every status. With retry=true it makes one more attempt,
	 * with the same timeout choice, after an IOException.
	 */
	public static MyHttpResponse doHTTPGetRequest(String url, boolean retry, boolean longTimeout) throws IOException {

		try {
			HttpResponse response = null;
			String responseContent = "";
			BasicHttpParams httpParams = new BasicHttpParams();

			if (longTimeout) {
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_LONG);
				HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT_LONG);

			} else {
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
			}

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpGet httpGet = new HttpGet(url);

			httpGet.addHeader("Accept", "application/json");
			httpGet.addHeader("ApiKey", API_KEY);
			httpGet.addHeader("Content-Type", "application/json");
			httpGet.addHeader("DeviceId", SharedPrefsData.getDeviceId());

			String token = SharedPrefsData.getToken();
			if(token != null && token.length() > 0) {
				httpGet.addHeader("Token", token);
			}

			response = httpClient.execute(httpGet);

			int status = response.getStatusLine().getStatusCode();

			HttpEntity entity;
			entity  = response.getEntity();
			if (entity != null) {
				responseContent = HTTPUtils.convertStreamToString(entity.getContent());
			}
			return new MyHttpResponse(status, responseContent);
		} catch (IOException e) {
			if (retry)
				return doHTTPGetRequest(url, false, longTimeout);
			else
				throw e;
		}
	}

}
