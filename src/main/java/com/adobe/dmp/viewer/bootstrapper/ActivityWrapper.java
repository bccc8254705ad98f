package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.auth.TokenServiceImpl;
import com.adobe.dmp.viewer.bootstrapper.bridge.Environment;
import com.adobe.dmp.viewer.extensions.StartVideo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWrapper {
	
	private FrameLayout mRootView;
	private Activity mActivity;
	/**
	 * Weak references let collected WebViews drop out; both scans over this set remove cleared
	 * entries as they pass them.
	 */
	private HashSet<WeakReference<WebView>> mWebViewSet;
    /**
     * Set in step with videoCallback. The public showVideoView creates a fresh serializer and
     * clears videoCallback, while playLocalVideo sets videoCallback and the private overload
     * clears this field. After each start, exactly one of the two is non-null.
     */
    static VideoEventSerializer mVideoEventSerializer = null;
	static VideoCallbackHandler videoCallback = null;
	private StartVideo mStartVideo;
	/**
	 * Static, so one billing controller is shared by all wrappers; startServerInstance creates it
	 * once and stopBillingService only detaches its activity.
	 */
	private static AdtSocketBridgeClient sBillingController;
	private static final String PREFIX_SDCARD = "file:///sdcard";
	private static final String PREFIX_DATADATA = "file:///data/data";
	private static final String PREFIX_ANDROID = "android_asset";
	private static final String PREFIX_HTTP = "http://";
	
	private static final String BOOTSTRAPPER_TAG = "BOOTSTRAPPER";

	/**
	 * Reflective lookups cached during the first WebView setup and shared by all instances; each
	 * stays null if its lookup failed, which contentWidth and scrollTo check.
	 */
	private static Method sGetContentWidth = null;
	
	private static Method sSetContentScrollTo = null;

	public ActivityWrapper(Activity activity) {
		mActivity = activity;
		Environment.init(mActivity);
		mWebViewSet = new HashSet<WeakReference<WebView>>();
	}
	

	/**
	 * Returns true once the first child of the content view has been handed to setContentView. If
	 * the content view is not a FrameLayout, has no child, or its child is not a FrameLayout, the
	 * exception is caught and false is returned.
	 */
	public boolean initWebViewListening()
	{
		View view = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		logBS(new StringBuilder("Found view ").append(view).append(" which is FrameLayout: ").append(view instanceof FrameLayout).toString());
		try
		{
			FrameLayout parent = (FrameLayout) view;
			setContentView(parent.getChildAt(0));
			return true;
		}
		catch (Exception e)
		{
			logBS(new StringBuilder("Error: ").append(e.getMessage()).toString());
			return false;
		}
	}
	
	public boolean clearWebView(String currentURL) 
	{
		if (currentURL == null)
		{
			return false;
		}
		String startString = currentURL;
		String endString = currentURL;
		boolean reportHistory = true;
		boolean compareWithURL = false;
		if (currentURL.startsWith(PREFIX_DATADATA))
		{
			// file:///data/data
			compareWithURL = false;
		}
		else if (currentURL.startsWith(PREFIX_SDCARD))
		{
			// file:///sdcard
			compareWithURL = true;
		}
		else if (currentURL.startsWith(PREFIX_HTTP))
		{
			// http://
			compareWithURL = true;
		}
		else
		{
			reportHistory = false;
		}
		Iterator<WeakReference<WebView>> iter = mWebViewSet.iterator();
		while (reportHistory && iter.hasNext())
		{
			WeakReference<WebView> webViewRef = iter.next();
			WebView webView = webViewRef.get();
			if (webView == null)
			{
				// drop references to WebViews that have been collected
				iter.remove();
				continue;
			}
			String webviewURL = webView.getUrl();
			if (webviewURL == null)
			{
				return false;
			}
			if (!compareWithURL)
			{
				// file:///data/data/com.adobedps.***/files/content/android_asset/index.html
				// in application URL => file:///android_asset/index.html
				int androidStart = webviewURL.lastIndexOf(PREFIX_ANDROID);
				endString = webviewURL.substring(androidStart + PREFIX_ANDROID.length());
			}
			else
			{
				startString = webviewURL;
			}
			if (startString.endsWith(endString))
			{
				logBS(new StringBuilder("Clearing webview with url ending in ").append(endString).toString());
				webView.clearView();
				reportHistory = true;
				break;
			}
		}
		return reportHistory;
	 }
	
	public void stopBillingService()
	{
		if (sBillingController != null)
		{
			sBillingController.setActivity(null);
		}
	}
	
	private static void logBS(String logString)
	{
	}
	
    /**
     * Stores startVideo for VideoEventSerializer.sendVideoStatus and creates a fresh serializer,
     * whose first onStart reports Video Started. It clears videoCallback so that only the
     * serializer is set, then starts VideoActivity with the path and start time as extras.
     */
    public void showVideoView(String path, int startTime,StartVideo startVideo) {
    	mStartVideo = startVideo;
    	Intent videoIntent = new Intent(mActivity, VideoActivity.class);
    	videoIntent.putExtra("path", path);
    	videoIntent.putExtra("time", startTime);
    	 mVideoEventSerializer = new VideoEventSerializer();
    	videoCallback = null;
        mActivity.startActivity(videoIntent);
    }

	/**
	 * Called only from playLocalVideo, which sets videoCallback just before; clearing the
	 * serializer leaves that callback as the only one set.
	 */
	private void showVideoView(String path, int time) {

		mVideoEventSerializer = null;
		Intent videoActivity = new Intent(mActivity, VideoActivity.class);
		videoActivity.putExtra("path", path);
		videoActivity.putExtra("time", time);
		mActivity.startActivity(videoActivity);

	}
	
	/**
	 * The view must be a FrameLayout. The outer listener reacts only to RelativeLayout children
	 * and installs an inner listener on each of them. A WebView placed in an overlay before the
	 * overlay joins the stage is never seen by the inner listener.
	 */
	public void setContentView(View view) {
		
		Log.d(BOOTSTRAPPER_TAG, "Using version 119 of BOOTSTRAPPER - Both markets");
		
		mRootView = (FrameLayout)view;
		

		// receive the hierarchy change of FrameLayout
		
		mRootView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){

			@Override
			public void onChildViewAdded(View parent, View child) {

				if(child instanceof RelativeLayout) {

					RelativeLayout layout = (RelativeLayout)child;
					layout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){

						@Override
						public void onChildViewRemoved(View parent, View child) {
							logBS(new StringBuilder("WebView removed from stage ").append(child.toString()).toString());
						}

						@Override
						public void onChildViewAdded(View parent, View child) {
							// Every child added to a watched RelativeLayout is expected to be a
							// WebView.
							final WebView webView = (WebView)child;
							logBS(new StringBuilder("WebView added to stage ").append(child.toString()).toString());
							boolean alreadyInitialized = false;
							// The loop does not stop at a match, so it both detects a repeat of
							// this WebView and prunes every entry whose WebView was collected.
							Iterator<WeakReference<WebView>> iter = mWebViewSet.iterator();
							while (iter.hasNext())
							{
								WeakReference<WebView> webViewRef = iter.next();
								WebView alreadyAddedWebView = webViewRef.get();
								if (alreadyAddedWebView == webView)
								{
									alreadyInitialized = true;
								}
								else if (alreadyAddedWebView == null) {
									// drop references to WebViews that have been collected
									iter.remove();
								}
							}
							if (alreadyInitialized)
							{
								// the same WebView can be added again, e.g. when the activity is created twice
								logBS(new StringBuilder("WebView was already inited ").append(child.toString()).toString());
							}
							else
							{

								WebViewClient client = null;

								// The existing client is read reflectively. If the WebViewClassic
								// class loads, it is read through the provider object; otherwise
								// it is read from a getWebViewClient method on the WebView itself.
								// Any failure leaves client null, and the steps that need a client
								// are then skipped.
								try {
									// read the current client through WebViewClassic when it exists,
									// otherwise directly from the WebView
										Class<?> WebViewClassic = null;
										try {
	                                          WebViewClassic = Class.forName("android.webkit.WebViewClassic");
	                                    } catch (ClassNotFoundException e ) {
	                                            logBS(e.toString());
	                                    } catch (LinkageError e ) {
	                                            logBS(e.toString());
	                                    }
	                                      
	                                   if(WebViewClassic != null) {
		                                   Method m_getWebViewProvider = webView.getClass().getMethod("getWebViewProvider");
		                                   Object webViewClassic = m_getWebViewProvider.invoke(webView);
		                                   
			                               
		                                   Method m_getWebViewClient = WebViewClassic.getMethod("getWebViewClient");
			                               client =  (WebViewClient) m_getWebViewClient.invoke(WebViewClassic.cast(webViewClassic));
	                                   }
									
									else {	
										Method m_getWebViewClient = webView.getClass().getMethod("getWebViewClient");
						                client =  (WebViewClient) m_getWebViewClient.invoke(webView);
									}
                                        
									} catch (Exception e){
											logBS(e.toString());
									}
                                 
								// The WebView gets the wrapper as its client, but the touch
								// listener gets the original client, so touch URLs bypass the
								// wrapper. client then points to the wrapper, so the JavaScript
								// interface below sends through it.
								if (client != null) {
									WebViewClientWrapper clientWrapper = new WebViewClientWrapper(client);
									webView.setWebViewClient(clientWrapper);  
									WebViewTouchListener touchListener = new WebViewTouchListener(client);
									webView.setOnTouchListener(touchListener);
									// Each new picture stamps the wrapper with the current time,
									// which answers a pending snapshot request (see
									// pictureUpdated).
									webView.setPictureListener(new WebView.PictureListener() {
										@Override public void onNewPicture(WebView view, Picture picture) {
											long timems = System.currentTimeMillis();
											logBS(new StringBuilder("Got new picture for ").append(view.getUrl()).append(" at ").append(timems).toString());
											clientWrapper.setSnapshotDate(timems);
										}});
									client = clientWrapper;
								}
							
								// Looked up once for all WebViews: getContentWidth as a public
								// method of the runtime class, and setContentScrollTo as a
								// declared WebView method made accessible. A failure leaves the
								// field null, and the matching JavaScript method falls back.
								try {
									if(sGetContentWidth == null) {
										sGetContentWidth = webView.getClass().getMethod("getContentWidth");
									}
									
									if (sSetContentScrollTo == null)
									{
										Class<?> classContent = WebView.class;
									    Class<?> [] parameters = {int.class, int.class};
										sSetContentScrollTo = classContent.getDeclaredMethod ("setContentScrollTo", parameters);
									    sSetContentScrollTo.setAccessible(true);
									}
								} catch (Exception e){
									logBS(e.toString());
								}	
								// Below 17 a page could reach every public method through the interface,
								// not only the @JavascriptInterface ones.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
									webView.addJavascriptInterface(new WebViewJSInterface(webView, client), "javaWebView");
								}
								// Turns zoom off, and turns on DOM storage and a database under
								// the app's data directory.
								webView.getSettings().setBuiltInZoomControls(false);
								webView.getSettings().setSupportZoom(false);
								webView.getSettings().setDomStorageEnabled(true);
				                webView.getSettings().setDatabasePath("/data/data/" + mActivity.getPackageName() + "/databases/");
				                webView.getSettings().setDatabaseEnabled(true);
								webView.setOnLongClickListener(new View.OnLongClickListener() {
	
									@Override
									public boolean onLongClick(View v) {
										// No selection of text or images
										return true;
									}});
								// Added only after setup, so adding the same view again skips all
								// of it; clearWebView searches this set.
								mWebViewSet.add(new WeakReference<WebView>(webView));
							}
						}});
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {

			}});
	}

	/**
	 * Passes the callbacks below to the client the page already had, adding local: file opening
	 * and snapshot-ready notices. mSnapshotDate holds the time of the latest new picture, and
	 * mSnapshotRequested marks a pictureUpdated call that has not been answered yet.
	 */
	private static class WebViewClientWrapper extends WebViewClient {
		private WebViewClient mClient;
		private long mSnapshotDate;
		private boolean mSnapshotRequested;
		public WebViewClientWrapper(WebViewClient client) {
			mClient = client;
		}
		
	    @SuppressWarnings("unused")
		public void setSnapshotDate(long snapshotDate)
	    {
	    	mSnapshotDate = snapshotDate;
	    	JSONObject eventJSON = null, rootJSON = null;
	    	if (mSnapshotRequested)
	    	{
	    		mSnapshotRequested = false;
	    		try
	    		{
	    			eventJSON = new JSONObject();
	    			eventJSON.put("type", "snapshot_ready");
	    		}
	    		catch (Exception e)
	    		{
	    			logBS(e.toString());
	    		}
	    	}
	    	if (eventJSON != null)
	    	{
	    		try 
				{
					rootJSON = new JSONObject();
					rootJSON.put("event", eventJSON);
					String json_string = new StringBuilder("java://").append(android.net.Uri.encode(rootJSON.toString())).toString();
					logBS(new StringBuilder("Sending ").append(json_string).toString());
					mClient.shouldOverrideUrlLoading(null, json_string);
				}
	    		catch (Exception e)
	    		{
	    			logBS(e.toString());
	    		}
	    	}
	    }
	
		// Opens existing "local:" files in the browser, everything else goes to the wrapped client.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  
	    {
			logBS(new StringBuilder("URL is ").append(url).toString());
			// Example: local:/sdcard/a.pdf is rebuilt as file:/sdcard/a.pdf, and its
			// scheme-specific part /sdcard/a.pdf is the file checked before the browser activity
			// is asked to open it.
			if (url.startsWith("local:"))
			{
				Uri uri = Uri.parse(url);
				Uri out = uri.buildUpon().scheme("file").build();
				File file = new File(out.getSchemeSpecificPart());
				if (file.exists()) {
					logBS(new StringBuilder("Path is ").append(file.getPath()).toString());
					Intent webIntent = new Intent(Intent.ACTION_VIEW, out);
					webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					webIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					webIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					Context context = view.getContext();
					try {
						if (context != null) {
							context.startActivity(webIntent);
						}
					} catch (Exception e) {
						logBS(new StringBuilder("No activity found to handle ").append(out.toString()).toString());
					}
					// Returns true once the file exists, even if no activity could be started, so
					// the WebView does not load the local: URL itself.
					return true;
				} else {
					logBS(new StringBuilder(file.toString()).append(" not found").toString());
				}
			}
			return mClient.shouldOverrideUrlLoading(view, url);
		}
	    
		// Notify the host application that a page has started loading.
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{	
			mClient.onPageStarted(view, url, favicon);
		}
		
		// Notify the host application that a page has finished loading.
		@Override
	    public void onPageFinished(WebView view, String url)
	    {
			mClient.onPageFinished(view, url);
	    }
		
		// Notify the host application that the WebView will load the resource specified by the given url.
		@Override
		public void onLoadResource(WebView view, String url)
		{
			mClient.onLoadResource(view, url);
		}
		
		
		// Notify the host application that the page has too many redirects.
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,	Message continueMsg) 
		{
			mClient.onTooManyRedirects(view, cancelMsg, continueMsg);
		}
		
		// Report an error to the host application.	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			logBS(new StringBuilder("Error received with ").append(description).append(" for ").append(failingUrl).toString());
			mClient.onReceivedError(view, errorCode, description, failingUrl);
		}

		// Ask the host application if the browser should resend data as the requested page 
		// was a result of a POST.		
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend)
		{
			mClient.onFormResubmission(view, dontResend, resend);
		}


		// Notify the host application to update its visited links database.
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
		{
			mClient.doUpdateVisitedHistory(view, url, isReload);
		}
		
		// Notify the host application that an SSL error occurred while loading the resource.
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			mClient.onReceivedSslError(view, handler, error);
		}
		
		
		// Notify the host application that an HTTP authentication request was received.
		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm)
		{
			mClient.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		// Ask the host application if the key event should be handled by the host application.
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			return mClient.shouldOverrideKeyEvent(view, event);
		}
		
		// This is a generic callback which will be called if the KeyEvent was not handled by WebView's internals
		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event)
		{
			mClient.onUnhandledKeyEvent(view, event);
		}
		
		// Notify Host application that the scale of the WebView has changed. 
		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			mClient.onScaleChanged(view, oldScale, newScale);
		}
		

		/**
		 * Called on the UI thread from getPictureUpdated with the page's request time. Example:
		 * with mSnapshotDate 1000, a request stamped 900 is answered at once through
		 * setSnapshotDate. A request stamped 1200 requests layout instead and is answered when
		 * onNewPicture next calls setSnapshotDate.
		 */
		public void pictureUpdated (WebView view, long timeStampMs)
		{
			mSnapshotRequested = true;
			logBS(new StringBuilder("Snapshot requested ").append(view.getUrl()).toString());
			if (timeStampMs <= mSnapshotDate)
			{
				// can "steal" the timestamp of a previous logical layout request if
				// _possible_ the received new picture reflects any changes made in between the "real" layout request
				// and it's corresponding snapshot request (pictureUpdated is called)
				// may result in "errornous" snapshots, but at 30 FPS we should get the right one relatively fast 
				setSnapshotDate(mSnapshotDate);  
			}
			else
			{
				// conditional layout request: Only do layout (and flush 2d canvas) if
				// there is some change to DOM (WebKitBridge)
				view.requestLayout(); 
			}

		}
	}
	/**
	 * Exposed to page JavaScript as javaWebView, on API 17 and later only. Calls arrive off the UI
	 * thread, so methods that change views or shared state post a Runnable to the WebView. mClient
	 * is the wrapper, or null if no client was found.
	 */
	private class WebViewJSInterface {
		
		private WebViewClient mClient;
        private WebView mWebView;
		// interface for Javascript
		
		public WebViewJSInterface(WebView webView, WebViewClient client) {
            mWebView = webView;
			mClient = client;
		}


		@JavascriptInterface
		public void playLocalVideo(final String path, final int time) {
			// Sets videoCallback with this page's client, then starts the player through the
			// private overload, which clears the serializer; both steps run on the UI thread.
			mWebView.post(new Runnable() {

				public void run() {

					logBS("Playing: " + path + " " + time);
					videoCallback = new VideoCallbackHandler(mClient);
					showVideoView(path, time);

				}
			});
		}

        @JavascriptInterface
        public void clearWebViewHistory() {
            logBS("Calling clearHistory on the webview");
            mWebView.clearHistory();
        }
		
		@JavascriptInterface
		public void setFullScreenMode(final String mode){
			
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					Environment.fullscreen.set(mode);
				}});
		}
		
		
		
		/**
		 * Only the first call across all instances creates a controller; later calls return early.
		 * A null or empty ID counts as androidMarket, and any other unknown ID throws an Error
		 * inside the posted Runnable before anything is registered. A new controller is handed to
		 * TokenServiceImpl, bound to this activity and started with the page's client.
		 */
		@JavascriptInterface
		public void startServerInstance(final String marketId){
			
			mWebView.post(new Runnable() {

				@Override
				public void run() {
					if(sBillingController != null) {
						logBS("Only one instance of market is allowed");
						return;
					}
					else {
						if("amazonMarket".equals(marketId)) {
							//Start Amazon payment service.
							logBS("Starting the server instance for Amazon AppStore");
							sBillingController = new AmazonBillingController();
						} else if("androidMarket".equals(marketId) || marketId == null || marketId.length() == 0) {
							//Start Market billing service.
							logBS("Starting the server instance for Android Market");
							sBillingController = new AndroidBillingController();
						} else {
							throw new Error("Unknown market ID");
						}
					}
					
					TokenServiceImpl.setBridgeClient(sBillingController);
					sBillingController.setActivity(mActivity);
					sBillingController.startServerInstance(mClient);
				}
				
			});
			
			
		}

		@JavascriptInterface
		public void setInitialScale(final int scale) {
			mWebView.setInitialScale(scale);
		}

		@JavascriptInterface
		public void setTransparent() {
			mWebView.post(new Runnable(){
				@Override
				public void run(){
					mWebView.setBackgroundColor(0);
				}
			});
		}

		/**
		 * Returns 0 when the reflective method was not found or its call threw.
		 */
		@JavascriptInterface
		public int contentWidth() {
			int contentWidth = 0;
			if(sGetContentWidth == null) {
				return contentWidth;
			}
			
			try {
				contentWidth = (Integer)sGetContentWidth.invoke(mWebView);
			} catch (Exception e){
				logBS(e.toString());
			}	
			
			return contentWidth;
		}

		@JavascriptInterface
		public int contentHeight() {
			return mWebView.getContentHeight();
		}
		
		/**
		 * ts must parse as a long, such as "1200"; otherwise the parse throws on the calling
		 * thread and nothing is posted. The interface is only ever built with the wrapper or null
		 * as its client, so the cast holds.
		 */
		@JavascriptInterface
		public void getPictureUpdated(String ts) {
			final long requestDate = new Long(ts);
			mWebView.post(new Runnable() {
				@Override public void run() {
                    WebViewClientWrapper client = (WebViewClientWrapper)mClient;
                    if (client != null) {
                        client.pictureUpdated(mWebView, requestDate);
                    }
				}});
		}
		
		@JavascriptInterface
		public void scrollTo (final int sx, final int sy)
		{
			if (sSetContentScrollTo == null)
			{
				return;
			}
			try {
				// must be executed in UI thread
				mWebView.post(new Runnable() {
					// Belongs to each Runnable, so every scrollTo call gets its own retry budget.
					private int repostCount;
					@Override 
					public void run() {
						String scrollSyncJSON = null;
					    try {

					    	boolean retValue = (Boolean)sSetContentScrollTo.invoke(mWebView, sx, sy);
					    	if (retValue == true && repostCount < 5)
					    	{
					    		// request a repost of the scroll and try again
					    		logBS("Reposting");
					    		mWebView.postDelayed(this, 100);
					    		++repostCount;
					    		return;
					    	}

					    	JSONObject rootJson = new JSONObject();
							rootJson.put("sync", "scrollTo_0");
							scrollSyncJSON = new StringBuilder("bridge://").append(android.net.Uri.encode(rootJson.toString())).toString();
					    } catch (Exception e) {
					    	logBS(e.toString());
					    }
					    // If the reflective call threw, scrollSyncJSON stays null and no sync is
					    // sent.
					    if (scrollSyncJSON != null && mClient != null) {
							mClient.shouldOverrideUrlLoading(mWebView, scrollSyncJSON);
						}
					}
				});
		    } catch (Exception e) {
		    	logBS(e.toString());
		    }	
		}
		
	}
	
	
	
	private static class WebViewTouchListener implements View.OnTouchListener 
	{
		private static final int kTouchActionMove = 1;
		private static final int kTouchActionBegin = 2;

		
		private WebViewClient mWebViewClient;
		private boolean isTrackingTouchEvent;
		/**
		 * The JSON pair is built once, and its fields are overwritten for each event. pageX and
		 * pageY stay 0 and inViewWhenDispatched stays true.
		 */
		private JSONObject mRootJson, mEventJson;
		
		public WebViewTouchListener(WebViewClient webViewClient)
		{
			mWebViewClient = webViewClient;
			initJSONObjects();
		}
	    
		private void initJSONObjects()
		{
			try 
			{
				mEventJson = new JSONObject();
				mEventJson.put("inViewWhenDispatched", true);
				mEventJson.put("pageX", 0);
				mEventJson.put("pageY", 0);
				mRootJson =  new JSONObject();
				mRootJson.put("event", mEventJson);
			}
			catch (JSONException e)
			{
				logBS(e.toString());
			}
		}
		
		/**
		 * Only down, move, up and cancel are mapped, with cancel reported as touchend. Any other
		 * action returns null, and the touch is not forwarded.
		 */
		private String buildNewEventString(WebView webView, MotionEvent event)
		{
			String type = null;
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					type = "touchstart";
					break;
				case MotionEvent.ACTION_MOVE:
					type = "touchmove";
					break;
				case MotionEvent.ACTION_CANCEL:
					// can happen when an event (point) was not captured by webkit and cancel event is sent (after page load)
				case MotionEvent.ACTION_UP:
					type = "touchend";
					break;
			}
			if (type == null)
			{
				return null;
			}
			String retStr = null;
			try 
			{
				mEventJson.put("type", type);
				mEventJson.put("clientX", event.getX());
				mEventJson.put("clientY", event.getY());
				mEventJson.put("screenX", event.getRawX());
				mEventJson.put("screenY", event.getRawY());
				mEventJson.put("scrollX", webView.getScrollX());
				mEventJson.put("scrollY", webView.getScrollY());
				retStr = new StringBuilder("java://").append(android.net.Uri.encode(mRootJson.toString())).toString();
			}
			catch (JSONException e)
			{
				logBS(e.toString());
			}
				return retStr;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			boolean retVal = false;
			if (view instanceof WebView)
			{
				WebView webView = (WebView)view;
				try 
				{
					String newEventStr = buildNewEventString(webView, event);
					if (newEventStr != null)
					{
						int action = event.getActionMasked();
						boolean canceled = mWebViewClient.shouldOverrideUrlLoading(webView, newEventStr);
						// Example: the client returns true for touchstart, so tracking begins, the
						// event is rewritten to ACTION_CANCEL, and returning false lets the
						// WebView receive that cancel. The following move and up are still sent to
						// the client but return true, hiding them from the WebView, and the up
						// ends tracking.
						if (canceled || isTrackingTouchEvent)
						{
							retVal = true;
							if (!isTrackingTouchEvent)
							{
								isTrackingTouchEvent = true;
								event.setAction(MotionEvent.ACTION_CANCEL);
								retVal = false;
							}
							// the action as it came, not the cancel it may have been rewritten to
							if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
							{
								isTrackingTouchEvent = false;
							}
						}
					}
				}
				catch (Exception e)
				{
					logBS(e.toString());
				}
			}
			return retVal;
		}
		
	}

	public class VideoCallbackHandler implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		private WebViewClient mClient;

		public VideoCallbackHandler(WebViewClient jClient) {
			mClient = jClient;
		}

		public void bridgeSendComplete() {
			String completeJSON = null;
			try {
				JSONObject rootJson = new JSONObject();
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("type", "videoComplete");
				rootJson.put("event", paramsJson);
				completeJSON = "bridge://"
						+ Uri.encode(rootJson.toString());
			} catch (Exception e) {
				logBS("BootstrapperVideo " + e.toString ());
			}
			if (completeJSON != null && mClient != null) {
				mClient.shouldOverrideUrlLoading(null, completeJSON);
			} else {
				Log.d("Bootstrapper Video", "Error sending video complete");
			}
		}

		public void onCompletion(MediaPlayer mp) {
			logBS("The Video is complete");
			bridgeSendComplete();
		}

		public void onPrepared(MediaPlayer mp) {
			logBS("The Video is ready");
		}

		/**
		 * Returning true marks the error handled, so a MediaPlayer using this as its error
		 * listener does not also call onCompletion, and no videoComplete is sent.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra) {
			logBS("Error playing Video " + what + ":" + extra);
			return true;
		}
	}

	/**
	 * Reports playback phases of a video started through the public showVideoView to the
	 * StartVideo stored there. The event goes to callBack as plain JSON
	 * {"event":{"type":phase,"videoLength":...,"videoOffset":...}}, not as a URL.
	 */
	public class VideoEventSerializer{
		boolean mStartSent = false;
		public VideoEventSerializer() {
			mStartSent = false;
		}
		
		public void sendVideoStatus(String phase, double videoLength, double videoOffset){
            String jsonString = null;
			try {
				JSONObject jsonObject = new JSONObject();
                JSONObject jsonParams = new JSONObject();
				jsonParams.put("type", phase);
				jsonParams.put("videoLength", videoLength);
				jsonParams.put("videoOffset", videoOffset);
                jsonObject.put("event", jsonParams);
                jsonString = jsonObject.toString();
			} catch (Exception e) {
                logBS(new StringBuilder("BootstrapperVideo ").append(e.toString()).toString());
			}
			if(jsonString != null) {
				mStartVideo.callBack(jsonString);
	        } else {
	        	logBS(new StringBuilder("Error on sending video event - ").append(phase).toString());
	        }
			
		}

		/**
		 * Reports Video Started only once per serializer and returns whether it did; each public
		 * showVideoView call brings a new serializer.
		 */
		public boolean onStart(double videoLength, double videoOffset){
			if (!mStartSent) {
				sendVideoStatus("Video Started", videoLength, videoOffset);
				mStartSent = true;
				return true;
			} else {
				return false;
			}
		}
		
		public void onResume(double videoLength, double videoOffset){
			sendVideoStatus("Video Resumed", videoLength, videoOffset);
		}
		
		public void onPause(double videoLength, double videoOffset){
			sendVideoStatus("Video Paused", videoLength, videoOffset);
		}

		public void onCompletion(double videoLength, double videoOffset){
			// Sends two events: Video Stopped with the real length and offset, then Video
			// Completed with zeros.
			sendVideoStatus("Video Stopped", videoLength, videoOffset);
			sendVideoStatus("Video Completed", 0, 0);
            
		}
		
		public boolean onError(MediaPlayer mp, int what, int extra) {
            logBS(new StringBuilder("Error playing Video ").append(what).append(":").append(extra).toString());
			// MediaPlayer times are in milliseconds; dividing by 1000.0 gives seconds, so a 30000
			// ms duration becomes 30.0.
			onCompletion(mp.getDuration()/1000.0, mp.getCurrentPosition()/1000.0);
			return true;
		}
		
	}
}
