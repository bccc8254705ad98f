package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen player for the file named by the "path" extra, starting at the "time" extra in
 * milliseconds. Started by StartVideo, start, pause, seek and end events go to
 * VideoCallbackHandler, which forwards them with offsets in seconds. Started by the page's
 * playLocalVideo, prepare, completion and error are forwarded to ActivityWrapper.videoCallback.
 */
public class VideoActivity extends Activity {
    public static final String TAG = "VideoActivity";

    /**
     * All three overrides only delegate to MediaController.
     */
    class CustomMediaController extends MediaController {
        public CustomMediaController(Context context) {
            super(context);
        }

        @Override
        public void show(int timeout) {
            super.show(timeout);
        }

        @Override
        public void show() {
            super.show();
        }

        @Override
        public void hide() {
            super.hide();
        }
    }

    // Local media controller
    private CustomMediaController mController;
    // Local VideoView class
    private CustomVideoView mVideoView;
    // local callback handler.
    private VideoCallbackHandler mVideoCallbackHandler;
    // local FrameView
    private FrameLayout mVideoLayout;
    private VideoProxyCallbackHandler mVideoProxyCallbackHandler;
    // true when the page's playLocalVideo started this activity
    private boolean mFromPage;

    /**
     * Local VideoView class that handles onKeyDown event.
     */
    class CustomVideoView extends VideoView {

        public CustomVideoView(Context context) {
            super(context);
        }

        /**
         * Each playback override reports to the handler before calling super, so isPlaying() and
         * getCurrentPosition() still describe the state before the change. Positions are converted
         * to seconds, e.g. 12500 ms becomes 12.5.
         */
        @Override
        public void start() {
            mVideoCallbackHandler.onStart(isPlaying(), getCurrentPosition() / 1000.0);
            super.start();
        }

        @Override
        public void pause() {
            mVideoCallbackHandler.onPause(isPlaying(), getCurrentPosition() / 1000.0);
            super.pause();
        }

        @Override
        public void seekTo(int msec) {
            // The target is also converted, e.g. seekTo(30000) reports a new offset of 30.0.
            mVideoCallbackHandler.onSeek(isPlaying(), getCurrentPosition() / 1000.0, msec / 1000.0);
            super.seekTo(msec);
        }

        @Override
        public void stopPlayback() {
            // The position is read before playback is stopped, so completion is reported with the
            // last offset.
            mVideoCallbackHandler.onAppDestroy(getCurrentPosition() / 1000.0);
            super.stopPlayback();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Started by the page, the back key closes the activity as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK && !mFromPage) {
                // The back key always ends the video through onAppDestroy. Before the media is
                // prepared, mVideoStarted is false, so the key is consumed and nothing else
                // happens.
                mVideoCallbackHandler.onAppDestroy(mVideoView.getCurrentPosition() / 1000.0);
                // Consume the back key instead of passing it on
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
    }

    /**
     * Handles the media player callbacks.
     * Methods forward the events to the ActivityWrapper.VideoEventSerializer.
     */
    public class VideoCallbackHandler implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
        /**
         * Local ActivityWrapper.VideoEventSerializer object.
         * Use to call the event methods based on the input provided to the class methods.
         */
        private ActivityWrapper.VideoEventSerializer mEventSerializer;
        /**
         * Total length of the video in seconds.
         * It is 0.0 until the media is prepared.
         */
        private double mVideoLength;
        /**
         * This flag is used to determine if video playback status and calls to onCompletion and
         * onPause handlers are to be performed.
         * If set to false, the start, pause, seek and completion events are ignored.
         */
        private boolean mVideoStarted;

        /**
         * Class constructor.
         *
         * @param videoEventSerializer ActivityWrapper.VideoEventSerializer class object passed in.
         */
        public VideoCallbackHandler(ActivityWrapper.VideoEventSerializer videoEventSerializer) {
            mEventSerializer = videoEventSerializer;
            mVideoLength = 0;
            mVideoStarted = false;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // At natural completion the full duration is reported as the final offset.
            onAppDestroy(mp.getDuration() / 1000.0);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
			/*
			 * Set mVideoLength to the video length returned
			 * mVideoStarted to true as playback has successfully started.
			 */
            mVideoStarted = true;
            // The duration is in milliseconds and stored in seconds, e.g. 95000 becomes 95.0.
            mVideoLength = mp.getDuration() / 1000.0;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
			/*
			 * Set mVideoStarted to false as video playback cannot start.
			 *
			 * Complete the activity here.
			 *
			 * Propagate the error through the event serializer,
			 * and return its return value.
			 */
            mVideoStarted = false;
            // The flag is cleared before finishing, so the stopPlayback triggered by
            // onPause/onDestroy reports no completion after the error.
            VideoActivity.this.finish();
            return mEventSerializer.onError(mp, what, extra);
        }

        /**
         * Reported only when the player was not already playing and the media has been prepared.
         */
        public void onStart(boolean videoIsPlaying, double offset) {
            if (!videoIsPlaying && mVideoStarted) {
                // When the serializer's onStart returns false, the same event is sent as a resume
                // instead.
                if (!mEventSerializer.onStart(mVideoLength, offset)) {
                    mEventSerializer.onResume(mVideoLength, offset);
                }
            }
        }

        public void onPause(boolean videoIsPlaying, double offset) {
            // A pause is reported only when the player was actually playing.
            if (videoIsPlaying && mVideoStarted) {
                mEventSerializer.onPause(mVideoLength, offset);
            }
        }

        public void onSeek(boolean videoIsPlaying, double currentOffset, double newOffset) {
            // A seek made while paused or before preparation is not reported.
            if (videoIsPlaying && mVideoStarted) {
                // The target is clamped to [0, length], e.g. with a length of 60.0 a seek to 75.0
                // is reported as 60.0.
                if (newOffset < 0.0) {
                    newOffset = 0.0;
                } else if (newOffset > mVideoLength) {
                    newOffset = mVideoLength;
                }
                mEventSerializer.onPause(mVideoLength, currentOffset);
                mEventSerializer.onResume(mVideoLength, newOffset);
            }
        }

        public void onAppDestroy(double videoOffset) {
            if (mVideoStarted) {
                // The flag is cleared first because finish() leads to onPause/onDestroy and
                // stopPlayback, which re-enter here. Completion is therefore reported at most
                // once.
                mVideoStarted = false;
                VideoActivity.this.finish();
                mEventSerializer.onCompletion(mVideoLength, videoOffset);
            }
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set orientation to always support both portrait and landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        /*************************************************************************
         * Configure the activity window
         *************************************************************************/
        // Remove activity title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Make the app full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		/*************************************************************************
         * Configure the frame layout
		 *************************************************************************/
        mVideoLayout = new FrameLayout(this);
        FrameLayout.LayoutParams framelayoutLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		/*************************************************************************
         * Configure the media controller and the video view
		 *************************************************************************/
        // Initialize VideoView and MediaController
        mVideoView = new CustomVideoView(this);
        // Clears the will-not-draw flag so this view's own drawing is performed.
        mVideoView.setWillNotDraw(false);
        mController = new CustomMediaController(this);
        mVideoView.setMediaController(mController);
        // Set up stream callback handling
        mVideoCallbackHandler = new VideoCallbackHandler(ActivityWrapper.mVideoEventSerializer);
        // A start from the page reports to its callback; the handler above then never sees a
        // prepare, so it reports nothing.
        mFromPage = ActivityWrapper.videoCallback != null;
        mVideoProxyCallbackHandler = new VideoProxyCallbackHandler(ActivityWrapper.videoCallback);
        mVideoView.setOnCompletionListener(mFromPage ? mVideoProxyCallbackHandler : mVideoCallbackHandler);
        mVideoView.setOnPreparedListener(mFromPage ? mVideoProxyCallbackHandler : mVideoCallbackHandler);
        mVideoView.setOnErrorListener(mFromPage ? mVideoProxyCallbackHandler : mVideoCallbackHandler);
        // Add the video view to the frame layout
        mVideoLayout.addView(mVideoView, framelayoutLayoutParams);

		/*************************************************************************
         * Set the content view
		 *************************************************************************/
        // Configure the layout window
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        setContentView(mVideoLayout, layoutParams);

		/*************************************************************************
         * Retrieve the path of the file to be played and the offset
		 *************************************************************************/
        // Retrieve path of file to open and offset from the intent
        Intent intent = getIntent();
        // The intent must carry extras. A missing "time" reads as 0, so playback starts from the
        // beginning.
        String path = intent.getExtras().getString("path");
        int time = intent.getExtras().getInt("time");

        // Set path and seek offset
		// Nothing will playback yet.  This can only be done after onStart().
        mVideoView.setVideoPath(path);
        // The media is not prepared yet, so the handler ignores this seek and reports nothing.
        mVideoView.seekTo(time);
    }

	/*
         * (non-Javadoc)
	 *
         * @see android.app.Activity#onStart()
	 */
    @Override
    protected void onStart() {
		/*************************************************************************
         * Display the video view and start playback.
		 *************************************************************************/
        // Display the video view window
        mVideoLayout.setVisibility(View.VISIBLE);
        mVideoLayout.bringToFront();
        mVideoLayout.requestFocus();
        // If the media is still preparing, this start is not reported, because mVideoStarted only
        // becomes true in onPrepared.
        mVideoView.start();
        super.onStart();
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onPause()
	 * Declare activity as pauseable, but immediately call onDestroy to complete this activity
	 */
    public void onPause() {
        // Leaving the foreground stops playback and reports completion through the destroy path.
        // Since onAppDestroy clears mVideoStarted, the later system onDestroy reports nothing
        // again.
        onDestroy();
    }

    /*
         * (non-Javadoc)
	 *
         * @see android.app.Activity#onDestroy()
	 */
    @Override
    public void onDestroy() {
        // The overridden stopPlayback reports completion before the player is released.
        mVideoView.stopPlayback();
        // The page's callback gets a completion with a null player on every destroy, even when
        // onCompletion or onError already reported. Receivers must accept null and repeated calls.
        if (mFromPage)
            mVideoProxyCallbackHandler.mVideoCallbackHandler.onCompletion(null);
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the playback controller whenever the configuration changes, e.g. on rotation.
        mController.hide();
    }

    public class VideoProxyCallbackHandler implements
    MediaPlayer.OnPreparedListener, 
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {
        private ActivityWrapper.VideoCallbackHandler mVideoCallbackHandler;
        
        public VideoProxyCallbackHandler(ActivityWrapper.VideoCallbackHandler videoCallbackHandler) {
            mVideoCallbackHandler = videoCallbackHandler;
        }
        
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The activity finishes before forwarding, and onDestroy then reports completion a
            // second time.
            VideoActivity.this.finish();
            mVideoCallbackHandler.onCompletion(mp);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            mVideoCallbackHandler.onPrepared(mp);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            VideoActivity.this.finish();
            mVideoCallbackHandler.onError(mp, what, extra);
            // Returning true marks the error as handled. VideoView then shows no error dialog of
            // its own and does not call onCompletion.
            return true;
        }
        
    }

}
