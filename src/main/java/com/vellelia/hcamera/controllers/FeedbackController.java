/*
 * Takes a topic and message from FeedbackView when the send button is clicked and posts them off
 * the UI thread through FeedbackParser, with a progress dialog shown while the request runs. The
 * server reply is read as JSON, and its "code" field chooses between a success and a failure
 * confirm dialog. An empty message never reaches the network and gets its own dialog instead.
 */
package com.vellelia.hcamera.controllers;

import android.os.AsyncTask;
import android.view.View;

import com.vellelia.hcamera.CoreActivity;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.activities.FeedbackActivity;
import com.vellelia.hcamera.parsers.FeedbackParser;
import com.vellelia.hcamera.views.FeedbackView;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackController extends CoreController {

    FeedbackView mView;

    public FeedbackController(CoreActivity activity) {
        super(activity);

    }

    @Override
    public void cleanUp() {

    }

    @Override
    protected void initView() {
        mView = new FeedbackView(this);
    }

    @Override
    protected void initValue() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_feedback_send:
                sendFeedback();
                break;
        }
    }

    /**
     * Both fields are trimmed, so a message of only spaces counts as empty. The topic is sent even
     * when it is empty.
     */
    private void sendFeedback() {
        String msg = mView.getMessageText().trim();
        String topic = mView.getTopicText().trim();
        if (msg.length() > 0) {
            // Parameters go in a fixed order, topic then message, and doInBackground reads them
            // back by index 0 and 1.
            new SendFeedbackTask().execute(new String[] {
                    topic, msg
            });
        } else {
            act.showConfirmDialog(act.getString(R.string.feedback_empty_string), act.getString(R.string.ok),
                    null, null, FeedbackActivity.RC_FEEDBACK_ERROR);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker, so
     * the progress dialog opens before the request and closes after the reply arrives.
     */
    class SendFeedbackTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            act.showProgressDialog("", act.getString(R.string.feedback_sending), false);
        }

        @Override
        protected String doInBackground(String... params) {
            String topic = params[0];
            String msg = params[1];
            return FeedbackParser.sendFeedback(act, topic, msg);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            act.dismissProgressDialog();
            try {
                JSONObject jObj = new JSONObject(result);
                String status = jObj.getString("code");
                // Success needs "code" to read as "200"; getString also turns a numeric 200 into
                // "200". Any other value, a reply that is not JSON, or a missing field shows the
                // failure dialog.
                if (status.equals("200")) {
                    act.showConfirmDialog(act.getString(R.string.feedback_send_success), act.getString(R.string.ok),
                            null, null, FeedbackActivity.RC_FEEDBACK_SUCCESS);
                } else {
                    act.showConfirmDialog(act.getString(R.string.feedback_send_failed), act.getString(R.string.ok),
                            null, null, FeedbackActivity.RC_FEEDBACK_FAILED);
                }
            } catch (JSONException e) {
                act.showConfirmDialog(act.getString(R.string.feedback_send_failed), act.getString(R.string.ok),
                        null, null, FeedbackActivity.RC_FEEDBACK_FAILED);
            }
        }

    }

}
