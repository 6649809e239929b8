/*
 * Uploads a list of byte arrays to a server as one multipart/form-data POST, then hands the
 * server's reply to a JavaScript callback in the WebView. The task's background step names each
 * array photo_i.png and passes it to upload(), which also serves HttpFilesUpload. upload() writes
 * one file part per array, then one text part per entry in properties, and reads the whole
 * response body into a string. onPostExecute runs on the UI thread and injects that string into
 * the page. Util.cookies is shared static state: it is sent as the cookie header when set, and
 * filled from Set-Cookie when empty.
 */
package com.evratia.mplanet.modules;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.common.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * <pre>
 * 바이트 데이터를 multipart 형식으로 서버에 업로드하는 클래스
 * </pre>
 */
public class HttpDataUpload extends AsyncTask<ArrayList<byte[]>, Void, String> {

	// webView : 현재 WebView 정보
	private WebView webView = null;

	// url : 파일을 업로드 할 url
	private String url = null;

	// properties : 업로드와 함께 전달할 파라미터 정보
	private Properties properties = null;

	// callbackFunc : 실행 이후 Callback 함수 정보
	private String callbackFunc = null;

	/**
	 * properties must be non-null, because upload() enumerates it after the file parts are
	 * written.
	 */
	public HttpDataUpload(WebView webView, String url, Properties properties, String callbackFunc) {
		this.webView = webView;
		this.url = url;
		this.properties = properties;
		this.callbackFunc = callbackFunc;
	}

	@Override
	protected String doInBackground(ArrayList<byte[]>... datas) {
		ArrayList<String> fileNames = new ArrayList<String>();
		// Only the first list passed to execute is used; for three arrays the names are
		// photo_0.png, photo_1.png and photo_2.png, matched by index in upload().
		for (int i = 0; i < datas[0].size(); i++) {
			fileNames.add("photo_" + i + ".png");
		}
		return upload(fileNames, datas[0]);
	}

	/**
	 * 바이트 데이터를 파일명과 함께 multipart 형식으로 전송 (HttpFilesUpload 와 공용)
	 */
	String upload(List<String> fileNames, List<byte[]> datas) {

		// https/http 전환을 위한 HttpURLConnection 처리
		HttpURLConnection con;

		// 결과 데이터 초기화
		StringBuffer sb = new StringBuffer();

		try {

			// https 여부 검사 진행
			if (url.toLowerCase(Locale.US).startsWith("https")) {// https 적용
				// The cast holds because an https URL opens an HttpsURLConnection; after this both
				// schemes go through the same HttpURLConnection calls.
				HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
				con = https;
			} else {// http 적용
				con = (HttpURLConnection) new URL(url).openConnection();
			}

			// HttpURLConnection 세팅 적용
			// 연결 타임아웃 설정
            con.setConnectTimeout(Util.FILE_REQUEST_TIME_OUT);

			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			// The boundary "*****" declared here must match the "--*****" delimiters written into
			// the body and the closing "--*****--".
			con.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
			con.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			con.setRequestProperty("Accept", "*/*");

			// 로그인을 하여 쿠키를 찾을 경우 로그인 쿠키를 활용
			if (!Util.cookies.equals("")) {
				con.setRequestProperty("cookie", Util.cookies);
			} else {
				// Redirects are followed automatically only when a stored cookie is being sent;
				// with no cookie the first response, including any Set-Cookie, is read as is.
				con.setInstanceFollowRedirects(false);
			}

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			// getOutputStream starts the request, so every request property and flag above must be
			// set before this line.
			DataOutputStream dos = new DataOutputStream(con.getOutputStream());

			for (int i = 0 ; i < datas.size() ; i++) {
				byte[] data = datas.get(i);

				// 파일 포맷 적용
				dos.writeBytes("--*****\r\n");
				// Part i is named attach_file_i with fileNames.get(i), so fileNames must have at
				// least as many entries as datas.
				dos.writeBytes("Content-Disposition: form-data; name=\"attach_file_" + i + "\";filename=\"" + fileNames.get(i) + "\"" + "\r\n\r\n");

				// Convert byte to InputStream
				ByteArrayInputStream bais = new ByteArrayInputStream(data);

				// 파일 버퍼 처리
				int bytesAvailable = bais.available();
				int maxBufferSize = 1024;
				// Copies in chunks of at most 1024 bytes; for 2500 bytes the chunks are 1024, 1024
				// and 452, then available() is 0, read returns 0 and the loop ends. An empty array
				// gives an empty part body.
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);
				byte[] buffers = new byte[bufferSize];

				// 버퍼 단위로 나누어 write 처리
				int bytesRead = bais.read(buffers, 0, bufferSize);
				while (bytesRead > 0) {
					dos.write(buffers, 0, bufferSize);

					bytesAvailable = bais.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);
					bytesRead = bais.read(buffers, 0, bufferSize);
				}

				// The CRLF ends the part's content so the next "--*****" delimiter starts on its
				// own line.
				dos.writeBytes("\r\n");

				bais.close();
			}

			// parameter 처리 구간
			StringBuffer parameters = new StringBuffer();

			// propertyNames also returns keys from the Properties defaults, and their order
			// follows the underlying hash table, not insertion order.
			Enumeration<String> names = (Enumeration<String>) properties.propertyNames();
			while (names.hasMoreElements()) {
				String name = names.nextElement();
				String value = properties.getProperty(name);
				parameters.append("--*****\r\n");
				parameters.append("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n");
			}
			// The closing delimiter ends the body; the text parts are encoded as UTF-8 in one
			// write.
			parameters.append("--*****--\r\n");
			dos.write(parameters.toString().getBytes("UTF-8"));

			// 전송 완료 처리
			dos.flush();

			// 쿠키 적용이 하지 않은 상태에서 로그인을 할 경우 로그인 쿠키를 적용
			if (Util.cookies.equals("")) {
				// getHeaderFields completes the request and reads the response headers, so it can
				// only come after the body is flushed; each Set-Cookie value is appended with ", "
				// after it.
				Map<String, List<String>> map = con.getHeaderFields();

				// 응답 헤더에 Set-Cookie 정보가 들어있는지 확인 후 처리
				if (map.containsKey("Set-Cookie")) {
					Collection<String> collection = map.get("Set-Cookie");
					Iterator<String> iterator = collection.iterator();
					while (iterator.hasNext()) {
						Util.cookies += iterator.next() + ", ";
					}
				}
			}

			// 결과를 받아들이는 버퍼 처리
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

			// 전송 받은 결과를 한 줄씩 읽어 넣는 처리
			while (true) {
				// readLine drops line terminators, so a multi-line response is joined with no
				// newlines between lines.
				String buffer = br.readLine();
				if (buffer == null) {
					break;
				}

				sb.append(buffer);
			}

			// HttpURLConnection 종료
			con.disconnect();

		} catch (Exception e) {
			// 전송 중 문제가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(Util.class.getName(), "Exception : " + e.getMessage());

			// Any failure, including an HTTP error status when reading the input stream, returns
			// null, which onPostExecute passes on as the JavaScript literal null.
			return null;
		}

		// 전송한 결과 return 처리
		return sb.toString();
	}

	@Override
	protected void onPostExecute(String result) {

		// Callback 함수 정보가 없는 경우 skip
		if (callbackFunc != null && !callbackFunc.equals("")) {
			// The result is inserted without quotes, so a JSON reply such as {"ok":1} arrives in
			// the callback as an object, not a string.
			webView.loadUrl("javascript:" + callbackFunc + "(" + result + ");");
		}
	}
}
