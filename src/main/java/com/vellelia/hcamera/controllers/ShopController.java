/*
 * Runs the shop screen for stickers and frames. On start, LoadShopItemsTask reads the phone
 * number, fetches the item list for the type the intent asked for, and flags items whose folder
 * already exists on disk. downloadItem then runs DownloadFileTask, which saves the zip, extracts
 * it into the sticker or frame folder and renames the result after the encoded file name. For
 * frames it also builds thumbnails. Both tasks report through the activity's dialogs, and they
 * share shopItems, msisdn and downloadingItem with the controller.
 */
package com.vellelia.hcamera.controllers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.datamodels.ShopItem;
import com.vellelia.hcamera.parsers.ShopParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.BitmapHelper;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.views.ShopView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ShopController extends CoreController implements ApplicationConfigs {

	ShopView mView;
	
	/**
	 * Starts empty and is replaced by the parser's list in LoadShopItemsTask; downloadItem and the
	 * download task index into whatever list is current.
	 */
	ArrayList<ShopItem> shopItems = new ArrayList<ShopItem>();
	
	/**
	 * Empty until LoadShopItemsTask fills it. While it is empty, downloadItem refuses to download.
	 */
	String msisdn = "";

	/**
	 * Index of the item passed to the latest downloadItem call. onPostExecute reads it to log the
	 * finished download.
	 */
	int downloadingItem;
	
	public ShopController(CoreActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
		mView = new ShopView(this);
	}

	@Override
	protected void initValue() {
		// The "type" extra picks the catalogue and defaults to 1 when absent. The load task treats
		// 1 as stickers and any other value as frames.
		new LoadShopItemsTask().execute(act.getIntent().getIntExtra("type", 1));
	}
	
	@Override
	public void cleanUp() {
	}
	
	public void downloadItem(int position) {
		long unixTime = System.currentTimeMillis() / 1000L;

		String downloadUrl = shopItems.get(position).getFileUrl();
		// The Unix-seconds prefix keeps names distinct on disk. LoadShopItemsTask drops everything
		// up to the first "-" to get the title back.
		String downloadFileName = unixTime + "-" + shopItems.get(position).getTitle();
		String downloadDestPath;
		String type = shopItems.get(position).getType();
		
		if (type.equals("S")) {
			downloadDestPath = SharedInfo.PATH_STICKERS;
		}
		else {
			downloadDestPath = SharedInfo.PATH_FRAMES;
		}

		// Recorded before the task starts so the completion handler can find this item.
		downloadingItem = position;

		// Encoding makes the title usable as a file name. For example, "1700000000-Summer Set"
		// becomes "1700000000-Summer+Set", and the load task decodes it back to "Summer Set".
		try {
			downloadFileName = URLEncoder.encode(downloadFileName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Downloads are allowed only once a real number was read, meaning not empty and not "n/a".
		// Otherwise the user sees dialog 401 instead.
		String x_oper = (!"".equals(msisdn) && !"n/a".equals(msisdn)) ? "TRUEH" : "";
		
		// Check x_oper
		Log.d("HCameraLog", x_oper);
		if (x_oper.equalsIgnoreCase("TRUEH")) {
			new DownloadFileTask().execute(downloadUrl, downloadFileName, downloadDestPath, type);
		}
		else {
			act.showConfirmDialog(act.getString(R.string.not_trueh_401_402), act.getString(R.string.ok), null, null, 401);
		}
	}
	
	@Override
	public void onClick(View v) {
	}

	class LoadShopItemsTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			act.showProgressDialog("", act.getString(R.string.loading), false);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Runs off the UI thread. The result is kept in the shared field for downloadItem to
			// check later.
			msisdn = NetworkUtility.getMSISDNMobileIfPossible(act);
			
			Log.d("HCameraLog", msisdn);
			
			// A missing connection and a null item list both end in the 404 path, which shows the
			// generic HTTP error dialog.
			if (msisdn.equals("no_connection")) {
				return 404;
			}
			
			int type = params[0];
			shopItems = ShopParser.getShopItems(type);
			
			if (shopItems != null) {
				ArrayList<String> downloadedItemNames = new ArrayList<String>();

				// Picks the same folder downloadItem would have used for this type, so the names
				// listed here match the names that downloads create.
				File currentSetFolder = new File((type == 1) ? SharedInfo.PATH_STICKERS : SharedInfo.PATH_FRAMES);
				File[] currentSets = currentSetFolder.listFiles();

				for (File currentSet : currentSets) {
					try {
						String currentSetName = currentSet.getName();
						// Takes everything after the first "-". With "1700000000-Summer+Set", this
						// gives "Summer+Set", which decodes to "Summer Set". Titles that contain
						// "-" stay whole.
						String shopItemName = currentSetName.substring(currentSetName.indexOf("-") + 1);
						
						shopItemName = URLDecoder.decode(shopItemName, "UTF-8");
						downloadedItemNames.add(shopItemName);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				// Matching is by exact title, so an item counts as downloaded only if a decoded
				// folder name equals its title.
				for (ShopItem shopItem : shopItems) {
					if (downloadedItemNames.contains(shopItem.getTitle())) {
						shopItem.setDownloaded(true);
					}
				}
			}
			else {
				return 404;
			}

			return 200;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			act.dismissProgressDialog();

			String ok = act.getString(R.string.ok);

			switch (result) {
			case 200:
				mView.updateList(shopItems);

				// Only a successful load stores the SIM serial under "sim_sn", and only when the
				// telephony service returns one.
				TelephonyManager telephoneMgr = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE); 

				String simSN = telephoneMgr.getSimSerialNumber();
				if(simSN != null)
					SharedPrefs.setPreference(act, "sim_sn", simSN); 

				break;
				
			case 401:
				mView.updateList(shopItems);
				break;
			default:
				String msg = act.getString(R.string.http_error);
				act.showConfirmDialog(msg, ok, null, null, result);
				break;
			}
		}
	}
	
	class DownloadFileTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			act.showPercentageProgressDialog(act.getString(R.string.downloading), false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String aurl = params[0];
			String filename = params[1] + ".zip";
			// The zip is written under the app's own downloads directory in an "HCamera"
			// subfolder, named after the encoded file name plus ".zip".
			String downloadedZipFileStr = act.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/HCamera/" + filename;
			String downloadDestPath = params[2];

			InputStream input = null;
			OutputStream output = null;
			try { 
				URL url = new URL(aurl);
				URLConnection conexion = url.openConnection();
				conexion.connect();

				int lenghtOfFile = conexion.getContentLength();

				input = new BufferedInputStream(conexion.getInputStream());
				output = new FileOutputStream(downloadedZipFileStr);

				byte data[] = new byte[1024];

				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count; 

					// Sends percent of Content-Length as a string; onProgressUpdate parses it back
					// to an int. Without a length there is no percent.
					if (lenghtOfFile > 0)
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					output.write(data, 0, count);
				}

				// On success the streams are closed here. The finally block closes them again to
				// cover the exception path.
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) { 
				return false;
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException e) {
				}
			}
			
			// Extraction and thumbnailing happen only after the download completes without an
			// exception.
			act.setProgressDialogText(null, act.getString(R.string.extracting));

			String extractedFilePath = FileSystemManager.extractZipFile(downloadedZipFileStr, downloadDestPath, true);
			// Cuts the path back to its parent folder including the slash. Searching from length-2
			// skips a trailing "/". For example, "/x/Frames/set/" finds the slash at index 9 and
			// yields "/x/Frames/".
			String extractedFileFolderPath = extractedFilePath.substring(0, extractedFilePath.lastIndexOf("/", extractedFilePath.length() - 2) + 1);

			// Renames the extracted folder to the encoded name, which is the name the load task
			// decodes to mark items as downloaded.
			FileSystemManager.renameFile(extractedFilePath, extractedFileFolderPath + params[1]);
			
			String type = params[3];

			// Only frames get thumbnails. Each of the Frame_1x1 and Frame_4x3 subfolders is
			// handled separately, and only if it exists.
			if (type.equals("F")) { // is frame
				act.setProgressDialogText(null, act.getString(R.string.create_thumbnail));

				File frame1x1 = new File(extractedFileFolderPath + params[1] + "/Frame_1x1");
				
				if (frame1x1.exists()) {
					File frame1x1Thumb = new File(frame1x1.getPath() + "/thumb");
					
					if (!frame1x1Thumb.exists()) {
						frame1x1Thumb.mkdir();
					}
					
					// Writes a thumbnail into the "thumb" subfolder for each PNG accepted by
					// PngFilter. The filter skips directories, so "thumb" itself is excluded.
					File[] frames = new File(frame1x1.getPath()).listFiles(new PngFilter());
					
					for (File frame : frames) {
						BitmapHelper.saveBitmapAsThumbnail(act, frame.getPath(), frame1x1Thumb.getPath());
					}
				}
				
				File frame4x3 = new File(extractedFileFolderPath + params[1] + "/Frame_4x3");
				
				if (frame4x3.exists()) {
					File frame4x3Thumb = new File(frame4x3.getPath() + "/thumb");
					
					if (!frame4x3Thumb.exists()) {
						frame4x3Thumb.mkdir();
					}
					
					File[] frames = new File(frame4x3.getPath()).listFiles(new PngFilter());
					
					for (File frame : frames) {
						BitmapHelper.saveBitmapAsThumbnail(act, frame.getPath(), frame4x3Thumb.getPath());
					}
				}
			
			}
			
			return true;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			super.onProgressUpdate(progress);

			// Receives the percent string sent from doInBackground, such as "25" for 512 of 2048
			// bytes.
			act.setPercentageProgressDialog(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			act.dismissProgressDialog();

			// Dialog codes 5 and 6 tell the activity which outcome it is confirming. Only a
			// success logs a "download" event with the item's type, title and price.
			if (result) {
				HashMap<String, String> params = new HashMap<String, String>();
				ShopItem item = shopItems.get(downloadingItem);
				
				params.put("type", item.getType());
				params.put("title", item.getTitle());
				params.put("price", item.getPrice());
				
				Logger.logEvent(act, "download", params);
				
				act.showConfirmDialog(act.getString(R.string.download_complete), act.getString(R.string.ok), null, null, 5);
			}
			else {
				act.showConfirmDialog(act.getString(R.string.download_fail), act.getString(R.string.ok), null, null, 6);
			}
		}
	}
	
	/**
	 * Accepts files whose lowercase name ends in "png" and does not contain "._". For example,
	 * "Frame.PNG" passes and "._Frame.png" is rejected.
	 */
	class PngFilter implements FileFilter {
        private String[] extension = new String[]{"png"};

        @Override
        public boolean accept(File pathname) {
        	boolean accept = false;
        	
            if (!pathname.isDirectory()) {
                String tmp = pathname.getName().toLowerCase();         
                
                for (String anExtension: extension) {
                    if (tmp.endsWith(anExtension) && !tmp.contains("._")) {
                    	accept = true;
                    	break;
                    }
                }
            }
            
            return accept;
        }
    }

}
