/*
 * Feedback form screen with a topic spinner, a message box and a send button. Clicks on the send
 * button go to the controller, which reads the chosen topic and the typed message through the two
 * getters when it handles the send.
 */
package com.vellelia.hcamera.views;

import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;

public class FeedbackView extends CoreMobileView {

	Button		btSend;
	Spinner		spinnerTopic;
	EditText	etMessage;

	public FeedbackView(CoreController controller) {
		super(controller);
	}

	@Override
	protected void initLayout() {
		act.setContentView(R.layout.feedback);

		spinnerTopic = (Spinner) act.findViewById(R.id.spinner_feedback_topic);
		etMessage = (EditText) act.findViewById(R.id.et_feedback_message);
		btSend = (Button) act.findViewById(R.id.bt_feedback_send);
	}

	@Override
	protected void initValue() {
		btSend.setOnClickListener(controller);
	}

	@Override
	public void cleanUp() {

	}

	public String getTopicText() {
		// getSelectedItem returns null when the spinner has no selection, and toString would then
		// throw.
		return spinnerTopic.getSelectedItem().toString();
	}

	public String getMessageText() {
		return etMessage.getText().toString();
	}
}
