package com.adobe.dmp.viewer.bootstrapper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Full-screen player for a single file. The path and start time come from the intent extras.
 * Prepare, completion and error are forwarded to ActivityWrapper.videoCallback.
 */
public class VideoActivity extends Activity {

    private CustomMediaController  mController;
    private FrameLayout            mVideoLayout;
    private VideoView                mVideoView;
    private VideoProxyCallbackHandler mVideoProxyCallbackHandler;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        // requestWindowFeature has to run before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mVideoLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        mVideoView = new VideoView(this);
        mVideoView.setWillNotDraw(false);
        
        mController = new CustomMediaController(this);
        mVideoView.setMediaController(mController);
        
        mVideoProxyCallbackHandler = new VideoProxyCallbackHandler(ActivityWrapper.videoCallback);
        mVideoView.setOnCompletionListener(mVideoProxyCallbackHandler);
        mVideoView.setOnPreparedListener(mVideoProxyCallbackHandler);
        mVideoView.setOnErrorListener(mVideoProxyCallbackHandler);
        mVideoLayout.addView(mVideoView, layoutParams);
        
        setContentView(mVideoLayout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT,
                Gravity.CENTER));

        Intent intent = getIntent();
        // The intent must carry extras, or this throws. A missing "time" reads as 0, and seekTo
        // takes milliseconds.
        String path = intent.getExtras().getString("path");
        int time = intent.getExtras().getInt("time");
        mVideoView.setVideoPath(path);
        mVideoView.seekTo(time);
    }
    
    @Override
    protected void onStart() {
        mVideoLayout.setVisibility(View.VISIBLE);
    	mVideoLayout.bringToFront ();
        mVideoLayout.requestFocus();
        // Activates the video view for focus in order for key press listener on it to work.
        super.onStart();
        mVideoView.start();
    }

    @Override
    public void onPause() {
        mVideoView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mVideoView.resume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        mVideoView.stopPlayback();
        // The callback gets a completion with a null player on every destroy, even when
        // onCompletion or onError already reported. Receivers must accept null and repeated calls.
        ActivityWrapper.videoCallback.onCompletion(null);
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The controls are hidden after a configuration change, such as a rotation under the
        // sensor orientation set in onCreate.
        mController.hide();
    }
    
    /**
     * Only delegates to MediaController for now. These overrides are the place to change how the
     * controls show and hide.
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
