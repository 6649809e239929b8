/*
 * Shows a waiting layout and starts InitTask with this activity as its argument; nothing in this
 * class ends the screen.
 */
package com.evratia.mplanet.sample;

import android.app.Activity;
import android.os.Bundle;

/**
 * <pre>
 * 기준 정보 동기화(InitTask)를 실행하는 화면. 끝나면 InitTask 가 화면을 닫는다.
 * </pre>
 */
public class InitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_init", "layout", getPackageName()));

		new InitTask().execute(this);
	}
}
