/*
 * Shows a full-screen image, scaled to fit, downloaded from the URL in the "IMG_ADDR" extra; the
 * download runs in an AsyncTask, and the bitmap is set only on the UI thread.
 */
package com.evratia.mplanet.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.evratia.mplanet.common.Util;

/**
 * <pre>
 * IMG_ADDR 로 전달받은 url 의 이미지를 보여주는 화면
 * </pre>
 */
public class ImgViewerActivity extends Activity {

	private ImageView imageView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imageView = new ImageView(this);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(imageView);

		// 이미지 다운로드는 별도 스레드에서 처리
		new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... urls) {
				return Util.connectionForImg(urls[0]);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the view empty instead of replacing its content.
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute(getIntent().getStringExtra("IMG_ADDR"));
	}
}
