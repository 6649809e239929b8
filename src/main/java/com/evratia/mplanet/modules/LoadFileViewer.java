/*
 * Downloads a file named in a JSON "url" parameter and opens it with an external app chosen by
 * file extension. The background step stores the file under a folder named after the app_name
 * string resource. That folder sits on external storage when it is mounted, or under the system
 * root directory otherwise, and the step returns the folder path. onPostExecute passes that path
 * to viewFile, which rebuilds the file path from the fileName field set during the download. If no
 * installed activity can view the file, the JavaScript callback is called with 'true'.
 */
package com.evratia.mplanet.modules;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import com.evratia.mplanet.MainActivity;
import com.evratia.mplanet.common.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 * <pre>
 * 내부 뷰어로 열려지지 않은 파일을 외부 뷰어로 열기 위한 클래스
 * </pre>
 */
public class LoadFileViewer extends AsyncTask<JSONObject, Void, String> {

	// Activity : 현재 Activity 정보
	// webView : 현재 WebView 정보
	// fileName : 전달 받은 파일 정보
	// callbackFunc : 실행 이후 Callback 함수 정보
	private Activity activity = null;
	/**
	 * fileName and callbackFunc are written on the background thread and read later by viewFile on
	 * the UI thread.
	 */
	private WebView webView = null;
	private String fileName = null;
	private String callbackFunc = null;

	/**
	 * The activity supplies the app_name resource used for the storage folder.
	 */
	public LoadFileViewer(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected String doInBackground(JSONObject... parameters) {

		// 파라미터로 넘겨받은 data 정보 확인
		JSONObject parameter = parameters[0];

		InputStream is = null;

		try {

			// 파라미터 url 확인
			String url = parameter.getString("url");

			// url에서 파일명만 가져오는 처리
			fileName = getFileName(url);

			// Callback 함수가 정의되어 있을 경우 정보 확인
			callbackFunc = parameter.getString("callback");

			// 파일 다운로드를 위한 http 연결
			is = Util.connectionForFiles(url);

			// 다운로드 연결에 실패한 경우
			if (is == null) {
				// A null stream from Util.connectionForFiles means the download could not start;
				// returning null makes onPostExecute skip the viewer and the callback.
				return null;
			}

		} catch (Exception e) {
			// 다운로드 연결 중 문제가 발생할 경우 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "Exception : " + e.getMessage());

			// "callback" is read with getString, so a parameter without it also ends here, before
			// any download.
			return null;
		}

		// 외장 메모리 상태 검사 후 path 지정
		String sdcard = Environment.getExternalStorageState();
		String path = "";

		// When external storage is not mounted, the path falls back to
		// Environment.getRootDirectory().
		if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {// 내부 메모리
			path = Environment.getRootDirectory().getAbsolutePath();
		} else {// 외부 메모리
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		// App cache 파일 저장을 위한 path 지정 처리
		path += "/" + activity.getString(activity.getResources().getIdentifier("app_name", "string", activity.getPackageName()));
		// For example, external storage at /storage/emulated/0 gives
		// /storage/emulated/0/<app_name>; the result of mkdirs is not checked.
		File dirPath = new File(path);
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}

		try {

			// 파일 다운로드 부분 처리
			int bufferLength = 0;
			// Reads in 16 KB blocks until read returns -1 at end of stream, or 0.
			byte[] buffer = new byte[16 * 1024];

			// Download한 파일의 File 정보 지정
			FileOutputStream fileOutput = new FileOutputStream(new File(path, fileName));

			// 파일 다운로드 완료 여부 확인
			while ((bufferLength = is.read(buffer)) > 0) {
				// 저장 처리
				fileOutput.write(buffer, 0, bufferLength);
			}

			// 파일 stream 정보 닫기
			is.close();
			// The streams are closed only on this success path; the catch blocks return null
			// without closing them.
			fileOutput.close();
		} catch (FileNotFoundException fe) {
			// 다운로드 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(getClass().getName(), "FileNotFoundException : " + fe.getMessage());

			return null;
		} catch (IOException ie) {
			// 다운로드 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(getClass().getName(), "IOException : " + ie.getMessage());

			return null;
		} catch (Exception e) {
			// 다운로드 파일을 처리하는 중간 중간 오류가 발생하면 메시지를 포함해 로그 출력
			Log.e(getClass().getName(), "Exception : " + e);

			return null;
		}

		// Returns the folder, not the file; viewFile joins it with fileName again.
		return path;
	}

	@Override
	protected void onPostExecute(String result) {

		// 파일을 받지 못한 경우 뷰어 실행과 callback 처리 skip
		if (result == null) {
			return;
		}

		// The application context from MainActivity is used both to query for viewers and to start
		// one.
		viewFile(MainActivity.getContext(), result);
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : URL에서 파일명만 가져오는 massage 메소드
	 * 2. 처리내용 : URL에 대해서 파일명만 substring 처리하여 return
	 * </pre>
	 * 
	 * @Method Name : getFileName
	 * @param fileUrl
	 *            : 처리할 파일 URL
	 * @return String : 파일 명
	 */
	private String getFileName(String fileUrl) {
		return fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
	}

	/**
	 * 
	 * <pre>
	 * 1. 개요 : 파일에서 확장명만 가져오는 massage 메소드
	 * 2. 처리내용 : 파일에 대해서 확장명만 substring 처리하여 return   
	 * </pre>
	 * @Method Name : getExtension 
	 * @param fileStr : 처리할 파일 
	 * @return String : 파일 확장명
	 */
	private String getExtension(String fileStr) {
		// "report.PDF" gives "PDF", which viewFile compares case-insensitively; a name with no dot
		// is returned whole because lastIndexOf gives -1.
		return fileStr.substring(fileStr.lastIndexOf(".") + 1, fileStr.length());
	}

	/**
	 * 
	 * <pre>
	 *      1. 개요 : 외부 뷰어를 통해서 파일을 바로 실행할 수 있는 massage 메소드
	 *      2. 처리내용 : 실행할 파일의 외부 뷰어가 있는지 판단후 없을 경우 callback 함수를, 있을 경우 그 외부 뷰어를 실행
	 *      </pre>
	 * 
	 * @Method Name : viewFile
	 * @param ctx
	 *            : 현재 context 정보
	 * @param filePath
	 *            : 실행할 File Path정보
	 * @return void
	 */
	public void viewFile(Context ctx, String filePath) {
		Intent fileLinkIntent = new Intent(Intent.ACTION_VIEW);
		fileLinkIntent.addCategory(Intent.CATEGORY_DEFAULT);
		File file = new File(filePath, fileName);
		// The extension is taken from the absolute path, so it also depends on the folder part
		// when the file name itself has no dot.
		String fileExtend = getExtension(file.getAbsolutePath());

		// 확장자명에 따라 외부 뷰어를 판단해주는 조건 처리
		if (fileExtend.equalsIgnoreCase("mp3")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "audio/*");
		} else if (fileExtend.equalsIgnoreCase("mp4")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "video/*");
		} else if (fileExtend.equalsIgnoreCase("jpg") || fileExtend.equalsIgnoreCase("jpeg") || fileExtend.equalsIgnoreCase("gif") || fileExtend.equalsIgnoreCase("png")
				|| fileExtend.equalsIgnoreCase("bmp")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "image/*");
		} else if (fileExtend.equalsIgnoreCase("txt")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "text/*");
		} else if (fileExtend.equalsIgnoreCase("doc") || fileExtend.equalsIgnoreCase("docx")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "application/msword");
		} else if (fileExtend.equalsIgnoreCase("xls") || fileExtend.equalsIgnoreCase("xlsx")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
		} else if (fileExtend.equalsIgnoreCase("ppt") || fileExtend.equalsIgnoreCase("pptx")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
		} else if (fileExtend.equalsIgnoreCase("pdf")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
		} else if (fileExtend.equalsIgnoreCase("hwp")) {
			fileLinkIntent.setDataAndType(Uri.fromFile(file), "application/haansofthwp");
		}

		// Finds activities able to handle the intent; an empty list means no external viewer
		// exists for this type.
		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(fileLinkIntent, PackageManager.GET_META_DATA);

		// 외부 뷰어를 찾지 못한 경우
		if (list.size() == 0) {
			// The callback receives the string 'true' only when no viewer was found; when a viewer
			// is started the callback is not called.
			webView.loadUrl("javascript:" + callbackFunc + "('true');");
		} else {
			ctx.startActivity(fileLinkIntent);
		}
	}
}
