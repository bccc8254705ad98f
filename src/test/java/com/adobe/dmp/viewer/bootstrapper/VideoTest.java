/*
 * Tests video playback in VideoActivity, started by the page's playLocalVideo or by the host's
 * startVideo. Each start launches VideoActivity with path and time extras; openPlayer builds the
 * activity from that intent and finds its VideoView, and prepare hands the view a media player
 * reporting a 60-second duration, then starts it. Playback started by the page reports to the
 * page's client as a bridge: URL, while playback started by the host sends videoStatusChanged
 * events, which videoEvents reduces to type, length and offset in seconds.
 */
package com.adobe.dmp.viewer.bootstrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.adobe.fre.FREObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video playback, started by the page or by the host's startVideo. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Host host;
    private VideoActivity player;
    private VideoView videoView;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Opens the player the last start asked for, as Android does. */
    private void openPlayer(String path, int time) {
        // getNextStartedActivity consumes the intent, so each start is read only once.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("path"));
        assertEquals(time, intent.getIntExtra("time", -1));
        player = Robolectric.buildActivity(VideoActivity.class, intent).create().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // The VideoView is the first child of the content view's first child.
        videoView = (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The media is prepared, then the view starts playing it, as a VideoView does. */
    private MediaPlayer prepare() {
        // Only getDuration is overridden; its 60000 ms show up as a videoLength of 60.0.
        MediaPlayer media = new MediaPlayer() {
            @Override
            public int getDuration() {
                return 60000;
            }
        };
        shadowOf(videoView).getOnPreparedListener().onPrepared(media);
        videoView.start();
        return media;
    }

    private List<String> videoEvents() throws Exception {
        List<String> events = new ArrayList<String>();
        for (String event : host.events) {
            // Every host event in these tests must be a video status, or the test fails.
            assertTrue(event.startsWith("videoStatusChanged "));
            JSONObject status = new JSONObject(event.substring("videoStatusChanged ".length())).getJSONObject("event");
            events.add(status.getString("type") + " " + status.getDouble("videoLength") + " "
                    + status.getDouble("videoOffset"));
        }
        return events;
    }

    @Test
    public void playLocalVideoEndsWithVideoCompleteAtThePagesClient() throws Exception {
        host.showPage();
        // 5000 is passed on as the time extra.
        host.page("playLocalVideo", "/sdcard/folio/movie.mp4", 5000);
        openPlayer("/sdcard/folio/movie.mp4", 5000);
        // the back key is left to the activity
        assertFalse(videoView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Completion with a null player still finishes the activity and sends videoComplete to the
        // page's client, with nothing sent to the host.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals("bridge://{\"event\":{\"type\":\"videoComplete\"}}", host.urls.get(host.urls.size() - 1));
        assertTrue(host.events.isEmpty());
    }

    @Test
    public void startVideoReportsStartedThenStoppedAndCompleted() throws Exception {
        // the page played a video before: the host's start now takes the player over
        host.showPage();
        // This intent from the page's playback is consumed so that openPlayer reads the one from
        // startVideo.
        host.page("playLocalVideo", "/sdcard/folio/movie.mp4", 0);
        shadowOf(host.activity).getNextStartedActivity();
        FREObject result = Host.call(host.context("Bootstrapper"), "startVideo", FREObject.newObject("/sdcard/a.mp4"));
        assertEquals("true", result.getAsString());
        openPlayer("/sdcard/a.mp4", 0);
        MediaPlayer media = prepare();
        // Completion reports Stopped at the full 60.0, then Completed with length and offset both
        // 0.0.
        shadowOf(videoView).getOnCompletionListener().onCompletion(media);
        assertTrue(player.isFinishing());
        assertEquals(Arrays.asList("Video Started 60.0 0.0", "Video Stopped 60.0 60.0", "Video Completed 0.0 0.0"),
                videoEvents());
    }

    @Test
    public void aSeekWhilePlayingPausesThenResumesAtTheClampedOffset() throws Exception {
        Host.call(host.context("Bootstrapper"), "startVideo", FREObject.newObject("/sdcard/a.mp4"));
        openPlayer("/sdcard/a.mp4", 0);
        prepare();
        // Each seek while playing sends Paused, then Resumed at the target clamped to 0 to 60
        // seconds: 75000 resumes at 60.0 and -1000 at 0.0. The second Paused shows 75.0, so the
        // paused offset is not clamped.
        videoView.seekTo(75000);
        videoView.seekTo(-1000);
        assertEquals(Arrays.asList("Video Started 60.0 0.0", "Video Paused 60.0 0.0", "Video Resumed 60.0 60.0",
                "Video Paused 60.0 75.0", "Video Resumed 60.0 0.0"), videoEvents());
    }
}
