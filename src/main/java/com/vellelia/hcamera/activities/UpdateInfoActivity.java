/*
 * Lets the user edit a profile's display name and picture. onCreate fills the form from a UserInfo
 * passed in the "TempUserInfo" extra. The gallery button asks a picker for a square crop written
 * to a temp file, and submit posts the name and optional file on a background task. A successful
 * post returns the new UserInfo to the caller with result code 88 and closes the screen. Reset
 * restores the values held in tempUserInfo, a static field shared by every instance of this
 * screen.
 */
package com.vellelia.hcamera.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.UserInfo;
import com.vellelia.hcamera.parsers.InfoParser;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class UpdateInfoActivity extends CoreActivity implements OnClickListener {

	/**
	 * Holds the server's reply. PostUserInfo writes it on the background thread and reads it back
	 * in onPostExecute.
	 */
	UserInfo userInfo = null;
	
	// ImageLOader object
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions optionsDisplayImage;
	
	// File for upload display picture
	File fileDisplayImage;
	
	// username user to update
	String username_contest;
	
	// temp UserInfo 
	private static UserInfo tempUserInfo;
	
	// references
	private EditText info_displayname;
	private ImageView info_displayimage;
	private Button bt_gallery_update;
	private Button bt_reset_info_update;
	private Button bt_submit_info_update;
	/**
	 * The picture address shown in onCreate: the stored picture, or a per-username default when
	 * the stored one is empty.
	 */
	String url;
	// end references
	
	@Override
	protected void initController() {
		
	}

	@Override
	protected void initValue() {
		
	}

	@Override
	protected void cleanUp() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_update_info);
		
		// ImageLoader initialize
		optionsDisplayImage = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_person) // resource or drawable
			.showStubImage(R.drawable.default_person) // resource or drawable
			.cacheInMemory()
			.cacheOnDisc()
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		// get username contest from SharedPreferences
		username_contest = SharedPrefs.getPreferenceString(this, "username_contest", "");
		
		info_displayimage = (ImageView) findViewById(R.id.iv_info_displayimage);
		info_displayname = (EditText) findViewById(R.id.et_info_displayname);
		bt_gallery_update = (Button) findViewById(R.id.bt_gallery_update);
		bt_reset_info_update = (Button) findViewById(R.id.bt_reset_info_update);
		bt_submit_info_update = (Button) findViewById(R.id.bt_submit_info_update);
		bt_gallery_update = (Button) findViewById(R.id.bt_gallery_update);
		
		bt_gallery_update.setOnClickListener(this);
		bt_reset_info_update.setOnClickListener(this);
		bt_submit_info_update.setOnClickListener(this);
		bt_gallery_update.setOnClickListener(this);
		
		// Only this extra sets tempUserInfo; reset and submit read it later.
		if (getIntent().hasExtra("TempUserInfo")) {
			tempUserInfo = (UserInfo) getIntent().getSerializableExtra("TempUserInfo");
			// An empty picture string falls back to SharedInfo's default picture for that
			// username.
			if (tempUserInfo.getDisplay_picture().length() < 1) {
				url = SharedInfo.getProfileDefault(this, tempUserInfo.getUsername());
			} else {
				url = tempUserInfo.getDisplay_picture();
			}
			imageLoader.displayImage(url, info_displayimage, optionsDisplayImage);
			info_displayname.setText(tempUserInfo.getDisplay_name());
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.bt_reset_info_update:
			// Reset also drops any picked file, so a later submit goes ahead only if the name
			// differs from the stored one.
			info_displayname.setText("" + tempUserInfo.getDisplay_name());
			fileDisplayImage = null;
			try {
				imageLoader.displayImage(
						tempUserInfo.getDisplay_picture(),
						info_displayimage, optionsDisplayImage);
			} catch (Exception e) { }
			break;
		case R.id.bt_submit_info_update:
			// Submit needs a non-blank name and some change. For example, "Ann " against a stored
			// "Ann" with no new picture compares equal once trimmed, so nothing is sent. A new
			// picture alone is enough.
			if (!(info_displayname.getText().toString().trim().length() == 0)
					&& !((fileDisplayImage == null) && (info_displayname
							.getText().toString().trim().equals(tempUserInfo.getDisplay_name().trim())))) {
				new PostUserInfo().execute("");
			}	
			break;

		case R.id.bt_gallery_update:
			// Asks any picker for an image, with crop extras for a 1:1 square scaled to 768 by
			// 768. It is saved as JPEG to the location from FileSystemManager rather than returned
			// in the result.
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX and outputY are the dimensions of the image to crop
			intent.putExtra("outputX", 768);
			intent.putExtra("outputY", 768);
			intent.putExtra("scale", true);
			
			intent.putExtra("return-data", false);
		
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileSystemManager.getTempImageInfo());
			intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
			
			// Request code 3 is matched in onActivityResult.
			startActivityForResult(intent, 3);

			overridePendingTransition(0, 0);
			break;	
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// The image is read from the file FileSystemManager.getTempInfoFile returns, not from the
		// intent. A result with no extras leaves fileDisplayImage unchanged.
		if (requestCode == 3) {
			if (data != null && data.getExtras() != null) {
				fileDisplayImage = FileSystemManager.getTempInfoFile();
				Bitmap bm = BitmapFactory.decodeFile(fileDisplayImage.getAbsolutePath()) ;
				info_displayimage.setImageBitmap(bm);
			}
		}
		
	}
	
	/**
	 * Posts the form in the background, with a progress dialog shown before the request and
	 * dismissed after it.
	 */
	class PostUserInfo extends AsyncTask<String, Integer, UserInfo> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog("", getString(R.string.loading), false);
		}

		@Override
		protected UserInfo doInBackground(String... params) {
			try {
				// The name goes as typed, untrimmed. fileDisplayImage is null when only the name
				// changed.
				userInfo = InfoParser.postUserInfo(username_contest, info_displayname.getText().toString(), fileDisplayImage);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return userInfo;
		}

		@Override
		protected void onPostExecute(UserInfo result) {
			super.onPostExecute(result);
			if (result != null) {
				// A new random cache parameter is stored in SharedInfo, but only after a
				// successful post.
				SharedInfo.cacheRandom = SharedInfo.PARAM_NOCACHE
						+ SharedInfo.getRandomIntForCache();
				Intent intent = new Intent();
				intent.putExtra("userupdate", userInfo);
				setResult(88, intent);
				finish();
			} else {
				Toast.makeText(UpdateInfoActivity.this, "submit fail", Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on both paths; on success this happens after finish has been
			// called.
			dismissProgressDialog();
		}
		
	}

}
