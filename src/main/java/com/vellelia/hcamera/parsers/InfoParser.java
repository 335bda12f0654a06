/*
 * Fetches and updates a user's profile over HTTP and turns the server's JSON into UserInfo
 * objects. getProfileInfo sends a GET with the username and a timestamp. postUserInfo sends a
 * multipart POST with the new display name and, optionally, a picture. Both hand the trimmed
 * response body to parseUserInfo, which reads its "profile" object. Before upload, the picture
 * file is overwritten with a scaled JPEG and a timestamped copy is sent and then deleted. The
 * static scaler and imageBitmap fields are shared by all calls and still hold the last picture
 * after a post returns.
 */
package com.vellelia.hcamera.parsers;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.vellelia.hcamera.datamodels.UserInfo;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.BitmapScaler;
import com.vellelia.hcamera.utils.FileSystemManager;
import com.vellelia.hcamera.utils.SharedInfo;
import com.vellelia.hcamera.utils.TimeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoParser implements ApplicationConfigs {

    private final static String TAG = "HCamera:InfoParser";
    /**
     * Shared by every call rather than local to postUserInfo; each post with a picture replaces
     * both, and the bitmap stays referenced afterwards.
     */
    private static BitmapScaler scaler;
    private static Bitmap imageBitmap;


    /**
     * This API use to get user's information by username from the server.
     *
     * @param username
     * @return UserInfo object, or null on a network error or an answer with no profile
     */
    public static UserInfo getProfileInfo(String username) {
        UserInfo userInfo = null;

        String url = SharedInfo.URL_PROFILE;
        // The username is percent-encoded so characters such as & or spaces cannot break the
        // query; the timestamp and SharedInfo.cacheRandom follow it directly, with no separator
        // before cacheRandom.
        url += "?username=" + Uri.encode(username) + "&timestamp=" + TimeUtility.getRequestTimestamp() + SharedInfo.cacheRandom;
        Log.d("InfoParser ko", "url " + url);

        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Both the connect wait and the read wait are capped at 60000 ms, so a stalled server
            // ends in an exception caught below and a null result.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpGet);

            // The status code is not checked: any body, including an error page, goes to
            // parseUserInfo, which yields null when it holds no usable profile.
            String xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");
            xmlString = xmlString.trim();
            Log.d(TAG, xmlString);

            userInfo = parseUserInfo(xmlString);
            httpclient.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return userInfo;
    }

    /**
     * This method parses the "profile" object of the response.
     *
     * @param inputdataJSONString
     * @return UserInfo object, or null when the answer holds no profile
     */
    private static UserInfo parseUserInfo(String inputdataJSONString) {
        // A missing "profile" object or any of its three string keys raises JSONException, so the
        // result is all or nothing.
        String DISPLAY_PICTURE = "display_picture";
        String DISPLAY_NAME = "display_name";
        String USERNAME = "username";
        // This empty instance is never returned: it is either replaced by the parsed one or set to
        // null in the catch.
        UserInfo userInfo = new UserInfo();

        try {
            JSONObject mJSONObject = new JSONObject(inputdataJSONString);
            JSONObject dataJSONObject = mJSONObject.getJSONObject("profile");

            String displayPicture = dataJSONObject.getString(DISPLAY_PICTURE);
            String displayName = dataJSONObject.getString(DISPLAY_NAME);
            String username = dataJSONObject.getString(USERNAME);

            userInfo = new UserInfo(displayPicture, displayName, username);

        } catch (JSONException e) {
            e.printStackTrace();
            userInfo = null;
        }

        return userInfo;
    }

    /**
     * This API use to post user's new information.
     *
     * @param username
     * @param display_name
     * @param displayPicture
     * @return userinfo object
     * @throws IOException
     * @throws ClientProtocolException
     */
    public static UserInfo postUserInfo(String username, String display_name, File displayPicture)
            throws ClientProtocolException, IOException {

        String url = SharedInfo.URL_PROFILE;
        UserInfo mUserInfo = null;

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        // BROWSER_COMPATIBLE mode writes the parts as a browser form would; username and
        // display_name always go as text parts, the picture only when one is given.
        MultipartEntity reqEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
        reqEntity.addPart("username", new StringBody(username));
        reqEntity.addPart("display_name", new StringBody(display_name));
        File file = null;
        if (displayPicture != null) {
            // Overwrite the picture with a scaled-down JPEG before uploading a copy of it
            scaler = new BitmapScaler(displayPicture.getPath(), 250);
            // The scaled bitmap is written back over the caller's own file at JPEG quality 90, so
            // the file no longer holds the original picture after this call.
            imageBitmap = scaler.getScaled();
            try {

                FileOutputStream out = new FileOutputStream(
                        displayPicture.getPath());
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();

            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
            }
            // The copy gets a timestamped name next to the original, e.g. /x/a.jpg becomes
            // /x/a.jpgtime12345.png when the timestamp is 12345, so it never shares the source's
            // name.
            file = new File(displayPicture.getAbsolutePath() + "time"
                    + TimeUtility.getRequestTimestampSec() + ".png");
            FileSystemManager.copyfile(displayPicture.getAbsolutePath(),
                    file.getAbsolutePath());
            reqEntity.addPart("display_picture", new FileBody(file));
        }

        httpPost.setEntity(reqEntity);

        // Network errors from here on reach the caller through the declared exceptions instead of
        // producing null.
        HttpResponse response = httpclient.execute(httpPost);
        int httpcode = response.getStatusLine().getStatusCode();

        // The uploaded copy is removed once the request has been sent, whatever the status; when
        // no picture was given file is null and the catch absorbs the resulting exception.
        try {
            file = new File(file.getAbsolutePath());
            file.delete();
        } catch (Exception ex) {

        }
        // Only a 200 response is parsed; any other status returns null.
        if (httpcode == 200) {
            String xmlString = EntityUtils.toString(response.getEntity(),
                    "UTF-8");
            xmlString = xmlString.trim();
            Log.d(TAG, xmlString);
            mUserInfo = parseUserInfo(xmlString);
        }
        httpclient.getConnectionManager().shutdown();

        return mUserInfo;
    }
}
