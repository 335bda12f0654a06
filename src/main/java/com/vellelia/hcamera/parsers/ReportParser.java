/*
 * Sends a content report to the server and passes the outcome to a caller-supplied listener.
 * reportParser builds the URL from SharedInfo.URL_REPORT_API and the encoded username, then posts
 * username and content_id as a URL-encoded form. On a 200 answer it decodes the body with
 * ProfileParser.parseProfileInfo and calls dataReceived; every other outcome ends in dataError.
 * The call blocks on the network and runs the listener on the calling thread.
 */
package com.vellelia.hcamera.parsers;

import com.vellelia.hcamera.datamodels.ProfileInfo;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ReportParser {
    static String username = "";


    /**
     * Reports a content item.
     *
     * @param usernameSSO            username to report
     * @param content        content ID to report
     * @param mListener      the listener
     */
    public static void reportParser (String usernameSSO, String content,
                                   ReportListener mListener) {

        String url = "";
        // Stays 0 when the request fails before a response arrives, so dataError(0) means no HTTP
        // status was received.
        int httpcode = 0;
        try {
            url = SharedInfo.URL_REPORT_API;

            // String.format puts the encoded username into the format placeholder of
            // URL_REPORT_API, replacing the plain assignment above.
            url = String.format(SharedInfo.URL_REPORT_API,
                    URLEncoder.encode(usernameSSO, "UTF-8"));

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
        HttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpPost httpPost = new HttpPost(url);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The username is sent twice: percent-encoded in the URL and form-encoded in the body by
        // UrlEncodedFormEntity.
        nameValuePairs.add(new BasicNameValuePair("username", new String(usernameSSO) ) );
        nameValuePairs.add(new BasicNameValuePair("content_id",new String(content) ) );

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            HttpResponse response = httpclient.execute(httpPost);
            httpcode = response.getStatusLine().getStatusCode();
            // REQUEST_SUCCESS is 200, so only that exact status counts as success; other 2xx codes
            // such as 201 go to dataError.
            if (httpcode == ReportListener.REQUEST_SUCCESS) {
                String xmlString = EntityUtils.toString(response.getEntity(), "UTF-8");
                xmlString = xmlString.trim();
                // An unreadable body still reaches dataReceived, with an empty ProfileInfo,
                // because parseProfileInfo never returns null.
                ProfileInfo profileInfo = ProfileParser.parseProfileInfo(xmlString);
                mListener.dataReceived(httpcode, profileInfo);
            } else {
                mListener.dataError(httpcode);
            }
            httpclient.getConnectionManager().shutdown();

        } catch (UnsupportedEncodingException | ClientProtocolException e2) {
            mListener.dataError(httpcode);
        } catch (IOException e) {
            mListener.dataError(httpcode);
        }
    }

    /**
     * The listener interface for receiving the result of a report request.
     */
    public static interface ReportListener {

        /** The request success. */
        public int REQUEST_SUCCESS = 200;

        /** The request error. */
        public int REQUEST_ERROR = 400;


        /**
         * Data received.
         *
         * @param httpCode       the httpCode
         * @param profile_mylife the parsed profile
         */
        void dataReceived(int httpCode, ProfileInfo profile_mylife);

        /**
         * Data error.
         *
         * @param httpCode the http code
         */
        void dataError(int httpCode);
    }


}
