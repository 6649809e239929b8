/*
 * Opens a native activity whose class is named at runtime. The full class name is the
 * native_popup_classpath string resource followed by the JSON "classname" value. A missing key or
 * an unknown class is logged and nothing is started.
 */
package com.evratia.mplanet.modules;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * 일련의 Activity 인터페이스를 처리하는 클래스
 * </pre>
 */
public class NativePopup {

	// activity : 현재 Activity 정보
	private Activity activity = null;

	public NativePopup(Activity activity) {
		this.activity = activity;
	}

	public void execute(JSONObject parameter) {
		
		// 기본 패키지 정보 설정
		String classpath = activity.getString(activity.getResources().getIdentifier("native_popup_classpath", "string", activity.getPackageName()));
		
		// 대상이 되는 클래스 파일 정보 확인
		Class<?> classNm = null;

		// The names are joined directly, so the resource must end with a dot; for example "a.b."
		// plus "Pop" gives "a.b.Pop".
		try {

			// 처리 해야하는 클래스 파일 이름 확인
			classNm = Class.forName(classpath + parameter.getString("classname"));

		} catch (JSONException e) {
			// JSON 파싱 오류 시 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "JSONException : " + e.getMessage());

			return;
		} catch (ClassNotFoundException ce) {
			// Activity 호출 오류 시 문제 내용을 포함해 로그 출력
			Log.e(getClass().getName(), "ClassNotFoundException : " + ce.getMessage());

			return;
		}

		// Intent 생성 및 실행 처리
		Intent intentPopup = new Intent(activity, classNm);
		activity.startActivity(intentPopup);

	}
}
