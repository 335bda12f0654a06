/*
 * Talks to the account server with an access token: checkToken asks whether the token is still
 * authorised, and getProfileInfo downloads the user's profile. Each request is a GET with the
 * token URL-encoded into the query and 60-second connect and read limits. The trimmed body goes to
 * parseCheckToken or parseProfileInfo. checkToken folds every outcome into a three-way code.
 * getProfileInfo yields null only for network errors and an empty ProfileInfo for an unreadable
 * answer. parseProfileInfo is public and also decodes report answers in ReportParser.
 */
package com.vellelia.hcamera.parsers;

import android.util.Log;

import com.vellelia.hcamera.datamodels.ProfileInfo;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileParser implements ApplicationConfigs {
    private final static String TAG = "HCamera:ProfileParser";

    /**
     * this api is use to check an access token
     *
     * @param access_token
     * @return 1 is valid token
     * 0 is invalid token
     * 2 is error in method
     */
    public static int checkToken(String access_token) {
        String xmlString = "";
        String url = "";
        int returnCode = 1;
        try {
            // URLEncoder turns characters such as +, / and = into %-escapes so a token containing
            // them survives the query string; Java always supports UTF-8, so the catch is not
            // reached in practice.
            url = String.format(SharedInfo.SERVER + "/checkAuthorize.php?access_token=%s",
                    URLEncoder.encode(access_token, "UTF-8"));

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);
            // A timeout after 60000 ms while connecting or reading lands in the catches below,
            // like any other network failure, and makes the result 2.
            HttpResponse response = httpclient.execute(httpGet);

            xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");
            xmlString = xmlString.trim();
            Log.d(TAG, xmlString);

            // Valid gives 1, a well-formed answer with any other status gives 0, and a malformed
            // one reaches the IOException catch instead and gives 2.
            boolean iSValid = parseCheckToken(xmlString);
            if (iSValid) {
                returnCode = 1;
            } else {
                returnCode = 0;
            }
            httpclient.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            returnCode = 2;
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            returnCode = 2;
        } catch (IOException e) {
            e.printStackTrace();
            returnCode = 2;
        }
        return returnCode;
    }

    /**
     * Parses the token check response.
     *
     * @param jsonString xmlString
     * @return true if the status is "200"
     * @throws IOException when the answer is no token check, so the check ends as an error
     */
    private static boolean parseCheckToken(String jsonString) throws IOException {
        String STATUS = "status";
        // Holds a key name, not an object: the status sits inside the "jsonReturn" wrapper.
        String dataJSONObject = "jsonReturn";

        boolean isValid = false;

        try {
            JSONObject mJSONObject = new JSONObject(jsonString);
            JSONObject dataJSONObjectObj = mJSONObject.getJSONObject(dataJSONObject);

            String status = dataJSONObjectObj.getString(STATUS);

            // The comparison is on text; getString turns a numeric 200 into "200", so the status
            // matches whether the server sends it as a number or a string.
            if (status.equals("200")) {
                isValid = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Rethrowing the JSON error as IOException lets checkToken report a malformed answer
            // as an error (2) instead of an invalid token (0).
            throw new IOException(e);
        }
        return isValid;

    }

    /**
     * get profile of user.
     *
     * @param access_token
     * @return profile information, or null on a network error
     */
    public static ProfileInfo getProfileInfo(String access_token) {

        String xmlString = "";
        ProfileInfo profileInfo = null;

        String url = "";
        try {
            // The token is URL-encoded the same way as in checkToken; format=json asks for the
            // JSON shape that parseProfileInfo reads.
            url = String.format(SharedInfo.SERVER + "/rest/?method=get_profile_by_access_token&access_token=%s&format=json",
                    URLEncoder.encode(access_token, "UTF-8"));

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
            HttpConnectionParams.setSoTimeout(httpParameters, 60000);
            HttpClient httpclient = new DefaultHttpClient(httpParameters);
            HttpGet httpGet = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpGet);

            // The status code is not checked; an error body simply fails to parse and yields an
            // empty ProfileInfo rather than null.
            xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");
            xmlString = xmlString.trim();
            Log.d(TAG, xmlString);

            profileInfo = parseProfileInfo(xmlString);
            httpclient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return profileInfo;
    }

    /**
     * Parse profileinfo.
     *
     * @param jsonString
     * @return Profile Information
     */
    public static ProfileInfo parseProfileInfo(String jsonString) {

        String DATA_NAME = "data";
        String USER_ID_NAME = "userid";
        String DISPLAY_NAME = "display";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String BIRTHDAY_NAME = "birthday";
        String EMAIl_NAME = "email";
        String GENDER_NAME = "gender";
        String DEVICE_NAME = "device";
        String REGiSTER_LONGITUDE_NAME = "register_longitude";
        String REGISTER_LATITUDE_NAME = "register_latitude";
        String AF_8POINT_NAME = "af8point";
        String AVATAR_NAME = "avatar";
        String MOBILE_NAME = "mobile";
        String MOBILE_CONTACT_NAME = "mobile_contact";
        String EMAIL_CONTACT_NAME = "email_contact";
        // Returned unchanged when parsing fails, so a bad answer gives callers an empty object,
        // never null.
        ProfileInfo profileInfo = new ProfileInfo();
        JSONObject mJSONObject;

        try {
            mJSONObject = new JSONObject(jsonString);
            // All fifteen fields must be present under "data"; one missing key or a non-numeric
            // af8point aborts the whole parse.
            JSONObject dataJSONObject = mJSONObject.getJSONObject(DATA_NAME);

            String s_username = dataJSONObject.getString(USER_ID_NAME);
            String s_displayName = dataJSONObject.getString(DISPLAY_NAME);
            String s_firstName = dataJSONObject.getString(FIRST_NAME);
            String s_lastName = dataJSONObject.getString(LAST_NAME);
            String s_birthday = dataJSONObject.getString(BIRTHDAY_NAME);
            String s_email = dataJSONObject.getString(EMAIl_NAME);
            String s_gender = dataJSONObject.getString(GENDER_NAME);
            String s_device = dataJSONObject.getString(DEVICE_NAME);
            String s_registerLongitude = dataJSONObject.getString(REGiSTER_LONGITUDE_NAME);
            String s_registerLatitude = dataJSONObject.getString(REGISTER_LATITUDE_NAME);
            // af8point is the only integer field; getInt also accepts a numeric string, and other
            // text raises JSONException.
            int i_af8point = dataJSONObject.getInt(AF_8POINT_NAME);
            String s_avatarUrl = dataJSONObject.getString(AVATAR_NAME);
            String s_mobile = dataJSONObject.getString(MOBILE_NAME);
            String s_mobileContact = dataJSONObject.getString(MOBILE_CONTACT_NAME);
            String s_emailContact = dataJSONObject.getString(EMAIL_CONTACT_NAME);

            profileInfo = new ProfileInfo(s_username, s_displayName, s_firstName, s_lastName,
                    s_birthday, s_email, s_gender, s_device, s_registerLongitude,
                    s_registerLatitude, i_af8point, s_avatarUrl, s_mobile, s_mobileContact, s_emailContact);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return profileInfo;
    }


}
