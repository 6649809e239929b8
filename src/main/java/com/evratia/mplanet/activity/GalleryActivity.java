/*
 * Lists every image from the device's external media store, or every video when the "type" extra
 * is exactly "V", and shows them in a grid with a check box in each cell. The checked file paths
 * come back as the "paths" string array. paths and checked are parallel: index i of checked marks
 * paths.get(i). Both are fixed once onCreate's query ends, and the adapter cells read and write
 * checked by position.
 */
package com.evratia.mplanet.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * <pre>
 * 단말의 동영상(type V) 또는 이미지를 골라 그 경로(paths)를 돌려주는 화면
 * </pre>
 */
@SuppressWarnings("deprecation")
public class GalleryActivity extends Activity {

	private final ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Same length as paths and sized after the query, so every grid position has a slot; false
	 * means unselected.
	 */
	private boolean[] checked = null;
	private boolean isVideo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("activity_gallery", "layout", getPackageName()));

		// Any other value, including a missing extra, selects images.
		isVideo = "V".equals(getIntent().getStringExtra("type"));
		Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// 미디어 스토어에서 파일 경로 목록 조회
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Column 0 is the single requested DATA column, the file path.
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		checked = new boolean[paths.size()];

		GridView gridView = (GridView) findViewById(getResources().getIdentifier("gvImageList", "id", getPackageName()));
		gridView.setAdapter(new ImageAdapter());

		findViewById(getResources().getIdentifier("btnGalleryOk", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				// Walks in query order, so the result keeps the grid's order. With nothing
				// checked, an empty array is still returned with RESULT_OK.
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						selected.add(paths.get(i));
					}
				}

				Intent result = new Intent();
				result.putExtra("paths", selected.toArray(new String[selected.size()]));
				setResult(RESULT_OK, result);
				finish();
			}
		});

		findViewById(getResources().getIdentifier("btnGalleryCancel", "id", getPackageName())).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public Object getItem(int position) {
			return paths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Cells are recycled, so every value below is rebound on each call, not only when the
			// cell is inflated.
			View cell = convertView;
			if (cell == null) {
				cell = getLayoutInflater().inflate(getResources().getIdentifier("layout_image", "layout", getPackageName()), parent, false);
			}

			final View cellBg = cell.findViewById(getResources().getIdentifier("llImageCellBg", "id", getPackageName()));
			final CheckBox checkBox = (CheckBox) cell.findViewById(getResources().getIdentifier("chkImage", "id", getPackageName()));
			ImageView imageView = (ImageView) cell.findViewById(getResources().getIdentifier("ivImage", "id", getPackageName()));

			imageView.setImageBitmap(thumbnail(paths.get(position)));
			checkBox.setChecked(checked[position]);
			// An opaque blue background marks a checked cell and a transparent one an unchecked
			// cell, so a recycled cell never keeps another position's highlight.
			cellBg.setBackgroundColor(checked[position] ? 0xFF1E88E5 : Color.TRANSPARENT);

			// Setting a new listener on each bind makes the captured position match the item the
			// cell now shows.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checked[position] = checkBox.isChecked();
					cellBg.setBackgroundColor(checked[position] ? 0xFF1E88E5 : Color.TRANSPARENT);
				}
			});

			return cell;
		}

		/**
		 * Decodes on the UI thread each time a cell is bound; a file that cannot be decoded gives
		 * null and an empty image.
		 */
		private Bitmap thumbnail(String path) {
			if (isVideo) {
				return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads every fourth pixel in each direction, so a 4000 x 3000 photo decodes to 1000 x
			// 750, a sixteenth of the pixels.
			options.inSampleSize = 4;
			return BitmapFactory.decodeFile(path, options);
		}
	}
}
