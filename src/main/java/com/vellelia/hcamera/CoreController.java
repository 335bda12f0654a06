/*
 * Holds the activity that a screen controller serves and fixes the order of its set-up. Exactly
 * one of act and fragAct is set; the other stays null.
 */
package com.vellelia.hcamera;

import android.view.View;

/**
 * Base of the screen controllers. The constructor runs initView, then initValue.
 */
public abstract class CoreController implements View.OnClickListener {

    /** Set when built with a CoreActivity. */
    protected CoreActivity act;
    /** Set when built with a CoreFragmentActivity. */
    protected CoreFragmentActivity fragAct;

    public CoreController(CoreActivity act) {
        this.act = act;
        // initView and initValue run from the base constructor before a subclass's own fields are
        // assigned, so overrides can rely only on act or fragAct.
        initView();
        initValue();
    }

    public CoreController(CoreFragmentActivity fragAct) {
        this.fragAct = fragAct;
        initView();
        initValue();
    }

    protected abstract void initView();

    protected abstract void initValue();

    public abstract void cleanUp();
}
