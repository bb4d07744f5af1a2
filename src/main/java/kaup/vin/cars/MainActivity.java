/*
 * Runs a game whose screens are an HTML page in a full-screen WebView, with native video and sound
 * reached through a JavaScript bridge. onCreate stacks three views in one RelativeLayout: a hidden
 * WebView, a VideoView holding the intro clip, and a hidden menu icon. It then loads the sound
 * clips into a SoundPool. onResume starts the current video, and when it ends or the icon is
 * tapped the video is hidden and the page shown. The page calls WebAppInterface to play or stop a
 * named clip, switch to the tale video, or finish the activity, and the bridge shares the views
 * and the last stream id with the activity.
 */
package kaup.vin.cars;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {

    /**
     * Holds every clip; it is built in onCreate and released in onDestroy.
     */
    private SoundPool sp;
    /**
     * Sample ids returned by load, one per file in sounds/. playSound maps each name the page
     * sends to one of these.
     */
    private int sChooseCar;
    private int sDoctor;
    private int sFail;
    private int sFindCar;
    private int sFireman;
    private int sLetsPlay;
    private int sOk1;
    private int sOk2;
    private int sOk3;
    private int sPoliceman;
    private int sShowAmbulance;
    private int sShowBulldozer;
    private int sShowCar;
    private int sShowCrane;
    private int sShowDumptruck;
    private int sShowFire;
    private int sShowPolice;
    private int sShowSprinkler;
    private int sShowTimber;
    private int sWorker;
    /**
     * Stream id of the clip last started by playSound. Its initial 0 tells playSound that no
     * earlier stream needs stopping.
     */
    private int streamID = 0;

    /**
     * Set the first time a video completes, so the MediaController is attached only once.
     */
    private boolean pageLoaded = false;
    private ImageView iv = null;
    /**
     * Lets the anonymous listeners pass the activity, not themselves, to the MediaController
     * constructor.
     */
    private Activity context = this;
    private RelativeLayout layout;

    private VideoView videoView;
    private WebView webView;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layout = findViewById(R.id.MainLayout);
        layout.setKeepScreenOn(true);

        // The WebView is added first and starts invisible, so the VideoView added after it draws
        // on top until the video is dismissed.
        webView = new WebView(this);
        RelativeLayout.LayoutParams wlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(wlp);
        webView.setVisibility(View.INVISIBLE);
        layout.addView(webView);
        // Exposes WebAppInterface to the page's scripts as the global object Android, e.g.
        // Android.playSound("ok1").
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets index.html, loaded from a file URL, read other files under the asset folder through
        // file URLs.
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        // With caching off, each load reads the page and its resources from the assets again.
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Copies the page's console messages to logcat under the tag APPLICATION, with line number
        // and source.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Log.d("APPLICATION", cmsg.message() + " -- From line "
                        + cmsg.lineNumber() + " of "
                        + cmsg.sourceId());
                return super.onConsoleMessage(cmsg);
            }
        });
        webView.loadUrl("file:///android_asset/www/index.html");

        // Aligning all four edges to the parent stretches the video over the whole layout.
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        videoView = new VideoView(this);
        videoView.setLayoutParams(vlp);
        layout.addView(videoView);
        // Addresses the intro clip by its raw resource id through the android.resource scheme.
        // Playback begins in onResume, not here.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);
        videoView.setVideoURI(video);
        videoView.setVisibility(View.VISIBLE);

        // The icon lets the player leave a video and go back to the page. showTale shows it; the
        // click and completion handlers hide it.
        iv = new ImageView(getApplicationContext());
        try {
            InputStream arrow = getAssets().open("www/images/menu.png");
            Drawable d = Drawable.createFromStream(arrow, null);
            iv.setImageDrawable(d);
            arrow.close();
        } catch (IOException e1) {
            // If the icon image cannot be read, onCreate returns here, so neither the icon nor the
            // SoundPool is set up.
            return;
        }
        Display display = getWindowManager().getDefaultDisplay();
        int screenHeight, iconSize, margin;
        // Icon and margin scale with screen height: on a 1080-pixel-tall display the icon is 162
        // px square and each margin 54 px.
        screenHeight = display.getHeight();
        iconSize = percent(screenHeight, 15f);
        margin = percent(screenHeight, 5f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        // Top is RelativeLayout's default, so this rule puts the icon in the top-right corner.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(margin, margin, margin, margin);
        iv.setLayoutParams(layoutParams);
        layout.addView(iv);
        iv.setVisibility(View.INVISIBLE);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same view switch as the completion listener, but it stops a video that
                        // is still playing first.
                        if (videoView.isPlaying())
                            videoView.stopPlayback();
                        webView.setVisibility(View.VISIBLE);
                        videoView.setVisibility(View.INVISIBLE);
                        iv.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });

        // Hardware volume keys adjust the music stream, the one the pre-21 SoundPool plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // SoundPool.Builder with AudioAttributes exists from API 21. Older releases use the
        // constructor, here allowing 2 simultaneous streams.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            sp = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            sp = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        }
        // Loads run asynchronously and nothing here waits for them to finish.
        sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        // Each clip loads with priority 1. An IOException on one asset skips the loads after it,
        // leaving their ids at 0.
        try {
            sChooseCar = load(getAssets().openFd("sounds/chooseCar.ogg"));
            sDoctor = load(getAssets().openFd("sounds/doctor.ogg"));
            sFail = load(getAssets().openFd("sounds/fail.ogg"));
            sFindCar = load(getAssets().openFd("sounds/findCar.ogg"));
            sFireman = load(getAssets().openFd("sounds/fireman.ogg"));
            sLetsPlay = load(getAssets().openFd("sounds/letsPlay.ogg"));
            sOk1 = load(getAssets().openFd("sounds/ok1.ogg"));
            sOk2 = load(getAssets().openFd("sounds/ok2.ogg"));
            sOk3 = load(getAssets().openFd("sounds/ok3.ogg"));
            sPoliceman = load(getAssets().openFd("sounds/policeman.ogg"));
            sShowAmbulance = load(getAssets().openFd("sounds/showAmbulance.ogg"));
            sShowBulldozer = load(getAssets().openFd("sounds/showBulldozer.ogg"));
            sShowCar = load(getAssets().openFd("sounds/showCar.ogg"));
            sShowCrane = load(getAssets().openFd("sounds/showCrane.ogg"));
            sShowDumptruck = load(getAssets().openFd("sounds/showDumptruck.ogg"));
            sShowFire = load(getAssets().openFd("sounds/showFire.ogg"));
            sShowPolice = load(getAssets().openFd("sounds/showPolice.ogg"));
            sShowSprinkler = load(getAssets().openFd("sounds/showSprinkler.ogg"));
            sShowTimber = load(getAssets().openFd("sounds/showTimber.ogg"));
            sWorker = load(getAssets().openFd("sounds/worker.ogg"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts whichever URI is set: the intro on first resume, or the tale if the page switched
        // to it. The listener is set again on each resume.
        videoView.start();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                webView.setVisibility(View.VISIBLE);
                // The first completion attaches a MediaController, so later playback such as the
                // tale gets on-screen controls.
                if (!pageLoaded) {
                    MediaController mediaController = new MediaController(context);
                    videoView.setMediaController(mediaController);
                    pageLoaded = true;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the SoundPool's native resources, then detaches the WebView from the layout
        // before destroying it.
        if (sp != null)
            sp.release();
        layout.removeView(webView);
        webView.destroy();
    }

    /**
     * Page-facing bridge reached as window.Android. Its methods run on a WebView background
     * thread, so view changes are posted with runOnUiThread.
     */
    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showBanner() {
        }

        @JavascriptInterface
        public void hideBanner() {
        }

        /**
         * Hides the page, shows the video and the menu icon, and plays the tale clip from the
         * start.
         */
        @JavascriptInterface
        public void showTale() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    iv.setVisibility(View.VISIBLE);
                    Uri video2 = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tale);
                    videoView.setVideoURI(video2);
                    videoView.start();
                }
            });
        }

        @JavascriptInterface
        public void playSound(String sound) {
            // Stops the previous clip first, so at most one bridge-started clip sounds at a time.
            // A name not in the switch stops the old clip, plays nothing and keeps the old
            // streamID.
            if (streamID != 0)
                sp.stop(streamID);
            switch (sound) {
                case "chooseCar":
                    // Both volumes are 1, priority 0, loop 0 (play once) and rate 1 (normal
                    // speed). The returned stream id is kept for the next stop.
                    streamID = sp.play(sChooseCar, 1f, 1f, 0, 0, 1f);
                    break;
                case "doctor":
                    streamID = sp.play(sDoctor, 1f, 1f, 0, 0, 1f);
                    break;
                case "fail":
                    streamID = sp.play(sFail, 1f, 1f, 0, 0, 1f);
                    break;
                case "findCar":
                    streamID = sp.play(sFindCar, 1f, 1f, 0, 0, 1f);
                    break;
                case "fireman":
                    streamID = sp.play(sFireman, 1f, 1f, 0, 0, 1f);
                    break;
                case "letsPlay":
                    streamID = sp.play(sLetsPlay, 1f, 1f, 0, 0, 1f);
                    break;
                case "ok1":
                    streamID = sp.play(sOk1, 1f, 1f, 0, 0, 1f);
                    break;
                case "ok2":
                    streamID = sp.play(sOk2, 1f, 1f, 0, 0, 1f);
                    break;
                case "ok3":
                    streamID = sp.play(sOk3, 1f, 1f, 0, 0, 1f);
                    break;
                case "policeman":
                    streamID = sp.play(sPoliceman, 1f, 1f, 0, 0, 1f);
                    break;
                case "showAmbulance":
                    streamID = sp.play(sShowAmbulance, 1f, 1f, 0, 0, 1f);
                    break;
                case "showBulldozer":
                    streamID = sp.play(sShowBulldozer, 1f, 1f, 0, 0, 1f);
                    break;
                case "showCar":
                    streamID = sp.play(sShowCar, 1f, 1f, 0, 0, 1f);
                    break;
                case "showCrane":
                    streamID = sp.play(sShowCrane, 1f, 1f, 0, 0, 1f);
                    break;
                case "showDumptruck":
                    streamID = sp.play(sShowDumptruck, 1f, 1f, 0, 0, 1f);
                    break;
                case "showFire":
                    streamID = sp.play(sShowFire, 1f, 1f, 0, 0, 1f);
                    break;
                case "showPolice":
                    streamID = sp.play(sShowPolice, 1f, 1f, 0, 0, 1f);
                    break;
                case "showSprinkler":
                    streamID = sp.play(sShowSprinkler, 1f, 1f, 0, 0, 1f);
                    break;
                case "showTimber":
                    streamID = sp.play(sShowTimber, 1f, 1f, 0, 0, 1f);
                    break;
                case "worker":
                    streamID = sp.play(sWorker, 1f, 1f, 0, 0, 1f);
                    break;
            }
        }

        @JavascriptInterface
        public void stopSound() {
            // Stops the stream last started by playSound.
            sp.stop(streamID);
        }

        @JavascriptInterface
        public void closeApplication() {
            // Closes the activity; onDestroy then releases the sound pool and the WebView.
            finish();
        }
    }

    /**
     * Loads one clip and closes its descriptor, as the SoundPool keeps its own copy of it.
     */
    private int load(AssetFileDescriptor afd) throws IOException {
        int soundID = sp.load(afd, 1);
        afd.close();
        return soundID;
    }

    /**
     * Rounds num × percent / 100 to the nearest int, e.g. percent(1000, 15f) = 150.
     */
    private int percent(int num, float percent) {
        return Math.round(num * (percent / 100f));
    }

    /**
     * Stops the video if it is still playing, then finishes the activity.
     */
    private void closeActivity() {
        if (videoView.isPlaying())
            videoView.stopPlayback();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes every time it stops, so coming back runs onCreate again and starts
        // from the intro video.
        closeActivity();
    }
}
