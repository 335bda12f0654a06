// Stand-in for the QuickAction library's QuickAction: a PopupWindow next to an anchor view listing the action
// items' icons. Tapping an item reports it and closes the popup; closing it reports the dismissal.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class QuickAction {
    static final int VERTICAL = 1;

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /** An orientation of VERTICAL stacks the items; any other value puts them in a row. */
    public QuickAction(Context context, int orientation) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0xdd333333));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                // This fires after item taps too, whereas the library fires it only when no item
                // was chosen.
                if (dismissListener != null) dismissListener.onDismiss();
            }
        });
    }

    public void addActionItem(final ActionItem item) {
        final int pos = track.getChildCount();
        ImageView icon = new ImageView(context);
        icon.setImageDrawable(item.icon);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        icon.setPadding(pad, pad, pad, pad);
        icon.setClickable(true);
        icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onItemClick(QuickAction.this, pos, item.actionId);
                // The popup always closes here, whereas the library keeps it open for sticky
                // items.
                window.dismiss();
            }
        });
        track.addView(icon);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Opens the popup just below the anchor. */
    public void show(View anchor) {
        // The popup always opens below; the library opens it above when there is more room there.
        window.showAsDropDown(anchor);
    }
}
