/*
 * Pulls fields out of JSON answers from the login and registration flow. parseResponse reads the
 * top-level "method" string, which can be matched against the METHOD_ constants to pick the next
 * step. parseNewPage and parserLoginInfo then read the "parameters" object of the same kind of
 * answer. Each parser catches JSONException itself and falls back to an empty value instead of
 * throwing.
 */
package com.vellelia.hcamera.parsers;

import com.vellelia.hcamera.datamodels.LoginInfo;
import com.vellelia.hcamera.utils.ApplicationConfigs;
import com.vellelia.hcamera.utils.SharedInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginParser implements ApplicationConfigs {

    /**
     * Possible values of the "method" field; parseResponse returns the field unchanged, so callers
     * compare against these.
     */
    public static final String METHOD_LOGIN_SUCCESS = "login_success";
    public static final String METHOD_FORGET_PASS_SUCCESS = "forgetpassword_success";
    public static final String METHOD_NEWPAGE = "newpage";
    public static final String METHOD_REGISTER_SUCCESS = "register_success";

    /**
     * This method use to parser login and register response from server.
     *
     * @param response
     * @return method string name
     */
    public static String parseResponse(String response) {
        String METHOD_NAME = "method";
        // Stays empty when the text is not JSON or has no "method" key, so the result then matches
        // none of the METHOD_ constants.
        String redirectMethod = "";

        try {
            JSONObject mJSONObject = new JSONObject(response);
            redirectMethod = mJSONObject.getString(METHOD_NAME);


        } catch (JSONException e) {
            e.printStackTrace();
        }


        return redirectMethod;
    }

    /**
     * use to parser an url when the method is 'newpage'.
     *
     * @param xmlResponse
     * @return url string
     */
    public static String parseNewPage(String xmlResponse) {

        String URL_NAME = "url";
        String urlString = "";

        try {
            JSONObject mJSONObject = new JSONObject(xmlResponse);
            JSONObject parameterJSONObject = mJSONObject.getJSONObject("parameters");
            urlString = parameterJSONObject.getString(URL_NAME);

        } catch (JSONException e) {
            // On a parse failure the empty string is returned at once, without the appended
            // parameters.
            e.printStackTrace();
            return urlString;
        }

        // Appends fixed app identification parameters and the current locale; the text begins with
        // & and no ? is added, so it extends the query string the server's url already carries.
        urlString += "&appid=YOUR_APP_ID&secretkey=YOUR_SECRET_KEY&ln=" + SharedInfo.CURRENT_LOCALE;

        return urlString;
    }

    /**
     * This method use to parser dynamic login information json.
     * the information is a json object  decoded to a string (inputDataJson) object.
     *
     * @param inputDataJson
     * @return LoginInfo object
     */
    public static LoginInfo parserLoginInfo(String inputDataJson) {

        String SSO_ID = "sso_id";
        String ACCESS_TOKEN = "access_token";
        String USER_ID = "user_id";
        String ROLE_ID = "role_id";
        String EMPLOYEE__ID = "employee_id";
        String BIRTHDAY = "birthday";
        String EMAIL = "email";
        String GENDER = "gender";
        String MOBILE = "mobile";
        String NAME = "name";
        String VARIFY_STATUS = "verify_status";
        // Returned unchanged, never null, if parsing fails; a single missing or mistyped key in
        // "parameters" discards all eleven fields.
        LoginInfo loginInfo = new LoginInfo();

        try {
            JSONObject mJSONObject = new JSONObject(inputDataJson);
            JSONObject parameterJSONObject = mJSONObject.getJSONObject("parameters");

            String s_sso_id = parameterJSONObject.getString(SSO_ID);
            String s_access_token = parameterJSONObject.getString(ACCESS_TOKEN);
            String s_user_id = parameterJSONObject.getString(USER_ID);
            String s_role_id = parameterJSONObject.getString(ROLE_ID);
            String s_employee_id = parameterJSONObject.getString(EMPLOYEE__ID);
            String s_birthday = parameterJSONObject.getString(BIRTHDAY);
            String s_email = parameterJSONObject.getString(EMAIL);
            String s_gender = parameterJSONObject.getString(GENDER);
            String s_mobile = parameterJSONObject.getString(MOBILE);
            String s_name = parameterJSONObject.getString(NAME);
            // verify_status is the only integer field; getInt also accepts a numeric string, and
            // any other value raises JSONException.
            int i_verify_status = parameterJSONObject.getInt(VARIFY_STATUS);
            loginInfo = new LoginInfo(s_sso_id, s_access_token, s_user_id, s_role_id, s_employee_id, s_birthday, s_email, s_gender, s_mobile, s_name, i_verify_status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loginInfo;
    }

}
