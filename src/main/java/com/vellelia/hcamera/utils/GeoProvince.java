/*
 * Reverse-geocodes a latitude and longitude with an asynchronous HTTP request and passes a place
 * name to a listener. parserGeoLocation reads the response JSON, and both an empty parse result
 * and a request failure end in onFail.
 */
package com.vellelia.hcamera.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoProvince {
	
	
	public interface GeoLocationListener {
		public void getGeoSuccess(String province);
		public void onFail(String message);
	}
	
	/**
	 * The two %s slots are filled in order with lat and lon.
	 */
	private String mUrlGeolocation = SharedInfo.SERVER + "/maps/api/geocode/json?latlng=%s,%s&sensor=false";
	
	public void getProvince(String lat,String lon, final GeoLocationListener listenner){
		AsyncHttpClient asynHttp = new AsyncHttpClient();
		String url = String.format(mUrlGeolocation, lat,lon);
		asynHttp.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				String province = parserGeoLocation(response);
				if(province.length() > 0){
					listenner.getGeoSuccess(province);
				}else{
					listenner.onFail("can not parser provice");
				}
				
			}

			@Override
			public void onFailure(Throwable throwable, String error) {
				super.onFailure(throwable, error);
				listenner.onFail(error);
			}
			
		});
	}
	
	/**
	 * Takes formatted_address from the second-to-last entry of 'results'. With fewer than two
	 * entries, a missing key or invalid JSON, the JSONException is swallowed and the empty string
	 * is returned.
	 */
	public String parserGeoLocation(String response){
		String tagResults = "results";
		String tagAddress = "formatted_address";
		String province = "";
		try{
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray(tagResults);
			int size = jsonArray.length();
			JSONObject provinceObject = (JSONObject)jsonArray.get(size - 2);
			province = provinceObject.getString(tagAddress);
		}catch(JSONException jsonException){
			
		}
		return province;
	}

}
