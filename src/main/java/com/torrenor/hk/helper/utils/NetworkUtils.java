/*
 * Runs HTTP GET, form POST and JSON POST requests, each on its own new background thread, and
 * reports the result through a NetworkCallback on the thread that started the request. Each
 * request method builds its own Apache HttpClient with the given timeout and sets the app's
 * User-Agent. It reads the whole response body as UTF-8 text and posts the outcome back through a
 * Handler created on the calling thread. GET query strings come from paramToUrl, while POSTs to
 * https URLs get their client from getSSLHttpClient.
 */
package com.torrenor.hk.helper.utils;

import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetworkUtils {
	/**
	 * Computed once when the class loads, e.g. "TorreNorApp (Android; OS: 19)" on API level 19.
	 */
	public static final String TORRENOR_USER_AGENT = "TorreNorApp (Android; OS: "+Build.VERSION.SDK_INT+")";
	
	/**
	 * Uses the class default TIMEOUT of 600000 ms, which is ten minutes, for both the connect and
	 * the read timeout.
	 */
	public static void doGet(final Fragment fragment, final String url, Map<String,String> params, final NetworkCallback callback) {
		doGet(fragment,url, params, TIMEOUT, callback);
	}
	
	/**
	 * The TIMEOUT parameter shadows the class constant and is in milliseconds. The query string is
	 * built on the calling thread, before the worker thread starts.
	 */
	public static void doGet(final Fragment fragment, final String url, Map<String,String> params, final int TIMEOUT, final NetworkCallback callback) {
		final String urlWithParams = NetworkUtils.paramToUrl(url, params);
		// A no-argument Handler binds to the calling thread's Looper, so these methods must be
		// called from a thread that has one, such as the main thread; otherwise the constructor
		// throws.
		final Handler handler = new Handler();
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Only the base URL is logged here; the encoded parameters are in urlWithParams.
				Log.d(NetworkUtils.class.getSimpleName(),"url: "+url);
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
				// GET always uses a plain DefaultHttpClient, with no https branch as the POST
				// methods have.
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
		        HttpGet httpget = new HttpGet(urlWithParams);
		        httpget.setHeader("User-Agent", NetworkUtils.TORRENOR_USER_AGENT);
		        try {
		        	HttpResponse response = httpclient.execute(httpget);
			        // The status code is not checked, so any response that has a body, including
			        // an error page, reaches onResponse as text.
			        final String output = EntityUtils.toString(response.getEntity(), "UTF-8"); 
		        	
			        Log.d("NetworkUtils",url);
			        
			        // Callbacks run on the caller's thread and are skipped once the fragment is detached
			        handler.post(new Runnable() {
						public void run() {
							// The check runs when the posted Runnable executes, not when the
							// response arrives. A null fragment means the callback is always
							// delivered if it is non-null.
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onResponse(output);
						}
					});
					
				} catch (ClientProtocolException e) {
					// ClientProtocolException is a subclass of IOException. Both branches lead to
					// the same onNetworkError call.
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				}
		        
			}
		};
		thread.start();
	}
	
	public static void doPost(final Fragment fragment, final String url, final Map<String,String> params, final NetworkCallback callback) {
		doPost(fragment,url, params, TIMEOUT, callback);
	}
	
	/**
	 * Unlike doGet, params must not be null here, because its entries are iterated at once without
	 * a null check.
	 */
	public static void doPost(final Fragment fragment, final String url, final Map<String,String> params, final int TIMEOUT, final NetworkCallback callback) {
		final Handler handler = new Handler();
		
		Thread thread = new Thread() {
			
			public void run() {
				Log.d(NetworkUtils.class.getSimpleName(),"url: "+url);
				
				HttpParams httpParameters = new BasicHttpParams();
				// Redirects are enabled, and the protocol is pinned to HTTP/1.1 with UTF-8 as the
				// content charset.
				HttpClientParams.setRedirecting(httpParameters,true);
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
				
				HttpClient httpclient;
				if (url.startsWith("https://")) {
					 httpclient = getSSLHttpClient(httpParameters);
				} else {
					 httpclient = new DefaultHttpClient(httpParameters);
				}
		        
		        HttpPost httppost = new HttpPost(url);
		        httppost.setHeader("User-Agent", NetworkUtils.TORRENOR_USER_AGENT);
		        		        
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					for (Entry<String, String> entry : params.entrySet()) {
					    nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
				}
					
				// Only parameter names are logged, never their values.
				for (NameValuePair nvp : nameValuePairs)
					Log.d(NetworkUtils.class.getSimpleName(),nvp.getName());
				
		        try {
					// Builds a form-encoded body, e.g. {"q":"a b"} becomes q=a+b. It is built
					// inside the try so that encoding failures also end in onNetworkError.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
		        	HttpResponse response = httpclient.execute(httppost);
		        	final String output = EntityUtils.toString(response.getEntity(), "UTF-8");   
		        	
		        	Log.d("NetworkUtils",url);
		        	
		        	handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onResponse(output);
						}
					});
		        	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				}
		        
			}
		};
		thread.start();
	}
	
	public static void doPostJson(final Fragment fragment, final String url, final JSONObject jsonObject, final NetworkCallback callback) {
		doPostJson(fragment,url, jsonObject, TIMEOUT, callback);
	}
	
	/**
	 * jsonObject must be non-null; its toString() text is sent verbatim as the request body.
	 */
	public static void doPostJson(final Fragment fragment, final String url, final JSONObject jsonObject, final int TIMEOUT, final NetworkCallback callback) {
		final Handler handler = new Handler();
		
		Thread thread = new Thread() {
			public void run() {
				Log.d(NetworkUtils.class.getSimpleName(),"request url: "+url);
				
				HttpParams httpParameters = new BasicHttpParams();
				HttpClientParams.setRedirecting(httpParameters,true);
				HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT);
				HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
				
				HttpClient httpclient;
				if (url.startsWith("https://")) {
					 httpclient = getSSLHttpClient(httpParameters);
				} else {
					 httpclient = new DefaultHttpClient(httpParameters);
				}
		        
		        HttpPost httppost = new HttpPost(url);
		        httppost.setHeader("User-Agent", NetworkUtils.TORRENOR_USER_AGENT);
		        		 
		        try {
		        	// Sets the JSON media type on the request so it declares JSON rather than the
		        	// StringEntity's default plain-text type.
		        	httppost.setHeader("Content-type", "application/json; charset=utf-8");
		        	httppost.setEntity(new StringEntity(jsonObject.toString(), "UTF-8"));
		        	
		        	HttpResponse response = httpclient.execute(httppost);
		        	final String output = EntityUtils.toString(response.getEntity(), "UTF-8");          	
		        	Log.d("NetworkUtils","response: "+url);
		        	
		        	handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onResponse(output);
						}
					});
		        	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				} catch (IOException e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if (callback!=null && (fragment==null || fragment.isAdded()))
								callback.onNetworkError();
						}
					});
					
				}
		        
			}
		};
		thread.start();
	}
	
	/**
	 * For each request, at most one of these methods is called, and always on the thread that
	 * started the request.
	 */
	public interface NetworkCallback {
		public void onNetworkError();
		public void onResponse(String output);
	}
	
	private static String paramToUrl(String url, Map<String,String> params) {
        Iterator< Entry<String, String> > iter;
        String urlParam = "";
        // A null map is treated as empty, so the URL comes back unchanged.
        if(params==null) {
            params = new HashMap<String,String>();
        }
       
        iter = params.entrySet().iterator();
       
        while(iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            String key = entry.getKey();
            String val = nullToString( entry.getValue() );
           
            urlParam += "&" + key + "=" + URLEncoder.encode(val);
        }
       
        // The first separator becomes the query string start
        if( !urlParam.equals( "" ) ) {
            // replaceFirst takes a regular expression, but "&" has no special meaning there, so
            // only the leading separator is turned into '?'. An existing query already in url is
            // not detected.
            urlParam = urlParam.replaceFirst("&","?");
            
            url += urlParam;
        }
       
        return url;
    }
	
	/**
	 * Turns null values into "", so a null parameter is sent as "key=".
	 */
	private static String nullToString( Object obj ) {
        return (obj == null)? "" : obj.toString();
    }
	
	public static final int TIMEOUT = 600*1000;
	
	/**
	 * Builds a client whose connection manager registers http on port 80 and https on port 443,
	 * using the default SSL socket factory.
	 */
	public static HttpClient getSSLHttpClient(HttpParams httpParams) {
		HttpClient ret;
	    try {
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        // The thread-safe manager lets one client serve concurrent requests; the same params
	        // also configure the client built from it.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
	        Log.d("avery","getSSLHttpClient return sslClient");
	        ret = new DefaultHttpClient(ccm, httpParams);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	Log.d("avery","getSSLHttpClient return defaultClient");
	        // On any exception, the fallback client is built without httpParams, so the caller's
	        // timeouts, redirect setting and charset are not applied to it.
	        ret = new DefaultHttpClient();
	    }
	    return ret;
	}
}
