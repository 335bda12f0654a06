/*
 * Runs the system image picker as soon as it starts. Once an image comes back, it resolves the
 * image's file path and hands it to PhotoEditActivity. It finishes itself after any answer.
 */
package com.vellelia.hcamera.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user pick an image from the gallery and opens it in PhotoEditActivity.
 */
public class PickImageFromGalleryActivity extends Activity {

	private static final int REQUEST_PICK_IMAGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Runs on every onCreate; the activity shows no layout of its own.
		startActivityForResult(intent, REQUEST_PICK_IMAGE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty answer goes straight to finish.
		if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null) {
			Uri _uri = data.getData();

			if (_uri != null) {
				// User had pick an image: a media Uri gives its file through the DATA column, a
				// file Uri is the file itself.
				String imageFilePath = _uri.getPath();
				// The path starts as the Uri's own path. When there is no cursor or no row, that
				// path is what gets passed on.
				Cursor cursor = getContentResolver().query(_uri,
						new String[] { MediaStore.Images.ImageColumns.DATA },
						null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						imageFilePath = cursor.getString(0);
					}
					cursor.close();
				}

				Intent intent = new Intent(this, PhotoEditActivity.class);
				intent.putExtra("image_path", imageFilePath);
				startActivity(intent);
			}
		}
		// The picker screen itself shows nothing, so it closes with any answer.
		finish();
	}
}
