package http.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.changnoi.connection.R;
import com.changnoi.mobile.android.util.file.CacheObj;
import com.changnoi.mobile.android.util.file.UtilFileObject;
import com.changnoi.mobile.android.util.file.UtilGenerator;

import http.entity.CustomMultiPartEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Builds a multipart request, sends it on a new thread, and can answer from or save to a file
 * cache keyed by the URL plus the added fields.
 */
public class UtilHttpConnection {

	//Callback for the result of a request.
	public interface OnHttpListener {
		public void onHttpSuccess(String result,String connection_key);
		public void onHttpError(String error_message);
	}
	
	public interface OnDataTransferListener {
		public void onProcess(int value);
	}
	
	//Variable: context, url, param<String(key),String(value)>
	private String url = "";
	private String connection_key = "";
	private HashMap<String, String> param = null; //param
	private Context context = null; //Context of Activity
	private MultipartEntity entity = null; //Multipart HTTP POST method
	private CustomMultiPartEntity entity_custom = null; //Customize Multipart HTTP POST For progress upload file.
	private CacheObj cache = null;
	private int cache_timeout = 0; //Milliseconds
	private String cache_key = ""; //Get from "url+param"
	private boolean isClearCache = false;
	//Variable of reference object
	private OnHttpListener http_listener = null; 
	private OnDataTransferListener transfer_listener = null;
	private long totalSize = 0;
	private Thread task = null;
	
	/**
	 * Constructor
	 * @param context
	 */
	public UtilHttpConnection(Context context){
		this.context = context;
		transfer_listener = null;
		param = new HashMap<String, String>();
		entity = new MultipartEntity();
	}
	
	public UtilHttpConnection(Context context,OnDataTransferListener _listener){
		this.context = context;
		transfer_listener =  _listener;
		param = new HashMap<String, String>();
		// Only one of entity and entity_custom is used, depending on whether a transfer listener
		// was given. Every add and send method checks the same condition.
		if(transfer_listener == null){
			entity = new MultipartEntity();
		} else {
			entity_custom = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener(){
						@Override
						public void transferred(long num) {
							// Percent of totalSize sent so far: 512 of 2048 bytes reports 25.
							transfer_listener.onProcess((int)(((float)num / totalSize)*100));
						}
					}
			);
		}
	}
	
	/**
	 * Set OnHttpListener
	 * @param _listener = callback for the request result
	 */
	public void setOnHttpListener(OnHttpListener _listener){
		http_listener = _listener;
	}
	
	/**
	 * Set URL and connection key, and reset the parameters
	 * @param _url
	 * - url = url to request
	 * @param _connection_key
	 */
	public void setURL(String _url,String _connection_key){
		url = _url;
		connection_key = _connection_key;
		// Starts a fresh field map and body, so parts from the previous request are not sent
		// again.
		param = new HashMap<String, String>();
		if(transfer_listener == null){
			entity = new MultipartEntity();
		} else {
			entity_custom = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener(){
						@Override
						public void transferred(long num) {
							transfer_listener.onProcess((int)(((float)num / totalSize)*100));
						}
					}
			);
		}
	}
	

	
	/**
	 * add parameter to send
	 * @param key = key
	 * @param value = value
	 * @throws UnsupportedEncodingException
	 */
	public void addField(String key,String value) throws UnsupportedEncodingException{
		if(transfer_listener == null){
			entity.addPart(key, new StringBody(value));
		} else {
			entity_custom.addPart(key, new StringBody(value));
		}
		// Only fields are recorded in param, which builds the cache key. Files and streams do not
		// change the key.
		param.put(key, value);
	}
	
	/**
	 * add file to send
	 * @param key = key
	 * @param file = file to send
	 * @param file_type = content type of the file
	 */
	public void addFile(String key,File file,String file_type){
		// totalSize holds only the length of the last file or stream added, and progress is
		// measured against it.
		totalSize = file.length();
		if(transfer_listener == null){
			entity.addPart(key, new FileBody(file,file_type));
		} else {
			entity_custom.addPart(key, new FileBody(file,file_type));
		}
	}
	
	/**
	 * add input stream to send
	 * @param _key
	 * @param _inputstream
	 * @param _filename
	 */
	public void addInputStream(String _key,ByteArrayInputStream _inputstream,String _filename){
		// For a ByteArrayInputStream, available() is the number of unread bytes.
		totalSize = _inputstream.available();
		if(transfer_listener == null){
			entity.addPart(_key, new InputStreamBody(_inputstream,_filename));
		} else {
			entity_custom.addPart(_key, new InputStreamBody(_inputstream,_filename));
		}
	}
	
	/**
	 * Set cache to save file data
	 * @param _cache
	 * @param _timeout
	 */
	public void setCache(CacheObj _cache,int _timeout){
		cache = _cache;
		cache_timeout = _timeout;
	}
	
	/*
	 * Clear Cache by key
	 */
	public boolean clearCache(boolean _is_clear,String _cache_key){
		boolean result = false;
		isClearCache = _is_clear;
		// This deletes only the cached file. The entry in the cache object is left in place.
		if(isClearCache){ /* Should Clear Cache */
			@SuppressWarnings("unchecked")
			HashMap<String, String> temp_data = (HashMap<String, String>) cache.get(_cache_key);
			if(temp_data!=null){
				// A missing "path" becomes the string "null", which isFile() rejects.
				String path_file = String.valueOf(temp_data.get("path"));
				File file = new File(path_file);
				if(file.isFile()) {
					try {
						result = file.delete();
					} catch (Exception e) { /* Could not delete */}
				}
			}
		}
		return result;
	}
	
	/**
	 * Send to http connection
	 * @param isOpenLog
	 * @param type_request = 0 for POST, otherwise GET
	 */
	public void send(final boolean isOpenLog,final int type_request){
		task = new Thread(new Runnable(){
			@Override
			public void run() {
				String path = "";
				HashMap<String, String> temp_cache = null;
				
				boolean isConnect = chkNetworkConnect(context);
				
				if(isOpenLog){
					Log.e("para_key", String.valueOf(param.keySet()));
				}
				
				Set<?> set = param.keySet();
				Object keys[] = set.toArray();
				
				if(keys.length!=0){
					StringBuffer buff = new StringBuffer();
					buff.append(url);
					for(int i=0;i<keys.length;i++){
						if(i==0&&url.indexOf("?")==-1){
							buff.append("?"+keys[i]+"="+Uri.encode(param.get(String.valueOf(keys[i]))));
						} else {
							buff.append("&"+keys[i]+"="+Uri.encode(param.get(String.valueOf(keys[i]))));
						}
					}
					cache_key = buff.toString();
				} else {
					// With no fields, the bare URL is the key.
					cache_key = url;
				}
				
				if(isOpenLog) Log.e("URL",cache_key);
					
				//Find cached entry by key
				if(cache!=null){
					temp_cache = (HashMap<String, String>) cache.get(cache_key);
				}
				
				//Decide whether the cached file can be used
				boolean isCache = false;
				if(temp_cache == null){
					isCache = false;
				} else {
					path = String.valueOf(temp_cache.get("path"));
					int temp_timeout = Integer.parseInt(String.valueOf(temp_cache.get("timeout")));
					boolean isFile = false;
					if(new File(path).isFile()){
						isFile = true;
					} else { /* File was lost */
						isFile = false;
					}
					if(isOpenLog) Log.e("isFile",String.valueOf(isFile));
					if(isFile){
						if(isOpenLog) {
							 Log.e("LastModifile", UtilGenerator.millisec2Date("yyyy.MM.dd HH:mm:ss",new File(path).lastModified()+temp_timeout)); 
							 Log.e("Now", UtilGenerator.millisec2Date("yyyy.MM.dd HH:mm:ss",new Date().getTime()));
						}
						/*
						 * Case 1: If not connected: use the cache.
						 * Case 2: If connected: use the cache unless LastModified + timeout < Now
						 */
						if(isConnect){
							// The cache stays fresh until lastModified plus timeout passes. A file
							// written at 10:00 with a 60000 ms timeout is used until 10:01. When
							// offline, a cached file is used whatever its age.
							if((new File(path).lastModified()+temp_timeout) < (new Date().getTime())){
								isCache = false;
							} else {
								isCache = true;
							}
						} else {
							isCache = true;
						}
					} else {
						isCache = false;
					}
				}	
				
				//Check detect cache file
				if(isCache){
					//Find data from cache file
					if(isOpenLog) Log.e("Cache","Get Data from Cache");
					UtilFileObject fObject = new UtilFileObject(path);
					String cache_result = String.valueOf(fObject.read());
					// Both success paths call the listener on this worker thread, not the thread
					// that called send().
					if(http_listener!=null){
						http_listener.onHttpSuccess(cache_result,connection_key);
					}
				} else {
					if(isOpenLog) Log.e("Cache","Get Data from Http");
					if(isConnect){
						try{
							BetterHttpRequest request = null;
							// 0 means POST with the multipart body. Any other value sends a GET to
							// the URL with the fields as its query, the same text as the cache key.
							if(type_request == 0){
								if(transfer_listener == null){
									request = BetterHttp.post(url, entity);
								} else {
									request = BetterHttp.post(url, entity_custom);
								}
							} else {
								request = BetterHttp.get(cache_key);
							}
							String response_result = request.send().getResponseBodyAsString();
							if(cache!=null){
								/*
								 * SDCard mounted:
								 * - path: externalStorage/cache_name/cache/HashCode.dat
								 * SDCard Unmounted:
								 * - path: appCacheDir/HashCode.dat
								 * 
								 */
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  
									// The file name is the hex hash code of the cache key, for
									// example "1a2b3c.dat".
									path = Environment.getExternalStorageDirectory() 
											       + "/" 
										+ context.getString(R.string.cache_name) 
											       + "/cache/" 
										+ Integer.toHexString(cache_key.hashCode())
											       + ".dat";
								} else { /*detect SDCard not mounted*/
									path = context.getApplicationContext().getCacheDir() 
											       + "/" 
										+ Integer.toHexString(cache_key.hashCode())
											       + ".dat";
								}
								
								//Write file
								UtilFileObject fObject = new UtilFileObject(path);
								boolean isWrite = fObject.write(response_result);
								
								// The cache entry is registered only when the write succeeded, so
								// the entry always points to a written file.
								if(isWrite){
									if(isOpenLog) Log.e("Cache","Write Cache to FileObject");
									temp_cache = new HashMap<String, String>();
									temp_cache.put("path", path);
									temp_cache.put("timeout", String.valueOf(cache_timeout));
									cache.put(cache_key, temp_cache,true);
								}
							}
							// The response is delivered whether or not it was cached.
							if(http_listener!=null) http_listener.onHttpSuccess(response_result,connection_key);
							try{
								task.interrupt();
								task = null;
							} catch(Exception e){}
						} catch(ConnectException e){
							e.printStackTrace();
							if(http_listener!=null) http_listener.onHttpError("Server is not responding.");
						} catch(IOException e){
							e.printStackTrace();
							if(http_listener!=null) http_listener.onHttpError(String.valueOf(e.getMessage()));
						} catch(Exception e){
							e.printStackTrace();
							if(http_listener!=null) http_listener.onHttpError(String.valueOf(e.getMessage()));
						}
					} else {
						// Reached only when offline and no usable cached file exists.
						if(http_listener!=null) http_listener.onHttpError("Please, Connect the internet!");
					}
				}//Get data from server	
			}
		});
		task.start();
	}
	
	/**
	 * checking network connect status
	 * @param ctx = context
	 * @return true/false
	 */
	public static boolean chkNetworkConnect(Context ctx){
		ConnectivityManager connect = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connect!=null){
			NetworkInfo[] info = connect.getAllNetworkInfo();
			if(info != null){
				for(int i=0;i<info.length;i++){
					// Only MOBILE and WIFI networks in CONNECTED state count. Other network types
					// give false.
					if( (String.valueOf(info[i].getTypeName()).equalsIgnoreCase("MOBILE")) //Data connection
							|| (String.valueOf(info[i].getTypeName()).equalsIgnoreCase("WIFI")) ){ //Wifi connection
						if(info[i].getState() == NetworkInfo.State.CONNECTED){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
