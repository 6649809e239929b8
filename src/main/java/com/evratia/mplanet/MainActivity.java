/*
 * Hosts stacked ComWebView pages that load the bundled index.html and call into Java through
 * ScriptBridge, and starts MQTTService after storing the broker settings. Page state lives in
 * static fields shared with other classes: pagerList holds one ComPageVO per page set, mIndex
 * picks the current set, and each set's page index picks the WebView in its list. A push message
 * arrives as an extra keyed by app_name plus ".MQTT.MSGRECVD_EVENT", either at launch, where it
 * goes to the first WebView, or through onNewIntent, where it is handed to JavaScript. Results
 * from camera, gallery, multi-viewer and QR activities return through onActivityResult, keyed by
 * the TAKE_* codes. onDestroy nulls the statics.
 */
package com.evratia.mplanet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evratia.mplanet.bridge.ScriptBridge;
import com.evratia.mplanet.common.ComWebView;
import com.evratia.mplanet.common.vo.ComPageVO;
import com.evratia.mplanet.modules.MediaAccess;
import com.evratia.mplanet.modules.SideDrawer;
import com.evratia.mplanet.service.MQTTService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends  Activity { 
	
	// Static variables
	public static final String APP_STATUS_INTENT = ".APP.STATUS";
	/**
	 * With APP_STATUS_INTENT, appended to the package name in broadcastActivityStatus to form the
	 * status extra key and action.
	 */
	public static final String APP_STATUS_MSG = ".APP.STATUS_MSG"; 
	/**
	 * Request codes matched in onActivityResult; each picks one branch there, so the values must
	 * stay distinct.
	 */
	public static final int TAKE_CAMERA_IMAGE  = 1;
	public static final int TAKE_GALLERY_VIDEO = 2;
	public static final int TAKE_GALLERY_IMAGE = 3;
	public static final int TAKE_MULTI_VIEWER = 4;
	public static final int TAKE_QR_IMAGE = 5;
	
	/**
	 * Set in onCreate and cleared in onDestroy, so getContext returns null outside the activity's
	 * life.
	 */
	private static Context jContext;
	public static ArrayList<ComPageVO> pagerList = null;
	public static int mIndex = 0;
	public static SideDrawer mSlidingMenu;
	public static ComWebView popupView = null;
	public static ComWebView multiView = null;

	private String mDeviceID;
	private String preferenceBrokerHost;
	private String preferenceBrokerUser;
	
	private Intent svc;
	
	@Override		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 최초 실행시 초기화 실행
		jContext = this;
		// Reset on every create because static fields outlive a previous activity instance in the
		// same process.
		pagerList = new ArrayList<ComPageVO>();
		mIndex = 0;
		// 레이아웃 설정 
		setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));
		
		// 설정에 따라 사이드 메뉴 생성
		if ("true".equalsIgnoreCase(getString(getResources().getIdentifier("sidemenu_useflg", "string", getPackageName())))){
			mSlidingMenu = new SideDrawer(this);
		}
		
		// 최초 WebView 생성.
		ComPageVO comPageVO = new ComPageVO();
		ArrayList<ComWebView> vList = new ArrayList<ComWebView>();
		JSONObject jsonObject  = null;
		String custParams = "";

		try{
			jsonObject = new JSONObject();
			jsonObject.put("title", getString(getResources().getIdentifier("app_name", "string", getPackageName())));
		}catch(JSONException e){
			Log.e(getClass().getName(), "JSONException : " + e.getMessage());
		}		
	
		// Push message의 핸들링
		Intent intent = getIntent();
		// The extra is removed after reading so later reads of this intent no longer see the same
		// push.
		if(intent.hasExtra(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT")){
			// Bundle 객체 파라메터 정보 추출
			custParams = intent.getExtras().getString(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT");
			intent.removeExtra(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT");
		}

		ComWebView cWebView = null;
		// An empty custParams means no push extra arrived; only a payload selects the
		// three-argument constructor.
		if("".equalsIgnoreCase(custParams)){
			cWebView = new ComWebView(this, jsonObject);
		}else{
			cWebView = new ComWebView(this, jsonObject, custParams);
		}
		
		ScriptBridge sBridge = new ScriptBridge(this, cWebView);
		// Registered before loadUrl because a JavaScript interface is only visible to pages loaded
		// after it is added; scripts reach it as the android object.
		cWebView.addJavascriptInterface(sBridge, "android");
		cWebView.loadUrl("file:///android_asset/www/index.html");
		vList.add(cWebView);		
		comPageVO.setPageIndex(comPageVO.getPageIndex()+1);
		comPageVO.setPageList(vList);
		pagerList.add(comPageVO);
		
		// Added over the activity_main views, filling the window.
		addContentView(cWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Broker 설정 정보
		mDeviceID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
		Log.d("MainActivity", "mDeviceID : " + mDeviceID);
		Log.d("MainActivity", "android.os.Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
		// 설정 정보에서 브로커 주소 추출
		preferenceBrokerHost = getString(getResources().getIdentifier("mbroker_address", "string", getPackageName())).replace("@", ":"); 
		// The package name, a slash and the device ID, so each device gets its own topic value.
		preferenceBrokerUser = this.getPackageName() + "/" + mDeviceID;

		// Written with commit(), which stores synchronously, before startService, so the values
		// are saved before the service is started.
		SharedPreferences settings = getSharedPreferences(getString(getResources().getIdentifier("app_name", "string", getPackageName())), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("deviceid", mDeviceID);
		editor.putString("broker", preferenceBrokerHost);
		editor.putString("topic", preferenceBrokerUser);
		editor.commit();
		
		svc = new Intent(this, MQTTService.class);
		startService(svc);		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Push message의 핸들링
		if(intent.hasExtra(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT")){
			// Bundle 객체 파라메터 정보 추출
			String custParams = intent.getExtras().getString(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT");
			// The push goes to the visible WebView: the set at mIndex and, within it, the view at
			// that set's page index.
			ComPageVO comPageVO = pagerList.get(mIndex);
			ComWebView cWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
			try{
				// toScriptLiteral turns the payload into a JavaScript expression; text that is not
				// JSON throws, and then the push is only logged.
				cWebView.loadUrl("javascript:$.openPushNoti(" + toScriptLiteral(custParams) + ");");
			}catch(JSONException e){
				Log.e(getClass().getName(), "JSONException : " + e.getMessage());
			}
			// Runs whether or not parsing failed, so a bad payload is not retried.
			intent.removeExtra(getString(getResources().getIdentifier("app_name", "string", getPackageName())) + ".MQTT.MSGRECVD_EVENT");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent after super.onDestroy, to the action formed from the package name and
		// APP_STATUS_INTENT.
		broadcastActivityStatus("AppOnDestroy");
		pagerList = null;
		popupView = null;
		multiView = null;
		mSlidingMenu = null;
		jContext = null;
	}
	
	// back key 처리
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Read before the key is checked, so pagerList must be non-null whenever a key event
		// arrives.
		ComPageVO comPageVO = pagerList.get(mIndex);

		boolean result = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode){
				case KeyEvent.KEYCODE_BACK:
					// Back order: an open popup is closed first; otherwise page index 0 asks to
					// exit, and any other index lets the page script go back.
					if (popupView == null){
						if(comPageVO.getPageIndex() ==0){
							confirmAppExit();
						}else{
							ComWebView cWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
							cWebView.loadUrl("javascript:$.historyBack();");
						}
					}else{
						popupView.loadUrl("javascript:$.closePopup();");
					}
					// For the back key super.onKeyDown is never called, so the activity's default
					// back handling does not run from here.
					result = false;
					break;
		        default:
		          result = super.onKeyDown(keyCode, event);
		          break;
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ComPageVO comPageVO;
		String[] paths = null;
		byte[] buffer = null;
		
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case TAKE_CAMERA_IMAGE:
				if(resultCode==RESULT_OK){
					// A byte array under the "data" extra is wrapped in a one-item list for
					// MediaAccess.dataUpload; a null array uploads nothing.
					buffer = (byte[]) data.getExtras().get("data");
					if(buffer != null){
						ArrayList<byte[]> datas = new ArrayList<byte[]>();
						datas.add(buffer);
						MediaAccess.dataUpload(datas); 
					}
				}
			break;
				
			case TAKE_GALLERY_IMAGE:
			// Both gallery codes share one path: the "paths" string array from the picker goes to
			// MediaAccess.fileUpload.
			case TAKE_GALLERY_VIDEO:{
				if(resultCode==RESULT_OK){
					paths = data.getStringArrayExtra("paths");
					if(paths != null){
						MediaAccess.fileUpload(paths);
					}
				}
			}			
			break;
			
			case TAKE_MULTI_VIEWER:
			if(resultCode==RESULT_OK){
				String parameter = (String)data.getExtras().get("data");
				// "NEW" opens a new page set and makes it current, "GOBACK" brings the current
				// view to the front, and any other value does nothing.
				if("NEW".equalsIgnoreCase(parameter)){
					// 신규 페이지 할당.
					mIndex = pagerList.size();
					comPageVO = new ComPageVO();
					ArrayList<ComWebView> vList = new ArrayList<ComWebView>();
					JSONObject jsonObject  = null;

					try{
						jsonObject = new JSONObject();
						jsonObject.put("title", getString(getResources().getIdentifier("app_name", "string", getPackageName())));
					}catch(JSONException e){
						Log.e(getClass().getName(), "JSONException : " + e.getMessage());
					}				
											
					ComWebView cWebView = new ComWebView(this, jsonObject);
					ScriptBridge sBridge = new ScriptBridge(this, cWebView);
					cWebView.addJavascriptInterface(sBridge, "android");
					cWebView.loadUrl("file:///android_asset/www/index.html");					
					vList.add(cWebView);
					
					comPageVO.setPageIndex(comPageVO.getPageIndex()+1);
					comPageVO.setPageList(vList);
					pagerList.add(comPageVO);
					addContentView(cWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));					
				}else if("GOBACK".equalsIgnoreCase(parameter)){
					comPageVO = pagerList.get(mIndex);
					ComWebView cWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
					// The view must leave its parent first, since a view that has a parent cannot
					// be added again; re-adding it last draws it above the others.
					ViewGroup pView = (ViewGroup) cWebView.getParent();
					pView.removeView(cWebView);
					addContentView(cWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
			break;
			
		case TAKE_QR_IMAGE:
			if (resultCode == RESULT_OK) {
				comPageVO = pagerList.get(mIndex);
				// The result calls the function named by CALLBACK_FUNC in the current view; e.g.
				// callback onScan with data AB1 loads javascript:onScan("AB1");.
				String callback = (String) data.getExtras().get("CALLBACK_FUNC");
				String parameter = (String) data.getExtras().get("data");
				WebView cWebView = comPageVO.getPageList().get(comPageVO.getPageIndex());
				// 스캔 결과를 JS 문자열 리터럴로 안전하게 전달
			    cWebView.loadUrl("javascript:"+callback+"("+JSONObject.quote(parameter)+");");				
			}
			break;
		}
	}

	// 포커스를 얻으면 알림 제거
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if(hasFocus){
			NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		    // Cancels only id 2 under this app's default tag; other notifications stay.
		    nm.cancel(2);
		}
	}
	
	public static Context getContext(){
		return jContext;
	}	

	// JSON 텍스트를 JS 리터럴로 변환
	private static String toScriptLiteral(String json) throws JSONException {
		// Reads only the first JSON value, ignoring text after it: JSON null gives null, a string
		// is re-quoted, and objects, arrays, numbers and booleans are written back as JSON; e.g.
		// {"a":1} yields {"a":1}, and empty text throws.
		Object value = new JSONTokener(json).nextValue();
		if (value == null || value == JSONObject.NULL) {
			return "null";
		}
		if (value instanceof String) {
			return JSONObject.quote((String) value);
		}
		return value.toString();
	}

	//앱 종료 확인
	public void confirmAppExit(){
		AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
		
		// 앱 종료 팝업창의 Text 추출
		alert.setTitle(getString(getResources().getIdentifier("CT00003", "string", getPackageName())));
		alert.setMessage(getString(getResources().getIdentifier("CMI00001", "string", getPackageName())));
		// The positive button only closes the dialog; exiting is the negative button, which
		// finishes the activity.
		alert.setPositiveButton(getString(getResources().getIdentifier("CBT00001", "string", getPackageName())), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.setNegativeButton(getString(getResources().getIdentifier("CBT00003", "string", getPackageName())), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.finish();
			}
		});
		alert.show();
	}
	
	private void broadcastActivityStatus(String statusDescription)
	{
		// Action and extra key both start with the package name, e.g. <package>.APP.STATUS, so
		// receivers must build them the same way.
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(getPackageName() + APP_STATUS_INTENT);
		broadcastIntent.putExtra(getPackageName() + APP_STATUS_MSG, statusDescription);
		
		sendBroadcast(broadcastIntent);
	}	
}
