/*
 * Drives the screen where a captured photo is captioned and shared to Facebook, Twitter, the
 * MyLife service and the current contest. initValue loads the image path and asks for the current
 * contest, and onHttpSuccess stores its id and banner. The share button checks the chosen channels
 * and caption, then runs ShareSocialTask off the main thread; a contest share first resolves a
 * province from the stored coordinates. Results come back through the main-thread Handler bhan and
 * through ShareSocialTask.onPostExecute, which show confirm dialogs. The dialogs' request codes
 * are routed to the shared listener, which decides what screen opens next.
 */
package com.vellelia.hcamera.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.AccessBlockingActivity;
import com.vellelia.hcamera.activities.CameraPreviewActivity;
import com.vellelia.hcamera.activities.LearnMoreActivity;
import com.vellelia.hcamera.activities.SettingsActivity;
import com.vellelia.hcamera.activities.TwitterLoginActivity;
import com.vellelia.hcamera.datamodels.CurrentContestData;
import com.vellelia.hcamera.datamodels.ShareResponse;
import com.vellelia.hcamera.parsers.ContestParser;
import com.vellelia.hcamera.parsers.ProfileParser;
import com.vellelia.hcamera.parsers.ShareParser;
import com.vellelia.hcamera.parsers.SubmitContestParser;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.DeviceUtility;
import com.vellelia.hcamera.utils.GeoProvince;
import com.vellelia.hcamera.utils.Logger;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.SharedPrefs;
import com.vellelia.hcamera.utils.TimeUtility;
import com.vellelia.hcamera.views.SharePhotoView;

import http.connection.UtilHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

/**
 * This controller manages sharing of the reviewed photo.
 * 
 * @see Session
 * @see http.connection.UtilHttpConnection
 * @see http.connection.UtilHttpConnection.OnHttpListener
 */
@SuppressLint("HandlerLeak")
public class SharePhotoController extends CoreController implements ApplicationConfigs, UtilHttpConnection.OnHttpListener {

	/**
	 * These codes are sent as Handler messages to bhan and are also reused as confirm-dialog
	 * request codes, so the listener can tell which dialog was closed.
	 */
	public static final int KEYPOST_FAIL = 404;
	public static final int KEYPOST_SUCCESS = 200;
	public static final int SHARE_CONTEST_COMPLETE = 202;
	private CoreFragmentActivity fbAct;
	private static final String TAG = "HCamera:SharePhoto";
	public  SharePhotoView mView;
	public String id;
	public String token;
	/**
	 * Counts presses of the Twitter button; its parity picks whether the next press turns Twitter
	 * sharing off (even) or on (odd).
	 */
	int status_pressed_tw=0;
	
	public boolean isNetworkOn = false;
	//for the current contest request
	UtilHttpConnection connection;
	int status = 0;
	/**
	 * Request codes for confirm dialogs that the listener does not act on. MSG_NOT_TRUE is a
	 * Handler message code instead.
	 */
	private static final int REQ_NO_LOCATION=301;
	private static final int REQ_NON_TRUE=302;
	private static final int MSG_NOT_TRUE=405;
	String imagePath;
	File file_post;
	boolean isFacebookOn;
	boolean isTwitterOn;
	boolean isTrueLifeOn;
	boolean isContestOn;
	private int contestId;
	double latitude;
	double longitude;
	String mProvince;
	ProgressDialog progressDialog;	
	int is_facebook = 0;
	/**
	 * Constructor of SharePhotoController
	 * 
	 * @param act_: An activity extends {@link com.vellelia.hcamera.CoreFragmentActivity}
	 * @see com.vellelia.hcamera.CoreController#CoreController(CoreFragmentActivity)
	 */
	public SharePhotoController(CoreFragmentActivity act_) {
		super(act_);
	}

	public SharePhotoController(CoreActivity act_) {
		super(act_);
	}


	@Override
	protected void initView() {
		fbAct = fragAct;
		mView = new SharePhotoView(fragAct);
	
		mView.setController(this);
		mView.btTwitter.setVisibility(View.GONE);
	}

	@Override
	protected void initValue() {
		// Read once here; GetCurrentContestTask later uses it to decide whether to retry.
		isNetworkOn = UtilHttpConnection.chkNetworkConnect(fbAct);
		
		/**
		 * get path image from camera
		 */
		imagePath = fbAct.getIntent().getStringExtra("image_path");
		// Without an "image_path" extra a fixed file path is used, so file_post is never null
		// after this method.
		if(imagePath == null){
			imagePath="/mnt/sdcard/girl_swear_icon.png";
		}
		
		file_post = new File(imagePath);
		mView.setImagePath(file_post);
		
		// The timestamp parameter makes each contest request URL distinct. The reply arrives in
		// onHttpSuccess.
		String url = SharedInfo.URL_CURRENT_CONTEST+"&timestamp="+TimeUtility.getRequestTimestamp();
		connection = ContestParser.getConnectionInstance(fbAct, this, 60000);
		connection.setURL(url, "LiveFeedOpen");
		connection.send(false,1);
		
		
	}
	@Override
	public void cleanUp() {
		
	}

	@Override
	public void onClick(View view) {

		int viewId = view.getId();
	
		switch (viewId) {
		case R.id.img_gotocontest :
			// The value read here is never used. The contest icon always opens
			// AccessBlockingActivity.
			String contestid = SharedPrefs.getPreferenceString(fbAct,"username_contest","");
			
			Intent intentAccessBlocking = new Intent(fragAct,AccessBlockingActivity.class);
			fbAct.startActivity(intentAccessBlocking);
			break;
			
		case R.id.iv_mylife_learn_more:
			Logger.logEvent(fragAct, "learn_more");
			Intent intentLearnMore = new Intent(fbAct,LearnMoreActivity.class);
			fbAct.startActivity(intentLearnMore);
			break;
			
		case R.id.bt_share:
			
			fbAct.checkInternet();
			fbAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
			// The social flags are re-read from preferences on every press, so toggles made on
			// other screens take effect here.
			isFacebookOn = SharedPrefs.getPreferenceBoolean(fbAct, "facebook_on",false);
			isTwitterOn = SharedPrefs.getPreferenceBoolean(fbAct, "twitter_on",false);
			
			// At least one channel must be on. The Facebook and Twitter flags come from
			// preferences, while the MyLife and contest flags come from this controller's fields.
			if(isFacebookOn==false&&isTwitterOn==false&&(!isTrueLifeOn)&&(!isContestOn)){
				Toast toast=Toast.makeText(fbAct, "Please connect social setting", Toast.LENGTH_SHORT);
				toast.show();
				return ;
			}
			// A null or empty caption stops the share before any dialog or network work.
			if(mView.getStringCaption()==null||
					(mView.getStringCaption()!=null&&mView.getStringCaption().length()<1)){
				Toast toast=Toast.makeText(fbAct, "Please enter your caption", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
			if(isContestOn){
				
				// checkGPS only sets isGPSEnable right away when the network location provider is
				// on. When its dialog is shown instead, the call returns first, so this press
				// reads the flag's earlier value.
				checkGPS(fbAct);
				if(isGPSEnable){
					sendShare();
				}
				
			}else{
				// A non-contest share skips the location and province lookup and starts uploading
				// straight away.
				showProgressDialog("", fbAct.getString(R.string.uploading), false);
				new ShareSocialTask().execute(imagePath);
			}
		break;
		
		case R.id.bt_share_truelife:
			// The flag is toggled even when the user is sent to settings. It is only written to
			// preferences and the view when TOKEN_STATUS is 1.
			isTrueLifeOn = !isTrueLifeOn;
			if(SharedInfo.TOKEN_STATUS != 1){
				Intent intentSettings = new Intent(fbAct,SettingsActivity.class);
				fbAct.startActivityForResult(intentSettings, 202);
			}else{
				SharedPrefs.setPreference(fbAct, SharedInfo.state_mylife, isTrueLifeOn);
				mView.setTrueLife(isTrueLifeOn);
				// Writing "pressed" marks that the user has chosen a channel by hand, which makes
				// setupShareButtons use the stored states instead of turning channels on by
				// default.
				SharedPrefs.setPreference(fbAct, SharedInfo.IS_FIRST_OPEN_APP,"pressed");
			}
			
		break;
			
		case R.id.iv_current_contest:
			
			// currentContestData is set by onHttpSuccess or GetCurrentContestTask. Before either
			// runs, tapping the banner does nothing.
			if(currentContestData != null){
				String urlBanner = currentContestData.getUrl();
				if(urlBanner != null && urlBanner.length() > 0){
					Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBanner));
					fbAct.startActivity(viewIntent);
				}
			}
			
			
			break;
			
		case R.id.img_enable_contest:
			isContestOn = !isContestOn;
			String contestid_ = SharedPrefs.getPreferenceString(fbAct,"username_contest","");
			// Any non-empty contest user name allows the toggle to be saved. Without one, the user
			// is sent to AccessBlockingActivity and the new flag value is not persisted.
			if(contestid_.length()>0){
					SharedPrefs.setPreference(fbAct, SharedInfo.state_contest, isContestOn);
					mView.setEnableContest(isContestOn);
					SharedPrefs.setPreference(fbAct, SharedInfo.IS_FIRST_OPEN_APP,"pressed");
			}else{
				Intent intentAccessBlocking_ = new Intent(fragAct,AccessBlockingActivity.class);
				intentAccessBlocking_.putExtra("finished", "finished");
				fbAct.startActivity(intentAccessBlocking_);
			}
			
		break;
		
		case R.id.bt_share_twitter:
			
				// With a restored session, the first press (counter 0, even) turns Twitter off and
				// the second (counter 1) turns it on. Without a session the login screen opens and
				// the counter does not change.
				if(SharedInfo.is_restoreTwitterSession){
					if(status_pressed_tw%2==0){
						mView.btTwitter.setBackgroundResource(R.drawable.bt_twitter_unselected);
						SharedPrefs.setPreference(fbAct, "twitter_on", false);
					}else{
						mView.btTwitter.setBackgroundResource(R.drawable.bt_twitter_selected);
						SharedPrefs.setPreference(fbAct, "twitter_on", true);
					}
					status_pressed_tw++;
					}else{
						fbAct.startActivity(new Intent(fbAct,
								TwitterLoginActivity.class));
				}
		
			break;
		}
	}
	
	/**
	 * The progress dialog opens before the lookup. The listener closes it on failure, and on
	 * success it is closed later in ShareSocialTask.onPostExecute or by a bhan message.
	 */
	private void sendShare(){
		showProgressDialog("", fbAct.getString(R.string.uploading), false);
		GeoProvince geoProvince = new GeoProvince();
		GeoProvince.GeoLocationListener listener = new GeoProvince.GeoLocationListener() {
			
			@Override
			public void onFail(String error) {
				dismissProgressDialog();
			}
			
			@Override
			public void getGeoSuccess(String province) {
				// The upload starts only when a non-empty province comes back. mProvince is then
				// sent with the contest submission.
				if(province != null && province.length() > 0){
					mProvince = province;
					new ShareSocialTask().execute(imagePath);
				}
			
			}
		};
		
		// Coordinates of exactly 0,0 mean setLocation never got a fix, so the user is told there
		// is no location and nothing is uploaded.
		if(latitude == 0 && longitude == 0 && isContestOn){
			dismissProgressDialog();
			showConfirmDialog(fbAct.getString(R.string.no_location), fbAct.getString(R.string.ok), null, null, REQ_NO_LOCATION);
		
		}else{
			geoProvince.getProvince(""+latitude, ""+longitude, listener);
		}
	}
	
	/**
	 * Set by checkGPS, either at once or when the user answers its dialog. onClick reads it to
	 * decide whether to call sendShare.
	 */
	public boolean isGPSEnable = false;
	private void checkGPS(final Context mContext)
    {
		LocationManager manager;
		manager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
		boolean statusOfGPS_n_W = true;
	    // Only the network provider is checked, not the GPS provider, despite the dialog text.
	    statusOfGPS_n_W = manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	    if(statusOfGPS_n_W==false){
	    	AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
	    	alertDialog.setTitle("GPS disable");
	    	alertDialog.setMessage("Do you want to enable to GPS?");
	    	
	    	alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

	    	        public void onClick(DialogInterface dialog, int which) {
	    	        	// Choosing Yes sets the flag before the location settings screen opens, so
	    	        	// the next share press goes ahead whether or not the user enables anything
	    	        	// there.
	    	        	isGPSEnable = true;
	    	                  Intent intent = new Intent();
	    	                  intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);                      
	    	                  mContext.startActivity(intent);
	    	                  
	    	        }

	    	});

	    	alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

	    	        public void onClick(DialogInterface dialog, int id) {
	    	                isGPSEnable = false;
	    	        }
	    	});
	    	        
	    	alertDialog.show();
	    }
	    else{
	    	isGPSEnable = true;
	    }
    }
	
	/** set share buttons */
	public void setupShareButtons(){
		
		
		// Decides the starting state of each channel. A channel is allowed only when its
		// precondition holds (a saved Facebook flag, TOKEN_STATUS 1, or a contest period with a
		// contest user name longer than one character). It then uses the stored per-channel state,
		// unless IS_FIRST_OPEN_APP is still empty, in which case the channel is switched on and
		// that state is saved.
		isFacebookOn = SharedPrefs.getPreferenceBoolean(fbAct, "facebook_on",false);
		isTwitterOn = SharedPrefs.getPreferenceBoolean(fbAct, "twitter_on",false);
		if(SharedInfo.TOKEN_STATUS == 1){
			isTrueLifeOn = true;
		}else{
			isTrueLifeOn = false;
		}
		
		String contestid = SharedPrefs.getPreferenceString(fbAct,"username_contest","");
		boolean isContestPeriod = SharedPrefs.getPreferenceBoolean(fbAct, "isperiod",false);
		if(isContestPeriod){
			// The name must be longer than one character here, while onClick accepts any non-empty
			// name.
			if(contestid.length() > 1 ){
				isContestOn = true;
			}else{
				isContestOn = false;
			}
		}else{
			isContestOn = false;
		}
		
		
		mView.setEnableContest(isContestOn);
		mView.setFacebook(isFacebookOn);
		mView.setTwitter(isTwitterOn);
		mView.setTrueLife(isTrueLifeOn);
		
		if(isContestOn){
			boolean state = SharedPrefs.getPreferenceBoolean(fbAct, SharedInfo.state_contest, false);
			mView.setEnableContest(state);
			isContestOn=state;
			String firsttime = SharedPrefs.getPreferenceString(fbAct,SharedInfo.IS_FIRST_OPEN_APP,"");
			// Only true when the first-open marker is empty. For example, "" turns the contest on
			// and saves true, but "pressed" keeps whatever state_contest holds.
			if(!(firsttime.length()>0)&&!firsttime.equalsIgnoreCase("pressed")&&contestid!=null&&contestid.length()>0){
				mView.setEnableContest(true);
				isContestOn=true;
				SharedPrefs.setPreference(fbAct, SharedInfo.state_contest, true);
			}
		}
		
		if(isFacebookOn){
			boolean state = SharedPrefs.getPreferenceBoolean(fbAct, SharedInfo.state_facebook, false);
			mView.setFacebook(state);
			isFacebookOn=state;
			String firsttime = SharedPrefs.getPreferenceString(fbAct,SharedInfo.IS_FIRST_OPEN_APP,"");
			// The empty if-body means the else branch runs only when the first-open marker is
			// empty.
			if(firsttime.length()>0||firsttime.equalsIgnoreCase("pressed"));
			else{
				Session session = Session.getActiveSession();
				// An open session with a non-empty access token is required before Facebook is
				// switched on by default.
				if (session != null && session.isOpened()) {
					token = session.getAccessToken();
					
					if(token!=null&&token.length()>0){
						mView.setFacebook(true);
						isFacebookOn=true;
						
						SharedPrefs.setPreference(fbAct, SharedInfo.state_facebook, true);
					}
					
				}
			}
		}
		if(isTrueLifeOn){
			boolean state = SharedPrefs.getPreferenceBoolean(fbAct, SharedInfo.state_mylife, false);
			mView.setTrueLife(state);
			isTrueLifeOn=state;
			String firsttime = SharedPrefs.getPreferenceString(fbAct,SharedInfo.IS_FIRST_OPEN_APP,"");
			// Same first-open rule as the contest branch, plus a valid token (TOKEN_STATUS 1)
			// before MyLife is switched on by default.
			if(!(firsttime.length()>0)&&!firsttime.equalsIgnoreCase("pressed")&&SharedInfo.TOKEN_STATUS == 1){
				mView.setTrueLife(true);
				isTrueLifeOn=true;
				SharedPrefs.setPreference(fbAct, SharedInfo.state_mylife, true);
			}
		}
	
	}
	
	/**
	 * Runs the uploads off the main thread. doInBackground returns only the MyLife response;
	 * Facebook, Twitter and contest results reach bhan as messages.
	 */
	class ShareSocialTask extends AsyncTask<String, Integer, ShareResponse>{
		
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			

			@Override
			protected ShareResponse doInBackground(String... posts) {
				ShareResponse result = null;
				// The contest submission always runs first, whatever the MyLife token state, and
				// share_contest itself checks isContestOn.
				share_contest();
				// With no access token, MyLife sharing is still tried when it is on. The MyLife
				// upload always runs before the Facebook and Twitter post.
				if(SharedInfo.ACCESS_TOKEN.equals("")){
					
					if(isTrueLifeOn){
						result = shareToMyLife();
						if(result != null)result.getStatusCode();
						shareFacebook_twitter();
					}else if(isFacebookOn||isTwitterOn){
						shareFacebook_twitter();
					}
				}else{
					/** Legal token */
					if(SharedInfo.TOKEN_STATUS == 1){
						
						if(isTrueLifeOn){
							result = shareToMyLife();
							if(result != null)result.getStatusCode();
							shareFacebook_twitter();
						}else if(isFacebookOn||isTwitterOn){
							shareFacebook_twitter();
						}
						
					}
					else if(SharedInfo.TOKEN_STATUS == 2){
						// Status 2 triggers a fresh check of the token with ProfileParser, and the
						// result replaces the global status for later shares.
						SharedInfo.TOKEN_STATUS = ProfileParser.checkToken(SharedInfo.ACCESS_TOKEN);
						/** Expired or unchecked token: Facebook and Twitter need none */
						if(SharedInfo.TOKEN_STATUS != 1){
							shareFacebook_twitter();
						}
						else if(SharedInfo.TOKEN_STATUS == 1 ){
							if(isTrueLifeOn){
								result = shareToMyLife();
								if(result != null)result.getStatusCode();
								shareFacebook_twitter();
							}else if(isFacebookOn||isTwitterOn){
								shareFacebook_twitter();
							}
						}
					}else{
						// Any other status skips MyLife and posts only to Facebook and Twitter.
						shareFacebook_twitter();
					}
				}
				
				return result;
			}
			
			
			@Override
			protected void onPostExecute(ShareResponse result) {
				super.onPostExecute(result);
				
				// The progress dialog is closed here for every outcome, even while contest or
				// social posts may still send their messages to bhan.
				dismissProgressDialog();
				// show popup to user;
				String msg = "";
				String ok = fbAct.getString(R.string.ok);
				int statusCode = 0;
				
				if(result != null){
					statusCode = result.getStatusCode();
					
				
					switch (statusCode) {
					case 400:msg = fbAct.getString(R.string.bad_request_400);break;
					case 401:
					case 402:	
						// For 401 and 402 the message depends on whether a mobile number was saved
						// earlier. With none, the user is asked to turn on mobile data.
						String msisdn = SharedPrefs.getPreferenceString(fbAct, "msisdn", "");
						if(!"".equals(msisdn))
							msg = fbAct.getString(R.string.not_trueh_401_402);
						else
							msg = fbAct.getString(R.string.turn_on_3g);
						break;
					case 403:msg = fbAct.getString(R.string.bad_request_400);break;
					case 404:msg = fbAct.getString(R.string.not_member_404);break;
					case 405:msg = fbAct.getString(R.string.bad_request_400);break;
					case 406:msg = fbAct.getString(R.string.bad_request_400);break;
					case 407:msg = fbAct.getString(R.string.bad_request_400);break;
					case 200:
						
						msg = fbAct.getString(R.string.complete_200);
						TelephonyManager telephoneMgr = (TelephonyManager)fbAct.getSystemService(Context.TELEPHONY_SERVICE);
						// On success the SIM serial number is saved, but only when the telephony
						// service returns one.
						String simSN = telephoneMgr.getSimSerialNumber();
						if(simSN != null){
							SharedPrefs.setPreference(fbAct, "sim_sn", simSN);
							
						}
						
						HashMap<String,String> paramsShare = new HashMap<String,String>();
						paramsShare.put("type", "share_mylife");
						FlurryAgent.logEvent("sharing",paramsShare);
						// An empty saved sso_id marks the share as "auto" in analytics; otherwise
						// it is logged as "exist".
						if("".equals(SharedPrefs.getPreferenceString(fbAct, "sso_id", ""))){
							HashMap<String,String> paramsMylife = new HashMap<String,String>();
							paramsMylife.put("type", "share_mylife_auto");
							Logger.logEvent(fragAct, "share_mylife", paramsMylife);
						}else{
							HashMap<String,String> paramsMylife = new HashMap<String,String>();
							paramsMylife.put("type", "share_mylife_exist");
							Logger.logEvent(fragAct, "share_mylife", paramsMylife);
						}
						
						// One parameter map is reused, so its "type" is overwritten before each
						// sharing event.
						if(isFacebookOn){
							paramsShare.put("type", "share_facebook");
							Logger.logEvent(fragAct, "sharing",paramsShare);
						}if(isTwitterOn){
							paramsShare.put("type", "share_twitter");
							Logger.logEvent(fragAct, "sharing",paramsShare);
						}
						
						break;
					default:msg = fbAct.getString(R.string.http_error);
					break;
					
					}
					
					String body = statusCode+" "+result.getStatusText()+" - "+result.getDescription();
				}else{
					if(isTrueLifeOn){
						// A null result with MyLife on means no response. It becomes code 999,
						// which makes the listener clear the login and open settings, but only
						// when a token exists and TOKEN_STATUS is 0.
						if(!(SharedInfo.ACCESS_TOKEN.equals(""))&&SharedInfo.TOKEN_STATUS == 0){
							statusCode = 999;
							msg = fbAct.getString(R.string.please_login_999);
						}else{
							msg = fbAct.getString(R.string.http_error);
						}
					}
				
				}
				// The result dialog is shown only for MyLife shares made without the contest.
				// Contest outcomes are reported through bhan instead.
				if(!isContestOn){
					if(isTrueLifeOn)
						showConfirmDialog(msg, ok, null, null, statusCode);
				}
				
				
			}
		
	}
	
	/**
	 * Wraps the text as "n#text#m" with two random numbers from 1 to 999999, adds a key character
	 * to each character, and then Base64-encodes the bytes twice. An empty key would make the
	 * modulo below fail.
	 */
	public String encrypt(String string, String key) {
		Random rand = new SecureRandom();
		/* Generate random number between 1 to 999999 */
		int firstnum = rand.nextInt(999999) + 1;
		int secondnum = rand.nextInt(999999) + 1;
		
		string = firstnum + "#" + string+ "#" + secondnum;
		
		byte[] result = new byte[string.length()];
		/* Add key characters to message characters; the key index wraps to the end when negative */
		for (int i = 0; i < string.length(); i++) {
			// The key index lags by one and wraps. With key length 4, i=0 gives -1 and so key
			// position 3, while i=1 gives position 0 and i=4 gives position 3 again.
			int keyIndex = (i % key.length()) - 1;
			char keych;
			if (keyIndex < 0)
				keych = key.charAt(key.length() + keyIndex);
			else
				keych = key.charAt(keyIndex);
			// The sum of the two chars is cast to byte, so only its low 8 bits are kept.
			result[i] = (byte) (string.charAt(i) + keych);
		}
		/* Convert result to Base64, replace invalid charater by valid charater */
		return Base64.encodeToString(Base64.encode(result, Base64.DEFAULT), Base64.DEFAULT).replace("+",
				"-").replace("/", "_").replace("=", ",");
	}
	/**
	 * Builds the MyLife share request: a JPEG of the photo, the mobile number if one can be found,
	 * and a "#"-joined string of timestamp, key, channel, device and IP scrambled with encrypt.
	 * This runs on ShareSocialTask's background thread.
	 */
	private ShareResponse shareToMyLife() {
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
		
		
		// If the file cannot be decoded, imageData is empty and an empty image string is sent.
		if (bitmap != null)
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
		byte[] imageData = bos.toByteArray();
		
		// Seconds since the epoch, not milliseconds.
		long timestamp = System.currentTimeMillis() / 1000;
		String key = "YOUR_SHARE_KEY";
		String channel = "app";
		String device = Build.MANUFACTURER + "_" + Build.MODEL;
		String ip = SharedInfo.getLocalIpAddress();
		String encryptStr = timestamp + "#" + key + "#" + channel+"#" + device + "#" + ip;
		String x_msisdn = NetworkUtility.getMSISDNMobileIfPossible(fbAct);
		// The TRUEH marker is sent only when a mobile number was found.
		String is_trueh = "".equals(x_msisdn) ? "" : "TRUEH";
		String method = "share_photo";
		String image = Base64.encodeToString(imageData, Base64.DEFAULT);
		
		
		String access_trans = encrypt(encryptStr, key);
		
		String user_id = SharedPrefs.getPreferenceString(fbAct, "sso_id", "");
		String access_token = SharedPrefs.getPreferenceString(fbAct, "access_token", "");
		String description = mView.getStringCaption()+" via HCamera+";
		String social_share = "";
		String format = "json";
		
		
		ShareResponse result = ShareParser.postShareMyLife(method, image, x_msisdn, is_trueh, access_trans, user_id, access_token, description, social_share, format);
		return result;
	}
	
	public void showProgressDialog(final String title, final String message, final boolean cancelable){
		// Always posted to the UI thread, because callers include the background task and the geo
		// listener. The new dialog replaces the progressDialog reference.
		fbAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					progressDialog = ProgressDialog.show(fbAct, title,message, true,cancelable);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
	}
	
	public void dismissProgressDialog(){
		fbAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					// Dismisses only a dialog that is showing and then clears the reference, so
					// repeated calls are harmless.
					if(isProgressDialogShowing()){
						progressDialog.dismiss();
						progressDialog = null;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		});
	}
	
	public boolean isProgressDialogShowing(){
		return progressDialog!=null?progressDialog.isShowing():false;
	}
	
	/**
	 * Update the view of twitter 
	 * 
	 * @param is_tw indicate if the button is selected
	 */
	public void updateViewtwitter(boolean is_tw){
		// Only changes the button image. The twitter_on preference and status_pressed_tw are left
		// as they are.
		if(is_tw){
			mView.btTwitter.setBackgroundResource(R.drawable.bt_twitter_selected);
		}else{
			mView.btTwitter.setBackgroundResource(R.drawable.bt_twitter_unselected);
		}
	}
	
	private void share_contest(){
		// contestId is set only from a parsed contest response, and a value of -1 makes this
		// method fetch the contest again instead of submitting.
		if(contestId == -1){
			new GetCurrentContestTask().execute("");
		}else{
			if(isContestOn){
				String contestid = SharedPrefs.getPreferenceString(fbAct, "username_contest","");
				String caption = mView.getStringCaption();
				
				try {
					String MSISDN = SharedPrefs.getPreferenceString(fbAct, "msisdn", "");
					String mCarrier = DeviceUtility.getCarrierName(fbAct);
					
					// A contest entry needs both a saved mobile number and a carrier name.
					// Otherwise bhan gets MSG_NOT_TRUE, which shows the not-eligible dialog.
					if (MSISDN.length() > 0 && mCarrier.length() > 0){
						// The parser is given bhan, so it reports its own result to the handler as
						// a message.
						SubmitContestParser.postShareSocial(latitude+"", longitude+"", mProvince, MSISDN, mCarrier, contestid, caption, file_post,bhan,contestId);
					}else{
						bhan.sendEmptyMessage(MSG_NOT_TRUE);
						
					}
						
						
				} catch (JSONException e) {
					Log.e("api share contest:", "api change format");
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				
				
			}
		
		}
	}
	private void shareFacebook_twitter(){
		if(isFacebookOn||isTwitterOn){
			// The Twitter token pair comes from the "twitter-session" preferences file, and the
			// Facebook token and user id from separate stores. Missing Twitter tokens default to
			// empty strings.
			SharedPreferences savedSession = fbAct.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
			String twtoken=savedSession.getString("token", "");
			String twtoken_secret=savedSession.getString("token_secret", "");
			String id =SharedInfo.graphUser.getId();
			String token =SharedPrefs.getPreferenceString(fbAct, "facebook_token", "");
			
			boolean is_tw=SharedPrefs.getPreferenceBoolean(fbAct, "twitter_on",false);
			boolean is_fc=SharedPrefs.getPreferenceBoolean(fbAct, "facebook_on",false);
			// Each network's flag is sent as the string "1" or "0" from the current preferences.
			String id_tw="0",id_fc="0";
			if(is_tw)
				id_tw="1";
			
			if(is_fc)
				id_fc="1";
			
				try {
					// Nothing is posted unless the photo path points to an existing regular file,
					// and in that case no message is sent to bhan.
					if(file_post.isFile()){
					 ShareParser.postShareSocial(token, id, twtoken,twtoken_secret,
							 ""+id_fc, id_tw, mView.getStringCaption(), file_post,bhan);
					}
				} catch (ClientProtocolException e) {
					// Protocol and I/O failures become KEYPOST_FAIL, so the handler shows the
					// failure dialog for plain social shares.
					bhan.sendEmptyMessage(KEYPOST_FAIL);
					e.printStackTrace();
				} catch (IOException e) {
					bhan.sendEmptyMessage(KEYPOST_FAIL);
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Bound to the main looper, so the parsers and background code can post results here and
	 * dialogs are always shown on the UI thread.
	 */
	Handler bhan = new Handler(Looper.getMainLooper()) {
		

		@Override
		public void handleMessage(Message msg) {
			
		switch (msg.what) {
		case KEYPOST_SUCCESS:
			
			// When MyLife or the contest is part of the share, the plain social success dialog is
			// skipped; those flows report success elsewhere.
			if(isContestOn||isTrueLifeOn){
				
			}else
				showConfirmDialog(fbAct.getString(R.string.sharecomplete), fragAct.getString(R.string.ok), null, null, KEYPOST_SUCCESS);
			break;
		
			
		case 1002:
			
			dismissProgressDialog();
			String contestid = SharedPrefs.getPreferenceString(fbAct,"username_contest","");
			// The completion dialog needs a contest user name longer than one character, and its
			// request code sends the user back to the camera in contest mode.
			if(contestid.length()>1){
				showConfirmDialog(fbAct.getString(R.string.sharecomplete), fragAct.getString(R.string.ok), null, null, SHARE_CONTEST_COMPLETE);
			}
			
			break;
		case KEYPOST_FAIL:
		{
			
			// For plain social shares only, the progress dialog is closed and a failure dialog is
			// shown with request code 400, which the listener ignores.
			if(isContestOn||isTrueLifeOn){
				
			}else{
				dismissProgressDialog();
				showConfirmDialog(fbAct.getString(R.string.sharefail), fragAct.getString(R.string.ok), null, null, 400);
			}
		}
			break;
		case MSG_NOT_TRUE:
			showConfirmDialog(fbAct.getString(R.string.non_true), 
					fbAct.getString(R.string.ok), null, null, REQ_NON_TRUE);
			break;
			
		case 1004:
			dismissProgressDialog();
			// The button text here is a literal "ok" rather than the localized string.
			showConfirmDialog(fbAct.getString(R.string.sharefail), "ok", null, null, 400);
			break;
			
			
		}
		}
	};

	/**
	 * Listener or dialog. Implement onConfirmDialogListener to get the dialog result
	 * 
	 * {@link #onConfirmDialogResult(int, int)}
	 * 
	 */
	ListenerDialog listener = new ListenerDialog() {

		@Override
		public void onConfirmDialogResult(int requestCode, int resultCode) {
			// Dispatches on the dialog's request code only, so each button of a dialog triggers
			// the same action.
			Log.d("200", "" +requestCode);
			if (requestCode == KEYPOST_SUCCESS) {
				Intent intentCamera = new Intent(fbAct,CameraPreviewActivity.class);
				// CLEAR_TOP with NEW_TASK brings back the camera screen and removes the screens
				// above it, and this screen is also finished.
				intentCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentCamera.putExtra("clear", true);
				fbAct.startActivity(intentCamera);
				fbAct.finish();

			} else if (requestCode == 999) {
				// Code 999 clears the stored login both in memory and in preferences before
				// opening settings, so the next share starts without a token.
				SharedInfo.ACCESS_TOKEN = "";
				SharedInfo.SSO_ID = "";
				SharedInfo.TOKEN_STATUS = 0;
				SharedPrefs.setPreference(fbAct, "access_token",SharedInfo.ACCESS_TOKEN);
				SharedPrefs.setPreference(fbAct, "sso_id", SharedInfo.SSO_ID);
				
				Intent intentSetting = new Intent(fbAct,SettingsActivity.class);
				fbAct.startActivity(intentSetting);
				
			}else if(requestCode == 808){
				Intent intentSetting = new Intent(fbAct,SettingsActivity.class);
				fbAct.startActivity(intentSetting);
			}else if(requestCode == SHARE_CONTEST_COMPLETE){
				
				isContestOn=true;
				Intent intentCamera = new Intent(fbAct,CameraPreviewActivity.class);
				intentCamera.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentCamera.putExtra("clear", true);
				intentCamera.putExtra("isContest", isContestOn);
				fragAct.startActivity(intentCamera);
				fragAct.finish();
			}
		}
	};

	/**
	 * Show confirm dialog in case have problem
	 * 
	 * @param msg to be shown
	 * @param positive the text shown on positive button.
	 * @param negative the text shown on negative button.
	 * @param neutral the text shown on neutral button.
	 * @param requestCode
	 * @see {@link AlertDialog.Builder#setMessage(String)}
	 * @see {@link AlertDialog.Builder#setPositiveButton(String, DialogInterface.OnClickListener)}
	 * @see {@link AlertDialog.Builder#setNegativeButton(String, DialogInterface.OnClickListener)}
	 * @see {@link AlertDialog.Builder#setNeutralButton(String, DialogInterface.OnClickListener)}
	 */
	public void showConfirmDialog(String msg, String positive, String negative,
			String neutral, final int requestCode) {
		// Dialogs cannot be cancelled, so closing one always goes through a button and the
		// listener. Button results are 111, -111 and 0.
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(fbAct)
				.setMessage(msg).setCancelable(false);

		if (positive != null) {
			builder.setPositiveButton(positive,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listener runs before cancel, so it can start another activity
							// while the dialog is still open.
							listener.onConfirmDialogResult(requestCode, 111);
							dialog.cancel();
						}
					});
		}

		if (negative != null) {
			builder.setNegativeButton(negative,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							listener.onConfirmDialogResult(requestCode, -111);
							dialog.cancel();
						}
					});
		}
		
		if(neutral != null){
			builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onConfirmDialogResult(requestCode, 0);
					dialog.cancel();
				}
			});
		}

		builder.create().show();

	}

	/**
	 * 
	 * Confirm dialog listener. Implement this class and get the result by
	 * {@link #onConfirmDialogResult(int, int)}
	 * 
	 * @see DialogInterface
	 * @see AlertDialog
	 */
	public static abstract class ListenerDialog {

		/**
		 * The onConfirmDialogResult
		 * 
		 * @param requestCode:
		 *            the code passed to showConfirmDialog
		 * @param resultCode:
		 *            the code identify the button on dialog Pressed.
		 * 
		 *            <pre>
		 * positive = 111;
		 * negative = -111;
		 * neutral = 0;
		 * </pre>
		 * 
		 * @see DialogInterface
		 * @see AlertDialog
		 */
		public abstract void onConfirmDialogResult(int requestCode,
				int resultCode);

	}

	@Override
	public void onHttpError(String httpMessage) {
		
	}

	@Override
	public void onHttpSuccess(final String data, String connection_id) {
		// Parses the contest reply requested in initValue. If parsing gives null, nothing changes,
		// and contestId keeps its previous value.
		final CurrentContestData result = ContestParser.parseCurrentContest(data);
		if(result != null){
			contestId = result.getId();
			currentContestData = result;
			fbAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The banner update is posted to the UI thread and uses the result captured in
					// the final local.
					mView.setCurrentContest(result.getBanner());
				}
			});
		}
		
		
	}
	CurrentContestData currentContestData;
	/**
	 * Fetches the contest and then runs share_contest with the new id, doing the submission from
	 * onPostExecute on the main thread.
	 */
	class GetCurrentContestBeforeShareTask extends AsyncTask<String, Integer, CurrentContestData>{

		@Override
		protected CurrentContestData doInBackground(String... params) {
			return ContestParser.getCurrentContest();
		}
		
		@Override
		protected void onPostExecute(CurrentContestData result) {
			super.onPostExecute(result);
			
			if(result != null){
				contestId = result.getId();
				mView.setCurrentContest(result.getBanner());
				share_contest();
			}
		}
		
	}
	
	class GetCurrentContestTask extends AsyncTask<String, Integer, CurrentContestData>{

		@Override
		protected CurrentContestData doInBackground(String... params) {
			return ContestParser.getCurrentContest();
		}
		
		@Override
		protected void onPostExecute(CurrentContestData result) {
			super.onPostExecute(result);
			if(result != null){
				contestId = result.getId();
				mView.setCurrentContest(result.getBanner());
				currentContestData = result;
				
			}else{
				// A null result starts a new fetch each time while isNetworkOn is true. That flag
				// is read only once in initValue, so a lost connection keeps the retries going.
				if(isNetworkOn){
					new GetCurrentContestTask().execute("");
				}
			}
		}
		
		
	}
	
	public void updateImageContent(){
		// Reloads the preview from the same file object, which initValue creates.
		if(file_post != null)
			mView.setImagePath(file_post);
	}
	
	public void setLocation(Location location){
		// A null location leaves the previous coordinates in place. If none ever arrives they stay
		// 0,0, and sendShare then refuses a contest share.
		if(location != null){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}


}
