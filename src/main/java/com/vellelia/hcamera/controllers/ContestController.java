/*
 * Satisfies the CoreController lifecycle with no behaviour: each of its four overrides is empty,
 * so it builds no view, loads no values and ignores clicks.
 */
package com.vellelia.hcamera.controllers;

import android.view.View;

import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreFragmentActivity;

public class ContestController extends CoreController{

	public ContestController(CoreFragmentActivity act) {
		super(act);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initValue() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void cleanUp() {
	
	}
}
