/*
 * Downloads the shop's items of one type and turns each JSON item into a ShopItem. A non-200
 * status, a network error or any malformed item makes the whole result null, so callers never
 * receive a partial list.
 */
package com.vellelia.hcamera.parsers;

import com.vellelia.hcamera.datamodels.ShopItem;
import com.vellelia.hcamera.utils.NetworkUtility;
import com.vellelia.hcamera.utils.SharedInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop's sticker and frame packs.
 */
public class ShopParser {

	/**
	 * @param type 1 stickers, 2 frames
	 * @return the items, or null on failure
	 */
	public static ArrayList<ShopItem> getShopItems(int type) {
		try {
			HttpClient httpclient = NetworkUtility.newClient();
			// The type is appended directly to the base URL. For example, type 2 gives
			// URL_SHOP_ITEMS + "2".
			HttpResponse response = httpclient.execute(new HttpGet(SharedInfo.URL_SHOP_ITEMS + type));
			String json = EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			JSONArray items = new JSONObject(json).getJSONArray("items");
			ArrayList<ShopItem> shopItems = new ArrayList<ShopItem>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				// Every field except lock_message is required. One item without, say, "cover_url"
				// throws and discards all items. A missing lock_message becomes "".
				shopItems.add(new ShopItem(item.getString("title"), item.getString("type"),
						item.getString("price"), item.getString("file_url"), item.getString("cover_url"),
						item.getString("preview_url"), item.getBoolean("locked"), item.optString("lock_message")));
			}
			// An empty "items" array gives an empty list, not null.
			return shopItems;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
