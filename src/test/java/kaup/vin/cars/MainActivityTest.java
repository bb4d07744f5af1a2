/*
 * Robolectric tests that launch MainActivity from its launcher intent and check how it coordinates
 * a WebView page, a VideoView, an overlay icon and a SoundPool. A shadow SoundPool hands out
 * distinct load ids and records every played sound id and stopped stream id in static lists, which
 * launch clears before each test because they outlive test instances. launch finds the three views
 * by their child positions in MainLayout and takes the JavaScript bridge registered as "Android",
 * so tests call its methods as page script would. Which clip was loaded or played is checked by
 * comparing asset start offsets.
 */
package kaup.vin.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingSoundPool.class)
public class MainActivityTest {

    /**
     * Clip names in the order the activity is expected to load them; a clip's index plus one is
     * its load id in the shadow.
     */
    private static final String[] CLIPS = {"chooseCar", "doctor", "fail", "findCar", "fireman", "letsPlay",
            "ok1", "ok2", "ok3", "policeman", "showAmbulance", "showBulldozer", "showCar", "showCrane",
            "showDumptruck", "showFire", "showPolice", "showSprinkler", "showTimber", "worker"};

    /** Robolectric gives every asset load the id 0: this gives each its own id and records plays and stops. */
    @Implements(SoundPool.class)
    public static class RecordingSoundPool extends ShadowSoundPool {
        /**
         * Start offset of each loaded asset in load order, so index i holds the clip whose id is i
         * + 1.
         */
        static final List<Long> loadedOffsets = new ArrayList<>();
        /**
         * Sound ids passed to play, in call order; the stream id returned for the nth play is n.
         */
        static final List<Integer> played = new ArrayList<>();
        /**
         * Stream ids passed to stop, in call order.
         */
        static final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            loadedOffsets.add(afd.getStartOffset());
            // Ids begin at 1 and grow by one per load: the first load gets 1 and the twentieth
            // gets 20, so loadedOffsets.get(id - 1) gives back that load's offset.
            return loadedOffsets.size();
        }

        @Override
        @Implementation
        protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            played.add(soundID);
            // Stream ids follow the same numbering as load ids, so the first play returns stream
            // 1.
            return played.size();
        }

        @Implementation
        protected void stop(int streamID) {
            stopped.add(streamID);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private VideoView videoView;
    private ImageView icon;
    private MainActivity.WebAppInterface bridge;

    @Before
    public void launch() {
        RecordingSoundPool.loadedOffsets.clear();
        RecordingSoundPool.played.clear();
        RecordingSoundPool.stopped.clear();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kaup.vin.cars");
        // Fails early if the launcher entry starts some other activity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        RelativeLayout layout = activity.findViewById(R.id.MainLayout);
        // The casts rely on the child order WebView, VideoView, ImageView; reordering the layout
        // makes them throw ClassCastException.
        webView = (WebView) layout.getChildAt(0);
        videoView = (VideoView) layout.getChildAt(1);
        icon = (ImageView) layout.getChildAt(2);
        bridge = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Opens the named clip under sounds/ and reads its start offset. Distinct assets have distinct
     * offsets, so equal offsets identify the same file. The descriptor is closed by
     * try-with-resources.
     */
    private long offsetOf(String clip) throws Exception {
        try (AssetFileDescriptor afd = activity.getAssets().openFd("sounds/" + clip + ".ogg")) {
            return afd.getStartOffset();
        }
    }

    @Test
    public void startPlaysIntroOverHiddenPageAndLoadsEveryClip() throws Exception {
        assertEquals("android.resource://kaup.vin.cars/" + R.raw.intro, shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNotNull(bridge);
        assertNotNull(icon.getDrawable());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        assertEquals(CLIPS.length, RecordingSoundPool.loadedOffsets.size());
        for (int i = 0; i < CLIPS.length; i++) {
            // The clip name serves as the assertion message, so a failure names the clip that
            // loaded out of order.
            assertEquals(CLIPS[i], offsetOf(CLIPS[i]), (long) RecordingSoundPool.loadedOffsets.get(i));
        }
    }

    @Test
    public void introEndShowsPageAndAttachesOneMediaController() {
        // Calls the completion listener directly, as the end of the intro video would.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, videoView.getVisibility());
        assertEquals(View.INVISIBLE, icon.getVisibility());
        // The controller is read from VideoView's private field, since no public getter is used
        // here.
        Object first = ReflectionHelpers.getField(videoView, "mMediaController");
        assertNotNull(first);
        // A second completion must reuse the attached controller instead of attaching another.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertSame(first, ReflectionHelpers.getField(videoView, "mMediaController"));
    }

    @Test
    public void playSoundPlaysTheNamedClipAfterStoppingThePrevious() throws Exception {
        for (String clip : CLIPS) {
            int before = RecordingSoundPool.played.size();
            bridge.playSound(clip);
            // The entry at index before is the sound id this call passed to play.
            int sound = RecordingSoundPool.played.get(before);
            // sound - 1 maps the load id back to its position in load order.
            assertEquals(clip, offsetOf(clip), (long) RecordingSoundPool.loadedOffsets.get(sound - 1));
            if (before > 0) {
                // Streams are numbered from 1, so the previous stream's id equals before. For the
                // third clip, before is 2, and stream 2 must be the last one stopped.
                assertEquals(before, (int) RecordingSoundPool.stopped.get(RecordingSoundPool.stopped.size() - 1));
            }
        }
        // The first clip has nothing to stop, so 20 clips give 19 stops.
        assertEquals(CLIPS.length - 1, RecordingSoundPool.stopped.size());

        // An unknown name starts no new play but still stops the last stream, number 20.
        bridge.playSound("horn");
        assertEquals(CLIPS.length, RecordingSoundPool.played.size());
        assertEquals(CLIPS.length, (int) RecordingSoundPool.stopped.get(CLIPS.length - 1));
    }

    @Test
    public void stopSoundStopsTheClipThatPlays() {
        bridge.playSound("fail");
        bridge.stopSound();
        // The only play returns stream 1, so stopSound must pass 1.
        assertEquals(List.of(1), RecordingSoundPool.stopped);
    }

    @Test
    public void taleHidesPageUntilIconTap() {
        bridge.showTale();
        assertEquals("android.resource://kaup.vin.cars/" + R.raw.tale, shadowOf(videoView).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.VISIBLE, videoView.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());

        // Tapping the icon ends the tale: the video stops and the page returns.
        icon.performClick();
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, videoView.getVisibility());
        assertEquals(View.INVISIBLE, icon.getVisibility());
    }

    @Test
    public void closeApplicationFinishes() {
        bridge.closeApplication();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsVideoAndFinishes() {
        // Pausing and then stopping leaves the screen.
        controller.pause().stop();
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageConsoleMessageIsLogged() {
        // Builds the message from its text, source, line and level. The expected log entry joins
        // them, and get(0) is the first entry logged under the tag.
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage("ready",
                "file:///android_asset/www/index.html", 12, ConsoleMessage.MessageLevel.LOG));
        assertEquals("ready -- From line 12 of file:///android_asset/www/index.html",
                ShadowLog.getLogsForTag("APPLICATION").get(0).msg);
    }
}
