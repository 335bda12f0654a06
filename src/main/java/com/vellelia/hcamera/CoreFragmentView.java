/*
 * Ties a fragment view to its controller and takes the activity from it. fragAct is null when the
 * controller was built with a plain CoreActivity.
 */
package com.vellelia.hcamera;

/**
 * Base of the views of fragment activities. The constructor runs initLayout, then initValue.
 */
public abstract class CoreFragmentView {

    protected CoreFragmentActivity fragAct;
    protected CoreController controller;

    public CoreFragmentView(CoreController controller) {
        this.controller = controller;
        this.fragAct = controller.fragAct;
        // Runs inside the base constructor, before subclass fields are assigned.
        initLayout();
        initValue();
    }

    protected abstract void initLayout();

    protected abstract void initValue();

    public abstract void cleanUp();
}
