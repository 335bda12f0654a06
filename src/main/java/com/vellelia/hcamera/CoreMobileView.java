/*
 * Gives a view its activity, controller and the shared image loader before its layout is built.
 * The controller-based constructor copies whichever activity the controller holds, leaving the
 * other null.
 */
package com.vellelia.hcamera;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Base of the views of plain activities, and of views built before their controller. The
 * constructor runs initLayout, then initValue.
 */
public abstract class CoreMobileView {

    protected CoreActivity act;
    protected CoreFragmentActivity fbAct;
    protected CoreController controller;
    /**
     * Field initialisers run before the constructor body, so imageLoader is already set inside
     * initLayout.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    public CoreMobileView(CoreController controller) {
        this.controller = controller;
        this.act = controller.act;
        this.fbAct = controller.fragAct;
        initLayout();
        initValue();
    }

    /** The controller is set later by the subclass. */
    public CoreMobileView(CoreFragmentActivity fbAct) {
        // controller and act stay null while initLayout and initValue run.
        this.fbAct = fbAct;
        initLayout();
        initValue();
    }

    protected abstract void initLayout();

    protected abstract void initValue();

    public abstract void cleanUp();
}
