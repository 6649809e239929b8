/*
 * Static helpers for the app's HTTP traffic and for converting between bitmaps, bytes, streams and
 * JSON. Each connection method opens the URL as HTTP or HTTPS, and for HTTPS it first installs the
 * platform's default TLS socket factory and a hostname verifier that defers to the default one.
 * The form POST and the two text GET methods share the static cookies string: while it is empty
 * they fill it from Set-Cookie headers, and once it is filled they send it with every request.
 * Failures during a request are logged and turned into a null result.
 */
package com.evratia.mplanet.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Util{
	
	/**
	 * Used as the connect timeout in milliseconds, so 300000 allows five minutes to establish a
	 * connection; it does not bound reading the response.
	 */
	public static final int REQUEST_TIME_OUT = 300000;
	public static final int FILE_REQUEST_TIME_OUT = 600000;
	public static final int FORCE_TIME_OUT = 305000;
	/**
	 * Shared by every caller in the process; once non-empty it is sent as the cookie header and is
	 * never refreshed or cleared here.
	 */
	public static String cookies = "";
	
	/**
	 * Builds a new TLS context with null key and trust managers, which makes the platform defaults
	 * apply, and sets it as the factory for HttpsURLConnection objects opened afterwards. On
	 * failure the error is only logged and the earlier factory stays in place.
	 */
	public static void useDefaultTrustManagers() {
		// Use the platform's default trust managers to validate certificate chains
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			Log.e(Util.class.getName(),"Exception : "+e.getMessage());
		}
	}
	
	/**
	 * Builds a form body by URL-encoding each name and value in UTF-8 and joining the pairs with
	 * "&". Pairs come in property enumeration order, not insertion order, and the result is null
	 * if UTF-8 encoding fails.
	 */
	private static String encodeString(Properties mapData) {
		StringBuffer encodeBuf = new StringBuffer();
		String key;
		String value;
		
		Enumeration e = mapData.propertyNames();
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			value = mapData.getProperty(key);
		
			try {
				// Only the part of a key before the first "-" is sent, so keys "id-1" and "id-2"
				// with values "a" and "b" go out as id=a&id=b; a value "a b" becomes "a+b".
				encodeBuf.append(URLEncoder.encode(key.split("-")[0], "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				Log.e(Util.class.getName(),"UnsupportedEncodingException : "+ex.getMessage());
				return null;
			}

			// Checking for a next element before appending keeps the body free of a trailing "&".
			if (e.hasMoreElements()) {
				encodeBuf.append("&");
			}
		}
		return encodeBuf.toString();
	}
	
	/**
	 * Counts Wi-Fi as online while it is still connecting, not only once connected.
	 */
	public static boolean isOnlineToWifi(Context con) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectMgr = (ConnectivityManager) con
        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when the device has no such network.
        networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (networkInfo != null) {
            return networkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }
    /**
     * Applies the same connected-or-connecting rule as isOnlineToWifi.
     */
    public static boolean isOnlineToMobile(Context con) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectMgr = (ConnectivityManager) con
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);  // 모바일 네트워크 체크시
        if (networkInfo != null) {
            return networkInfo.isConnectedOrConnecting();
        } else {
            return false;
        }
    }

    /**
     * Looks up the default verifier on every call, so a default changed later still applies.
     */
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Posts the form-encoded properties and returns the response body, or null on any request
	 * error; this includes HTTP error statuses, because getInputStream throws for them.
	 */
	public static String connection (String urlParam, Properties mapData) {
		// This runs before the try block, so a null map throws out of this method instead of
		// yielding null. A null result from a failed encoding reaches the writer inside the try
		// and ends as null.
		String encodeString = encodeString(mapData);
		StringBuffer getBuffer;
		try {
			getBuffer = new StringBuffer();

			HttpURLConnection con = null;
			// Compares the first five characters case-insensitively; a URL shorter than five
			// characters throws, and the catch turns that into null.
			if(urlParam.substring(0,5).toLowerCase(Locale.US).equals("https"))
			{
				useDefaultTrustManagers();									//Validate the certificate chain
				HttpsURLConnection httpsCon = (HttpsURLConnection) new URL(urlParam).openConnection();
				httpsCon.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);	//Platform hostname verification
				con = httpsCon;
			}
			else
				con = (HttpURLConnection) new URL(urlParam).openConnection();
			con.setConnectTimeout(REQUEST_TIME_OUT);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			con.setRequestProperty("Accept", "*/*");
			if(!cookies.equals("")){
				con.setRequestProperty("cookie", cookies);
			}else{
				// With no cookies yet, redirects are not followed, so the Set-Cookie headers of a
				// redirecting response stay readable below.
				con.setInstanceFollowRedirects(false);
			}
			con.setDoInput(true);
			con.setDoOutput(true);
			
			OutputStreamWriter postOutputWriter = new OutputStreamWriter(con.getOutputStream());
			postOutputWriter.write(encodeString);
			postOutputWriter.flush();
			
			if(cookies.equals("")){
				// Reading the headers completes the request after the body has been written. Each
				// value is appended with ", ", so headers "a=1" and "b=2" give "a=1, b=2, ".
				Map<String, List<String>> headMap = con.getHeaderFields();
				if(headMap.containsKey("Set-Cookie")){
					Collection<String> cookCollect = headMap.get( "Set-Cookie");
					for(String cook : cookCollect){
						cookies += cook + ", ";
					}
				}
			}
			
			// Lines are joined without separators, so a multi-line body comes back as a single
			// line.
			BufferedReader getBr = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for(;;) {
				String getData = getBr.readLine();
				if (getData == null) break;
				getBuffer.append(getData);
			}
			
			con.disconnect();
		} catch (Exception e) {
			Log.e(Util.class.getName(),"Exception : "+ e);
			return null;
		}
		return getBuffer.toString();
	}
	
	/**
	 * Sends a GET with the stored cookies and returns the body with its lines joined, or null on
	 * error.
	 */
	public static String connectionForWebSvc (String urlParam, Properties mapData) {
		encodeString(mapData);		
		StringBuffer getBuffer;		

		try {
			getBuffer = new StringBuffer();

			HttpURLConnection con = null;
			if(urlParam.substring(0,5).toLowerCase(Locale.US).equals("https"))
			{
				useDefaultTrustManagers();									//Validate the certificate chain
				HttpsURLConnection httpsCon = (HttpsURLConnection) new URL(urlParam).openConnection();
				httpsCon.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);	//Platform hostname verification
				con = httpsCon;
			}
			else
				con = (HttpURLConnection) new URL(urlParam).openConnection();
			con.setConnectTimeout(REQUEST_TIME_OUT);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "text/xml");
			con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			con.setRequestProperty("Accept", "*/*");
			con.setRequestProperty("Connection", "Keep-Alive");
			if(!cookies.equals("")){
				con.setRequestProperty("cookie", cookies);
			}else{
				con.setInstanceFollowRedirects(false);
			}

			if(cookies.equals("")){
				// No body is written, so this header read is what sends the request.
				Map<String, List<String>> headMap = con.getHeaderFields();
				if(headMap.containsKey("Set-Cookie")){
					Collection<String> cookCollect = headMap.get( "Set-Cookie");
					for(String cook : cookCollect){
						cookies += cook + ", ";
					}
				}
			}
			
			BufferedReader getBr = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for(;;) {
				String getData = getBr.readLine();
				if (getData == null) break;
				getBuffer.append(getData);
			}
			
			con.disconnect();
		} catch (Exception e) {
			Log.e(Util.class.getName(),"Exception : "+ e);
			return null;
		}
		
        // Only &lt; and &gt; are unescaped; other entities such as &amp; stay as they are.
        return getBuffer.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">");
	}
	
	/**
	 * Works like connectionForWebSvc but puts "\r\n" after each line, including the last, so the
	 * line structure of the multipart document survives.
	 */
	public static String connectionForMht (String urlParam) {
		StringBuffer getBuffer;		

		try {
			getBuffer = new StringBuffer();

			HttpURLConnection con = null;
			if(urlParam.substring(0,5).toLowerCase(Locale.US).equals("https"))
			{
				useDefaultTrustManagers();									//Validate the certificate chain
				HttpsURLConnection httpsCon = (HttpsURLConnection) new URL(urlParam).openConnection();
				httpsCon.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);	//Platform hostname verification
				con = httpsCon;
			}
			else
				con = (HttpURLConnection) new URL(urlParam).openConnection();
			con.setConnectTimeout(REQUEST_TIME_OUT);
			con.setRequestMethod("GET");
			con.setRequestProperty("Content-Type", "Multipart/related");
			con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			con.setRequestProperty("Accept", "*/*");
			if(!cookies.equals("")){
				con.setRequestProperty("cookie", cookies);
			}else{
				con.setInstanceFollowRedirects(false);
			}

			if(cookies.equals("")){
				Map<String, List<String>> headMap = con.getHeaderFields();
				if(headMap.containsKey("Set-Cookie")){
					Collection<String> cookCollect = headMap.get( "Set-Cookie");
					for(String cook : cookCollect){
						cookies += cook + ", ";
					}
				}
			}
			
			BufferedReader getBr = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for(;;) {
				String getData = getBr.readLine();
				if (getData == null) break;
				getBuffer.append(getData+"\r\n");
			}
			
			con.disconnect();
		} catch (Exception e) {
			Log.e(Util.class.getName(),"Exception : "+ e);
			return null;
		}
		
        return getBuffer.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">");
	}
	
	/**
	 * Downloads and decodes an image without sending cookies. Returns null on any error, and also
	 * when BitmapFactory cannot decode the data.
	 */
	public static Bitmap connectionForImg(String urlParam) {
		Bitmap bmImg;
		
		InputStream is;
        try {
            HttpURLConnection con = null;
			if(urlParam.substring(0,5).toLowerCase(Locale.US).equals("https"))
			{
				useDefaultTrustManagers();									//Validate the certificate chain
				HttpsURLConnection httpsCon = (HttpsURLConnection) new URL(urlParam).openConnection();
				httpsCon.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);	//Platform hostname verification
				con = httpsCon;
			}
			else
				con = (HttpURLConnection) new URL(urlParam).openConnection();
            con.setConnectTimeout(REQUEST_TIME_OUT);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
            con.setRequestProperty("Accept", "*/*");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setDoInput(true);
            
            is = con.getInputStream();
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
            con.disconnect();
        } catch (Exception e) {
            Log.e(Util.class.getName(),"Exception : "+ e);
            bmImg = null;
        }
        return bmImg;
    }
	
	/**
	 * Returns the open response stream without reading it, so the caller must read it and close
	 * it; null on error. No cookies are sent.
	 */
	public static InputStream connectionForFiles(String urlParam) {
		InputStream is;
        try {
            HttpURLConnection con = null;
			if(urlParam.substring(0,5).toLowerCase(Locale.US).equals("https"))
			{
				useDefaultTrustManagers();									//Validate the certificate chain
				HttpsURLConnection httpsCon = (HttpsURLConnection) new URL(urlParam).openConnection();
				httpsCon.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);	//Platform hostname verification
				con = httpsCon;
			}
			else
				con = (HttpURLConnection) new URL(urlParam).openConnection();
            con.setConnectTimeout(REQUEST_TIME_OUT);
            con.setRequestMethod("GET");
            
            is = con.getInputStream();
            
            // The content length is -1 when the server does not declare one.
            Log.d("Util", "connectionForFiles : "+con.getContentLength());
        } catch (Exception e) {
            Log.e(Util.class.getName(),"Exception : "+ e);
            is = null;
        }
        return is;
    }
	
	/**
	 * Returns null when the text does not parse as a JSON object, so callers must check the
	 * result.
	 */
	public static JSONObject stringToJSON (String jsonString){
		JSONObject json = null;
		try {
			 json = new JSONObject (jsonString);
		} catch (JSONException ex) {
			Log.e(Util.class.getName(),"JSONException : "+ex.getMessage());
		}
		
		// Send back JSON object
		return json;
	}
	
	public static byte[] bitmapToBytes (Bitmap bitmap){
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	
	/**
	 * Reads the stream to its end into bytes, then closes it.
	 */
	public static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads in 16 KB chunks. Only the number of bytes actually read is copied, since read may
		// fill less than the whole buffer.
		byte[] buffer = new byte[16 * 1024];
		int size;
		while ((size = is.read(buffer)) != -1) {
			baos.write(buffer, 0, size);
		}
		is.close();
		return baos.toByteArray();
	}

	/**
	 * Returns null if the bytes are not a decodable image.
	 */
	public static Bitmap bytesToBitmap (byte[] bytes){
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		return BitmapFactory.decodeStream(bais);
	}
}
