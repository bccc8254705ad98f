package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.adobe.auth.TokenServiceImpl;
import com.adobe.dmp.viewer.bootstrapper.bridge.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to process the Bridge protocol with a WebView
 *
 */
public class ActivityWrapper {
	private static AdtSocketBridgeClient sBillingController;
	static VideoCallbackHandler videoCallback = null;
	private static final String BOOTSTRAPPER_TAG = "BOOTSTRAPPER";

	private Activity mActivity;
	private FrameLayout mRootView;
	/**
	 * The HashSet where all the weak references for all the active webview instances are stored
	 */
	private HashSet<WeakReference<WebView>> mWebViewSet;
	
	
	public ActivityWrapper(Activity activity) {
		mActivity = activity;
		Environment.init(mActivity);
		/**
		 * Weak references are used to check if the Webview instance still exists 
		 * in the memory when they are added to the View hierarchy.
		 */
		mWebViewSet = new HashSet<WeakReference<WebView>>();
	}

	/** Use the root view within activities, returns true if initialization succeeded. */
	public boolean initWebViewListening () {
		View view = mActivity.getWindow().getDecorView().findViewById (android.R.id.content);
		logBS ("Found view " + view + " which is FrameLayout: " + (view instanceof FrameLayout));
		try {
			FrameLayout frameLayout = (FrameLayout) view;
			this.setContentView (frameLayout.getChildAt (0));
		} catch (Exception ex) {
			logBS ("Error: " + ex.getMessage ());
			return false;
		}
		return true;
	}

	public void stopBillingService() {
		if (sBillingController != null) {
			sBillingController.setActivity(null);
		}
	}

	
	
	private static Method sGetContentWidth = null;
	private static Method sSetContentScrollTo = null;

	// logging is disabled
	private static void logBS(String logline) {
	}

	private void showVideoView(String path, int time) {

		Intent videoActivity = new Intent(mActivity, VideoActivity.class);
		videoActivity.putExtra("path", path);
		videoActivity.putExtra("time", time);
		mActivity.startActivity(videoActivity);

	}

	/** Use this API only for supporting bootstrapper's WebViewJSInterface within browser */
	public void setContentView(View view) {
		Log.d(BOOTSTRAPPER_TAG, "Using version 119 of BOOTSTRAPPER - Both markets");
		mRootView = (FrameLayout) view;
		mRootView.setOnHierarchyChangeListener (new ViewGroup.OnHierarchyChangeListener() {
			
			@Override
			public void onChildViewRemoved(View parent, View child) {}
			
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof RelativeLayout) {
					RelativeLayout overlaysLayout = (RelativeLayout) child;
					overlaysLayout.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
							@Override
							public void onChildViewRemoved(View parent, View childView) {
								logBS ("WebView removed from stage " + childView.toString());
							}

							@Override
							public void onChildViewAdded(View parent, View childView) {
									final WebView webView = (WebView) childView;

									logBS ("WebView added to stage " + childView.toString());
									
									boolean isAlreadyInited = false;
									Iterator<WeakReference<WebView>> iterator = mWebViewSet.iterator();
									while(iterator.hasNext())
									{
										WeakReference<WebView> currentWebView = iterator.next();
										if(currentWebView.get() == webView)
										{
											isAlreadyInited = true;
										}else if(currentWebView.get() == null)
										{
											iterator.remove();
										}
									}
																			
									// First make sure that we haven't already set this
									if(!isAlreadyInited) {
										WebViewClient client = null;
										try {
											// Begin Client fetching code
											
											// code below gets the client using reflection
									
											// First check if the WebViewClassic exists
											Class<?> jbWebViewClassic = null;
											try {
												jbWebViewClassic = Class.forName("android.webkit.WebViewClassic");
											} catch (ClassNotFoundException ex) {
												logBS (ex.toString());
											} catch (LinkageError ex) {
												logBS (ex.toString());
											}
											// Then go through getWebViewProvider if it does
											if (null != jbWebViewClassic) {
												Method getWebViewProvider = webView.getClass().getMethod("getWebViewProvider", (Class<?>[])null);
												Object provider = getWebViewProvider.invoke(webView, (Object[])null);

												Method getWebViewClient = jbWebViewClassic.getMethod("getWebViewClient", (Class<?>[])null);
												client = (WebViewClient)getWebViewClient.invoke(jbWebViewClassic.cast(provider), (Object[])null);
											} else {
												Method getWebViewClient = webView.getClass().getMethod("getWebViewClient", (Class<?>[])null);
												client = (WebViewClient)getWebViewClient.invoke(webView, (Object[])null);
											}
									
											// END Client fetching code
										}
										catch(Exception e) {
											logBS (e.toString());
										}
										
										// Now attach our own WebViewListener to override the URLs
										if(client != null) {
											WebViewClientWrapper clientWrapper = new WebViewClientWrapper(client);
											webView.setWebViewClient(clientWrapper);
											WebViewTouchListener jbsTouchListener = new WebViewTouchListener(client);
											webView.setOnTouchListener(jbsTouchListener);
											
											webView.setPictureListener(new WebView.PictureListener() {

												@SuppressWarnings("deprecation")
												@Override
												public void onNewPicture(WebView view, Picture picture) {
													long timems = System.currentTimeMillis();
													logBS("Got new picture for " + view.getUrl() + " at " + timems);
													clientWrapper.setSnapshotDate (timems);
												}
											});

											client = clientWrapper;
										}
										// getContentWidth and setContentScrollTo are hidden WebView APIs reached through reflection
							    		@SuppressWarnings("deprecation")
										Method tempGetContentWidth = null;
										try {
											if(sGetContentWidth == null) {
												// set a static variable as this is the same for all WebViews in the system
												tempGetContentWidth = webView.getClass().getMethod("getContentWidth", (Class<?>[])null);
												sGetContentWidth = tempGetContentWidth;
											 }
										
											 if (sSetContentScrollTo == null) {
												 sSetContentScrollTo = WebView.class.getDeclaredMethod("setContentScrollTo", new Class[] {int.class, int.class});
												 sSetContentScrollTo.setAccessible(true);
											 }								
										}
										catch(Exception ex) {
											logBS (ex.toString());
										}
									
							            // Inject the "javaWebView" object to send notifications
										webView.addJavascriptInterface(new WebViewJSInterface(webView, client),"javaWebView");

										webView.getSettings().setBuiltInZoomControls(false);
										webView.getSettings().setSupportZoom(false);
										webView.getSettings().setDomStorageEnabled(true);
										webView.getSettings().setDatabasePath("/data/data/" + mActivity.getPackageName() + "/databases/");
										webView.getSettings().setDatabaseEnabled(true);
										 
										// disable the longPress listener, so that text is not selected.
										webView.setOnLongClickListener(new View.OnLongClickListener() {    
											@Override
											public boolean onLongClick(View v) {
												return true;
											}
										});   
										
										// remember the webview so that it is not initialized again when re-added to the view hierarchy
										mWebViewSet.add(new WeakReference<WebView>(webView));
									}
									else {
										logBS ("WebView was already inited " + childView.toString());
									}
																}
                        });
					}
				} //if
			});

	}
	
	private static class WebViewClientWrapper extends WebViewClient {
		private WebViewClient mClient;
		private boolean mSnapshotRequested;
		private long mSnapshotDate;

		public WebViewClientWrapper(WebViewClient client) {
			mClient = client;
		}
		
		public void setSnapshotDate (long n_snapshot) {
			mSnapshotDate = n_snapshot;
			JSONObject paramsJson = null;
			if (mSnapshotRequested) {
				mSnapshotRequested = false;
				try {
					paramsJson = new JSONObject();
					paramsJson.put("type", "snapshot_ready");
				} catch (Exception e) {
					logBS(e.toString());
				}
			}
			
			if (paramsJson != null) {
				try {
					JSONObject rootJson = new JSONObject();
					rootJson.put("event", paramsJson);
					String json_string = "java://" + Uri.encode(rootJson.toString());
					logBS ("Sending " + json_string);
					mClient.shouldOverrideUrlLoading(null, json_string);
				} catch (Exception e) {
					logBS(e.toString());
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Override this URL so that bootstrapper can handle it, but only if the URL is local to us!
			logBS ("URL is " + url);
			if (url.startsWith("local:")) {
				// convert to a file:
				Uri orig = Uri.parse(url);
				Uri.Builder builder = orig.buildUpon();
		        builder.scheme("file");
		        Uri uri = builder.build();
		        File f = new File (uri.getSchemeSpecificPart());
		        if (f.exists()) {
		        	logBS ("Path is " + f.getPath());
		        	Intent target = new Intent (Intent.ACTION_VIEW, uri);
		        	target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		        	// TODO: not sure if this is the best way to decipher this from within the WebView code
		        	target.addCategory(Intent.CATEGORY_BROWSABLE);
		        	target.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		        	Context context = view.getContext ();
		        	try {
		        		// TODO: need to have some kind of policy to forward to the Android browser?
			        	if (null != context) {
			        		context.startActivity(target);
			        	}
		        	} catch (Exception ex) {
		        		// most likely no activity was found that can handle this target
		        		logBS ("No activity found to handle " + uri.toString ());
		        	}
		        	return true;
		        } else {
		        	logBS (f.toString () + " not found");
		        }
			}
			return mClient.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mClient.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mClient.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			mClient.onLoadResource (view, url);
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			mClient.onTooManyRedirects (view, cancelMsg, continueMsg);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			logBS ("Error received with " + description + " for " + failingUrl);
			mClient.onReceivedError (view, errorCode, description, failingUrl);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			mClient.onFormResubmission (view, dontResend, resend);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			mClient.doUpdateVisitedHistory (view, url, isReload);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			mClient.onReceivedSslError (view, handler, error);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			mClient.onReceivedHttpAuthRequest (view, handler, host, realm);
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return mClient.shouldOverrideKeyEvent (view, event);
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			mClient.onUnhandledKeyEvent (view, event);
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			mClient.onScaleChanged (view, oldScale, newScale);
		}

		public void pictureUpdated(WebView view, long requestDate) {
			mSnapshotRequested = true;
			logBS ("Snapshot requested " + view.getUrl());
			// check if we already have a more recent version
			if (requestDate <= mSnapshotDate) {
				setSnapshotDate (mSnapshotDate);
			} else {
				view.requestLayout ();
			}
		}		

	}
	
	private class WebViewJSInterface {

		private WebView mWebView;
		private WebViewClient mClient;

		public WebViewJSInterface(WebView webView, WebViewClient client) {
			mWebView = webView;
			mClient = client;
		}

		public void playLocalVideo(final String path, final int time) {
			mWebView.post(new Runnable() {

				public void run() {

					logBS("Playing: " + path + " " + time);
					videoCallback = new VideoCallbackHandler(mClient);
					showVideoView(path, time);

				}
			});
		}

		public void setFullScreenMode(final String mode) {
			mWebView.post(new Runnable() {
				@Override
				public void run() {
					Environment.fullscreen.set(mode);
				}
			});
		}

		public void startServerInstance(final String marketId) {

			// post to run on the WebView's thread.
			mWebView.post(new Runnable() {
				public void run() {

					if (sBillingController != null) {
						logBS ("Only one instance of market is allowed");
						return;
					}
					
					if ("amazonMarket".equals(marketId)) {
						logBS ("Starting the server instance for Amazon AppStore");
						sBillingController = new AmazonBillingController();
					} else if ("androidMarket".equals(marketId) || null == marketId || 0 == marketId.length()) {
						logBS ("Starting the server instance for Android Market");
						sBillingController = new AndroidBillingController();
					} else {
						throw new Error("Unknown market ID");
					}
					
					TokenServiceImpl.setBridgeClient(sBillingController);
					
					sBillingController.setActivity(mActivity);
					sBillingController.startServerInstance(mClient);
				}
			});
		}
		
		public void setInitialScale(int scaleInPercent) {
			mWebView.setInitialScale(scaleInPercent);
		}
		
		public void setTransparent () {
			mWebView.post (new Runnable() {
				@Override
				public void run() {
					mWebView.setBackgroundColor(0);
				}
			});
		}		


		public int contentWidth() {
			int retVal = 0;
			if(sGetContentWidth == null) return retVal;
			
			try {
				  retVal = (Integer)sGetContentWidth.invoke(mWebView, (Object[])null);
				} catch (Exception e) {
				  logBS(e.toString());
				}
			return retVal;
		}
		
		public int contentHeight() {
			return mWebView.getContentHeight();
		}
		
		public void getPictureUpdated (String check_date) {
			final long requestDate = new Long (check_date);
			mWebView.post (new Runnable () {
					@Override
					public void run() {
						 final WebViewClientWrapper wrapper = (WebViewClientWrapper) mClient;
						 wrapper.pictureUpdated (mWebView, requestDate);
					}
			});
		}		
		
		/** Hack to handle scroll event on webview */
		public void scrollTo(final int sx, final int sy) {
			if(sSetContentScrollTo == null) return;
			
			try {
				  mWebView.post(new Runnable() {
					  private int repostCount;
					@Override
					public void run() {
						String scrollSyncJSON = null;
						try {
						    boolean retValue = (Boolean)sSetContentScrollTo.invoke(mWebView, sx, sy);
						    // simple heuristic to limit the number of reposts
						    if (retValue && repostCount < 5) {
						    	logBS ("Reposting");
						    	mWebView.postDelayed(this, 100);
						    	++repostCount;
						    }
						    else {
								JSONObject rootJson = new JSONObject();
								rootJson.put("sync", "scrollTo_0");
								scrollSyncJSON = "bridge://" + 
														Uri.encode(rootJson.toString());
						    }
						} catch (Exception e) {
							logBS(e.toString());
						}
						if (scrollSyncJSON != null) {
							mClient.shouldOverrideUrlLoading(mWebView, scrollSyncJSON);
						}
					
					}
				  });
			} catch (Exception e) {
			  logBS(e.toString());
			}			
		}
	}


private static class WebViewTouchListener implements View.OnTouchListener {
	private boolean isTrackingTouchEvent;
	private WebViewClient mWebViewClient;

	//the initialize JSONOBjects which will be updated as per the correspondong touch event
	private JSONObject mRootJson;
	private JSONObject mEventJson;
	
	   private static final int kTouchActionMove = 1;
	   private static final int kTouchActionBegin = 2;

	public WebViewTouchListener(WebViewClient webViewClient) {
		mWebViewClient = webViewClient;
		initJSONObjects();
	}

	// inits all the necessary JSON Objects
	private void initJSONObjects()
	{
		try {
			mEventJson = new JSONObject();
			mEventJson.put("inViewWhenDispatched", true);
			mEventJson.put("pageX", 0);
			mEventJson.put("pageY", 0);
			mRootJson = new JSONObject();
			mRootJson.put("event", mEventJson);
		} catch (JSONException e) {
			logBS (e.toString ());
		}
	}

	// uses the event JSON to generate the event to be sent for each Touch event
	private String buildNewEventString(WebView webView, MotionEvent event)
	{

		String type = null;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			type = "touchstart";
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			type = "touchend";
			break;
		case MotionEvent.ACTION_MOVE:
			type = "touchmove";
			break;
		}


		if(null == type)
			return null;

		String bridgeStr = null;

		try {
				mEventJson.put("type", type);
				mEventJson.put("clientX", event.getX());
				mEventJson.put("clientY", event.getY());
				mEventJson.put("screenX", event.getRawX());
				mEventJson.put("screenY", event.getRawY());
				mEventJson.put("scrollX", webView.getScrollX());
				mEventJson.put("scrollY", webView.getScrollY());
				bridgeStr = "java://" + Uri.encode(mRootJson.toString());		
			
			} catch (JSONException e) {
				logBS (e.toString ());
			}
		return bridgeStr;
		
	}

	// onTouch of each webview is checked and any touch event generated (start/ move/ end)
	// is then passed on to the javascript if there are associated listeners
	public boolean onTouch(View v, MotionEvent event) {
		boolean retVal = false;

		if (v instanceof WebView) {
			WebView webView = (WebView) v;

				try {
				  String bridgeEventStr = buildNewEventString(webView, event); 
						if(null != bridgeEventStr) {
							boolean retValue = mWebViewClient.shouldOverrideUrlLoading(webView, bridgeEventStr);
							if (retValue || isTrackingTouchEvent) {
								retVal = true;
								if (!isTrackingTouchEvent) {
									isTrackingTouchEvent = true;
									// when this listener starts tracking, the WebView gets a cancel instead of the event
									event.setAction(MotionEvent.ACTION_CANCEL);
									retVal = false;
								}
								if ((event.getActionMasked() == MotionEvent.ACTION_CANCEL) || (event.getActionMasked() == MotionEvent.ACTION_UP)) {
									isTrackingTouchEvent = false;
								}
							}
						}

				} catch (Exception e) {
					logBS (e.toString ());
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
			if (completeJSON != null) {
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

		public boolean onError(MediaPlayer mp, int what, int extra) {
			logBS("Error playing Video " + what + ":" + extra);
			return true;
		}
	}

}
