/*
 * Shows a shop list titled as the sticker or frame shop, according to the launching intent's type
 * extra, and fills a ListView through an inner adapter over shopItems. The list starts empty;
 * updateList swaps in a new list and notifies the adapter to rebind its rows. Each row shows a
 * cover, a lock marker, a name, and either a downloaded mark or a Free button. Tapping Free
 * reveals Download, tapping Download shows the item's lock message or asks the ShopController to
 * download that position, and tapping the row toggles a preview image.
 */
package com.vellelia.hcamera.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.vellelia.hcamera.CoreController;
import com.vellelia.hcamera.CoreMobileView;
import com.vellelia.hcamera.R;
import com.vellelia.hcamera.controllers.ShopController;
import com.vellelia.hcamera.datamodels.ShopItem;

import java.util.ArrayList;

public class ShopView extends CoreMobileView {

    // member variable
    TextView tvTitle;
    ListView lvShop;

    ShopListAdapter adapter;
    ArrayList<ShopItem> shopItems;

    ImageLoader imageLoader;
    /**
     * Row covers get border placeholders while loading. The preview options below have none, so
     * the preview area stays blank until its image arrives.
     */
    DisplayImageOptions optionsDisplayImage;
    DisplayImageOptions optionsDisplayImagePreview;

    public ShopView(CoreController controller) {
        super(controller);
    }

    @Override
    protected void initLayout() {
        act.setContentView(R.layout.shop_layout);

        tvTitle = (TextView) act.findViewById(R.id.tv_title);
        lvShop = (ListView) act.findViewById(R.id.lv_shop);
    }

    @Override
    protected void initValue() {
        imageLoader = ImageLoader.getInstance();

        optionsDisplayImage = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(800))
                .showImageForEmptyUri(R.drawable.display_border_bg)
                .showStubImage(R.drawable.display_border_bg)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        optionsDisplayImagePreview = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(800))
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // check intent: type 1 is the sticker shop, anything else the frame shop
        Intent i = this.act.getIntent();
        // A missing extra defaults to 1, so the sticker title is shown.
        int type = i.getIntExtra("type", 1);

        if (type == 1) {
            tvTitle.setText(act.getString(R.string.sticker_shop));
        } else {
            tvTitle.setText(act.getString(R.string.frame_shop));
        }

        // Starts empty so getCount returns 0 until updateList supplies items.
        shopItems = new ArrayList<ShopItem>();

        adapter = new ShopListAdapter();
        lvShop.setAdapter(adapter);
    }

    @Override
    public void cleanUp() {

    }

    public void updateList(ArrayList<ShopItem> items) {
        // Keeps the caller's list reference rather than copying it. A null list shows zero rows,
        // because getCount and getView both check for null.
        shopItems = items;

        adapter.notifyDataSetChanged();
    }

    class ShopListAdapter extends BaseAdapter {

        public ShopListAdapter() {
        }

        @Override
        public int getCount() {
            return shopItems == null ? 0 : shopItems.size();
        }

        @Override
        public Object getItem(int position) {
            return shopItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row index, so ids change whenever the list is reordered.
            return position;
        }

        /**
         * The holder is a field reused by every getView call and only refers to the row being
         * built in the current call. The click handlers find their views through their own View
         * argument instead of this field.
         */
        ViewHolder holder;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // ListView passes back recycled rows as convertView, whose ViewHolder is stored in the
            // tag. Every visibility below is set explicitly because a recycled row still shows the
            // previous item's state.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.shop_list_item, null);

                holder = new ViewHolder();
                holder.llMain = (LinearLayout) convertView.findViewById(R.id.ll_main);
                holder.ivThumb = (ImageView) convertView.findViewById(R.id.iv_thumb);
                holder.ivThumbLock = (ImageView) convertView.findViewById(R.id.iv_thumb_lock);
                holder.ivPreview = (ImageView) convertView.findViewById(R.id.iv_preview);
                holder.ivDownloaded = (ImageView) convertView.findViewById(R.id.iv_downloaded);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.btDownload = (Button) convertView.findViewById(R.id.bt_download);
                holder.btFree = (Button) convertView.findViewById(R.id.bt_free);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (shopItems != null) {
                final ShopItem item = shopItems.get(position);

                imageLoader.displayImage(item.getCoverUrl(), holder.ivThumb, optionsDisplayImage);

                if (!item.isLocked()) {
                    holder.ivThumbLock.setVisibility(View.GONE);
                } else {
                    holder.ivThumbLock.setVisibility(View.VISIBLE);
                }

                holder.tvName.setText(item.getTitle());

                // A downloaded item shows only the downloaded mark. Otherwise only Free shows, and
                // Download waits for a tap on Free.
                if (item.isDownloaded()) {
                    holder.btFree.setVisibility(View.GONE);
                    holder.btDownload.setVisibility(View.GONE);
                    holder.ivDownloaded.setVisibility(View.VISIBLE);
                } else {
                    holder.btFree.setVisibility(View.VISIBLE);
                    holder.btDownload.setVisibility(View.GONE);
                    holder.ivDownloaded.setVisibility(View.GONE);
                }
                // Collapses any preview left open by the item that last used this recycled row.
                convertView.findViewById(R.id.fl_preview).setVisibility(View.GONE);

                // listener
                holder.btFree.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // hide free and show download
                        View view = (View) v.getParent();

                        Button btDownload = (Button) view.findViewById(R.id.bt_download);
                        btDownload.setVisibility(View.VISIBLE);

                        v.setVisibility(View.GONE);
                    }
                });
                holder.btDownload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    	// show OK dialog
                    	if(item.isLocked()){
                    		// A locked item only gets a dialog with its lock message. Otherwise
                    		// the download request passes the row position captured when the row
                    		// was bound.
                    		act.showConfirmDialog(item.getLockMessage(), "OK", null, null, 0);
                    	}
                    	else{
                    		((ShopController) controller).downloadItem(position);
                    	}
                        
                    }
                });
                // A new listener is made on every bind, so isPreviewShown starts false. The first
                // tap shows the preview and the next hides it, and the preview URL is requested on
                // every tap with caching on.
                holder.llMain.setOnClickListener(new OnClickListener() {

                	private boolean isPreviewShown;
                	
                    @Override
                    public void onClick(View v) {
                    	isPreviewShown = !isPreviewShown;
                    	
                        // v is the row's ll_main layout, so fl_preview and iv_preview must sit
                        // inside it for these lookups to succeed.
                        FrameLayout fl = (FrameLayout) v.findViewById(R.id.fl_preview);
                        ImageView iv = (ImageView) v.findViewById(R.id.iv_preview);
                        
                        imageLoader.displayImage(item.getPreviewUrl(), iv, optionsDisplayImagePreview);

                        if (isPreviewShown) {
                        	fl.setVisibility(View.VISIBLE);
                        } else {
                        	fl.setVisibility(View.GONE);
                        }
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag so that binding a recycled row needs no fresh
     * findViewById calls.
     */
    static class ViewHolder {
        LinearLayout llMain;
        TextView tvName;
        ImageView ivThumb;
        ImageView ivThumbLock;
        ImageView ivPreview;
        ImageView ivDownloaded;

        Button btFree;
        Button btDownload;
    }
}
