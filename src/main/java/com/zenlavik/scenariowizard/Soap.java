package com.zenlavik.scenariowizard;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Posts SOAP requests to a web service
public class Soap {
	// GetSoap posts $requestData to $serviceURL and
	// returns the response body as a string, or "Null" on failure
	// the input paramaters for this method;
	// $serviceURL - URL of the web service
	// $action - the SOAP action (not sent with the request)
	// $requestData - a pre-formated string of params to be accepted by the webapp
	public String GetSoap(String serviceURL, String action, String requestData) {
		String resultData = "Null";

		int soapResult = -1;
		URL targetURL = null;

		try {
			targetURL = new URL(serviceURL);
		}
		catch (MalformedURLException e) {
			Log.v("MalformedURLException", e.getMessage().toString());
			return resultData;
		}

		Boolean isMyURLHttps = false;
				if (targetURL != null) {
					if (targetURL.getProtocol().equals("https"))
						isMyURLHttps = true;
		}

		if (isMyURLHttps){
			// Get a connection and initialise it
			HttpsURLConnection soapConnection = null;
			try {
				// Get the data to pass to the connection (no transform)
				byte[] soapData = GetSoapRequestData(requestData);
				hostnameVerifier(targetURL.getHost());
				do {
					if (soapConnection != null) soapConnection.disconnect();
					soapConnection = (HttpsURLConnection) targetURL.openConnection();
					// Initialise the connection properties
					soapConnection.setRequestMethod("POST");
					soapConnection.setRequestProperty("Accept-Charset", "UTF-8");
					soapConnection.setRequestProperty("Connection", "keep-alive");
					soapConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					// HttpURLConnection has no such settings, so these two values only go out as
					// ordinary request headers.
					soapConnection.setRequestProperty("SendChunked", "True");
					soapConnection.setRequestProperty("UseCookieContainer", "True");
					// setFollowRedirects is static, so this turns off redirect following for every
					// HttpURLConnection in the process. A 3xx reply then yields "Null".
					HttpsURLConnection.setFollowRedirects(false);
					soapConnection.setDoOutput(true);
					soapConnection.setDoInput(true);
					soapConnection.setUseCaches(true);
					// The length counts encoded bytes, not characters: a body of "é" is one
					// character but two UTF-8 bytes.
					soapConnection.setRequestProperty("Content-length", "" + soapData.length);
					// Both timeouts are in milliseconds, so connecting and each read may each
					// block for up to 30 seconds.
					soapConnection.setReadTimeout(30000);
					soapConnection.setConnectTimeout(30000);
					// Get a stream for writing data to the connection
					soapConnection.connect();
					OutputStream out = soapConnection.getOutputStream();
					if (out != null) {
						out.write(soapData);
						out.flush();
					}
					// Get the result
					if (soapConnection != null) soapResult = soapConnection.getResponseCode();
					// Sit in loop until result
				} while (soapResult == -1);
				// If webservice has returned OK then we get the result
				if (soapResult == HttpURLConnection.HTTP_OK) {
					// Only a 200 reply has its body read. Any other code, including a SOAP fault
					// sent with 500, returns "Null".
					InputStream responce = null;
					try {
						responce = soapConnection.getInputStream();
						resultData = InputStreamToString(responce);
					}
					catch (Exception e) {
						Log.v("SOAP_JSON_EX_L1", String.valueOf(e.getMessage()));
						resultData = "Null";
					}
				}
			}
			catch (IOException e) {
				Log.v("SOAP_JSON_EX_L0", String.valueOf(e.getMessage()));
				resultData = "Null";
			}
			finally {
				// Runs on success and failure alike, so the connection is released whatever the
				// outcome.
				if (soapConnection != null) soapConnection.disconnect();
			}
		}else{

			// Get a connection and initialise it
			HttpURLConnection soapConnection = null;

			try {
				// Get the data to pass to the connection (no transform)
				byte[] soapData = GetSoapRequestData(requestData);

				// The plain branch mirrors the HTTPS one, so header and timeout changes must be
				// made in both.
				do {
					if (soapConnection != null) soapConnection.disconnect();
					soapConnection = (HttpURLConnection) targetURL.openConnection();
					// Initialise the connection properties
					soapConnection.setRequestMethod("POST");
					soapConnection.setRequestProperty("Accept-Charset", "UTF-8");
					soapConnection.setRequestProperty("Connection", "keep-alive");
					soapConnection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					soapConnection.setRequestProperty("SendChunked", "True");
					soapConnection.setRequestProperty("UseCookieContainer", "True");
					HttpURLConnection.setFollowRedirects(false);
					soapConnection.setDoOutput(true);
					soapConnection.setDoInput(true);
					soapConnection.setUseCaches(true);
					soapConnection.setRequestProperty("Content-length", "" + soapData.length);
					soapConnection.setReadTimeout(30000);
					soapConnection.setConnectTimeout(30000);
					// Get a stream for writing data to the connection
					soapConnection.connect();
					OutputStream out = soapConnection.getOutputStream();
					if (out != null) {
						out.write(soapData);
						out.flush();
					}
					// Get the result
					if (soapConnection != null) soapResult = soapConnection.getResponseCode();
					// Sit in loop until result
				} while (soapResult == -1);
				// If webservice has returned OK then we get the result
				if (soapResult == HttpURLConnection.HTTP_OK) {
					InputStream responce = null;
					try {
						responce = soapConnection.getInputStream();
						resultData = InputStreamToString(responce);
					}
					catch (Exception e) {
						Log.v("SOAP_JSON_EX_L1", String.valueOf(e.getMessage()));
						resultData = "Null";
					}
				}
			}
			catch (IOException e) {
				Log.v("SOAP_JSON_EX_L0", String.valueOf(e.getMessage()));
				resultData = "Null";
			}
			finally {
				if (soapConnection != null) soapConnection.disconnect();
			}
		}
		return resultData;
	}

	// Get the data from input arguments properly encoded
	public static byte[] GetSoapRequestData(String  scriptName)
	{
	StringBuilder requestdata = new StringBuilder();

	requestdata.append(scriptName);

		byte[] utf8Bytes;
		// Leading and trailing whitespace, newlines included, is trimmed before encoding. The
		// Content-length header is taken from this same array.
		try { utf8Bytes = requestdata.toString().trim().getBytes("UTF-8"); }
		catch (UnsupportedEncodingException e) {
			Log.v("UnsupportedEncoding", e.getMessage().toString());
			// Without UTF-8 the platform default charset is used, which may not match the utf-8
			// declared in Content-Type.
			utf8Bytes = requestdata.toString().trim().getBytes(); }
		return utf8Bytes;
	}

	/**
	 * The verifier checks the session against the captured hostName and ignores its hostname
	 * argument.
	 */
	private HostnameVerifier hostnameVerifier(final String hostName) {
		HostnameVerifier hostnameVerifier = new HostnameVerifier() {
	   @Override
	   public boolean verify(String hostname, SSLSession session) {
			HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
			return hv.verify(hostName, session);
	   	}
		};
		return hostnameVerifier;
	}

	// Get a string from a stream
	private static String InputStreamToString(InputStream in) throws UnsupportedEncodingException
	{
		// readLine drops each line terminator and a "\n" is appended in its place. So "a\r\nb"
		// becomes "a\nb\n", and an empty body gives an empty string.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

		StringBuilder sb = new StringBuilder();

		try {
			String responseString;
			while ((responseString = reader.readLine()) != null) { sb.append(responseString + "\n"); }
		}
		catch (IOException e)
		{
			// A read error is printed and then raised, so the partial text is not returned.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		finally
		{
			try { in.close(); }
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
