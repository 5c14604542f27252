/*
 * Sends an XML body as an HTTP or HTTPS POST and returns the response text. It returns the literal
 * string "Null" when the URL is malformed, the status is not 200, or an I/O error occurs. GetSoap
 * picks a branch by the URL's protocol. Both branches encode the body once with
 * GetSoapRequestData, open a fresh connection on each attempt, repeat while getResponseCode
 * reports -1, and read a 200 body through InputStreamToString. The HTTPS branch also sets an SSL
 * socket factory on each connection.
 */
package com.zenlavik.tedxand;

import android.net.SSLCertificateSocketFactory;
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

public class Soap {

    public String GetSoap(String URL, String ACTION, String XMLSTRING) {
        // Callers receive the four-character string "Null" on failure, not a Java null.
        String requestString = "Null";
        int responseCode = -1;
        URL u = null;
        try {
            u = new URL(URL);
        } catch (MalformedURLException e) {
            Log.v("MalformedURLException", e.getMessage().toString());
            return requestString;
        }
        Boolean isHttpsProtocol = false;
        if (u != null) {
            isHttpsProtocol = u.getProtocol().equals("https");
        }
        if (isHttpsProtocol) {
            HttpsURLConnection huc = null;
            try {
                // Encoded once before the loop so every attempt sends the same bytes, and so
                // Content-length below counts bytes rather than characters.
                byte[] buffer =GetSoapRequestData(XMLSTRING);

                hostnameVerifier(u.getHost());
                // getResponseCode returns -1 when the reply is not valid HTTP. The loop then
                // disconnects the previous connection and posts again, with no limit on the number
                // of attempts.
                do {
                    if (huc != null) {
                        huc.disconnect();
                    }
                    huc = (HttpsURLConnection) u.openConnection();
                    huc.setRequestMethod("POST");
                    huc.setRequestProperty("Accept-Charset", "UTF-8");
                    huc.setRequestProperty("Connection", "keep-alive");
                    huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    huc.setRequestProperty("SendChunked", "True");
                    huc.setRequestProperty("UseCookieContainer", "True");
                    // This setter is static, so it turns off redirect following for every
                    // HttpURLConnection in the process. A 3xx reply therefore ends as a non-200
                    // "Null" result.
                    HttpsURLConnection.setFollowRedirects(false);
                    huc.setDoOutput(true);
                    huc.setDoInput(true);
                    huc.setUseCaches(true);
                    // A handshake timeout of 0 means no handshake limit beyond the socket timeouts
                    // below, and a null cache means SSL sessions are not reused across
                    // connections.
                    huc.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
                    // This is the byte length of the UTF-8 body, so a character such as "é" counts
                    // as 2.
                    huc.setRequestProperty("Content-length", "" + buffer.length);
                    huc.setReadTimeout(30 * 1000); // milliseconds
                    huc.setConnectTimeout(30 * 1000); // milliseconds
                    huc.connect();
                    // Create the data output stream to write the data.
                    OutputStream outputStream = huc.getOutputStream();
                    if (outputStream != null) {
                        outputStream.write(buffer);
                        outputStream.flush();
                    }
                    if (huc != null) {
                        responseCode = huc.getResponseCode();
                    }
                } while (responseCode == -1);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        InputStream in = huc.getInputStream();
                        requestString = InputStreamToString(in);
                    } catch (Exception e1) {
                        Log.v("SOAP_JSON_EX_L1", String.valueOf(e1.getMessage()));
                        requestString = "Null";
                    }
                }
                if (huc != null) {
                    huc.disconnect();
                }
            } catch (IOException e0) {
                Log.v("SOAP_JSON_EX_L0", String.valueOf(e0.getMessage()));
                requestString = "Null";
                if (huc != null) {
                    huc.disconnect();
                }
            } finally {
                if (huc != null) {
                    huc.disconnect();
                }
            }
        } else {
            HttpURLConnection huc = null;
            try {
                byte[] buffer = GetSoapRequestData(XMLSTRING);

                do {
                    if (huc != null) {
                        huc.disconnect();
                    }
                    huc = (HttpURLConnection) u.openConnection();
                    huc.setRequestMethod("POST");
                    huc.setRequestProperty("Accept-Charset", "UTF-8");
                    huc.setRequestProperty("Connection", "keep-alive");
                    huc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    huc.setRequestProperty("SendChunked", "True");
                    huc.setRequestProperty("UseCookieContainer", "True");
                    HttpURLConnection.setFollowRedirects(false);
                    huc.setDoOutput(true);
                    huc.setDoInput(true);
                    huc.setUseCaches(true);
                    huc.setRequestProperty("Content-length", "" + buffer.length);
                    huc.setReadTimeout(30 * 1000); // milliseconds
                    huc.setConnectTimeout(30 * 1000); // milliseconds
                    huc.connect();
                    // Create the data output stream to write the data.
                    OutputStream outputStream = huc.getOutputStream();
                    if (outputStream != null) {
                        outputStream.write(buffer);
                        outputStream.flush();
                    }
                    if (huc != null) {
                        responseCode = huc.getResponseCode();
                    }
                } while (responseCode == -1);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        InputStream in = huc.getInputStream();
                        requestString = InputStreamToString(in);
                    } catch (Exception e1) {
                        Log.v("SOAP_JSON_EX_L1", String.valueOf(e1.getMessage()));
                        requestString = "Null";
                    }
                }
                if (huc != null) {
                    huc.disconnect();
                }
            } catch (IOException e0) {
                Log.v("SOAP_JSON_EX_L0", String.valueOf(e0.getMessage()));
                requestString = "Null";
                if (huc != null) {
                    huc.disconnect();
                }
            } finally {
                if (huc != null) {
                    huc.disconnect();
                }
            }
        }
        return requestString;
    }

    /**
     * Leading and trailing whitespace is trimmed before encoding, and StringBuilder appends a null
     * argument as the text "null". If UTF-8 were unsupported, the fallback encodes with the
     * platform default charset.
     */
    public static byte[] GetSoapRequestData(String XMLSTRING) {
        byte[] buffer = null;
         StringBuilder sb = new StringBuilder();
         sb.append(XMLSTRING);
         try
         {
             buffer = sb.toString().trim().getBytes("UTF-8");
         }
         catch (UnsupportedEncodingException uee)
         {
             Log.v("UnsupportedEncoding", uee.getMessage().toString());
             buffer = sb.toString().trim().getBytes();
         }
        return buffer;
    }

    // HostnameVerifier will be used only if used with HTTPS
    private HostnameVerifier hostnameVerifier(final String url) {
        HostnameVerifier hv = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                return hv.verify(url, session);
            }

        };
        return hv;
    }

    /**
     * Reads line by line and appends "\n" after each line, so CRLF endings become LF and a
     * non-empty result always ends with a newline. Read failures are rethrown as RuntimeException,
     * and the stream is closed in every case.
     */
    private static String InputStreamToString(InputStream is) throws UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String responseString;
        try {
            while ((responseString = reader.readLine()) != null) {
                sb.append(responseString + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
