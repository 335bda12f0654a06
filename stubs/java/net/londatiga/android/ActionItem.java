// Stand-in for the QuickAction library's ActionItem: one icon of a QuickAction popup and the id it reports.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    final int actionId;
    final Drawable icon;

    /**
     * Unlike the library's ActionItem, this has no title or sticky flag.
     */
    public ActionItem(int actionId, Drawable icon) {
        this.actionId = actionId;
        this.icon = icon;
    }
}
