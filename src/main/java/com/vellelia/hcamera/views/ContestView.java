/*
 * Shows the contest layout as the activity's content; it keeps no view references and wires no
 * listeners, so nothing needs setting up or cleaning up.
 */
package com.vellelia.hcamera.views;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentView;
import com.vellelia.hcamera.R;

public class ContestView extends CoreFragmentView {

	public ContestView(CoreController controller) {
		super(controller);
	}

	@Override
	protected void initLayout() {
		fragAct.setContentView(R.layout.contest);
	}

	@Override
	protected void initValue() {
		
	}

	@Override
	public void cleanUp() {
		
	}

}
