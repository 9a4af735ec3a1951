package com.evtavio.androidaudiomobplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtavio.androidaudiomobplugin.util.VerificationType;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part: sets the activity as Unity's engine does, then calls the plug-in as the game's
 * C# side would and prints what comes back. Run it with
 * mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void runAsUnity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Set before any plug-in call, as Unity's engine does before the game runs.
        UnityPlayer.currentActivity = activity;

        AudioController audio = new AudioController();
        audio.setAudioManager(activity);
        audio.setCallbacks(() -> System.out.println("callback: volume changed"));
        System.out.println("volume before: " + audio.getDeviceVolume());
        audio.setDeviceVolume(0.5f);
        System.out.println("volume after setDeviceVolume(0.5): " + audio.getDeviceVolume());
        System.out.println("headphones connected: " + audio.getHeadphonesConnectedState());
        audio.requestAudioFocus();
        audio.abandonAudioFocus();
        System.out.println("audio focus requested and abandoned");

        UserInterfaceUtils ui = new UserInterfaceUtils();
        ui.setCallbacks(
                () -> System.out.println("callback: impression"),
                () -> System.out.println("callback: clickthrough"),
                () -> System.out.println("callback: report ad"),
                () -> System.out.println("callback: skip"),
                () -> System.out.println("callback: mute"),
                () -> System.out.println("callback: unmute"),
                () -> System.out.println("callback: failure"));
        // The order is the info, skip, mute and unmute icons. They are set before loadWebView,
        // which builds the buttons.
        ui.parseInfoAndSkipAndMuteAndUnmuteButtonIcons(
                png(Color.BLUE), png(Color.RED), png(Color.GREEN), png(Color.YELLOW));
        ui.loadWebView("<html><head><title>Ad</title></head><body>An ad</body></html>",
                VerificationType.html.ordinal(), 0, 0, 320, 480, "Report Ad");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's content view holds the ad container at 0. Inside the container, its frame
        // holds the WebView at 0, the top-left overlay at 1 and the top-right overlay at 2.
        ViewGroup frame = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        WebView webView = (WebView) frame.getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadDataWithBaseURL().data);

        // Seconds left, then the fraction of the ring to draw.
        ui.updateCountdown(4.7f, 0.75f);
        ViewGroup topRight = (ViewGroup) frame.getChildAt(2);
        // The top-right overlay holds skip, mute and unmute at 0 to 2, and the countdown at 3. The
        // countdown holds the ring at 0 and the text at 1.
        ViewGroup countdown = (ViewGroup) topRight.getChildAt(3);
        System.out.println("countdown text: " + ((TextView) countdown.getChildAt(1)).getText());

        ui.showSkipButton();
        System.out.println("skip button shown: " + (topRight.getChildAt(0).getVisibility() == View.VISIBLE));
        // Clicking skip reaches the skip callback.
        topRight.getChildAt(0).performClick();

        ui.disposeWebView();
        // disposeWebView hides the ad at once, but removal and destroy are posted with a delay.
        // Idling a second runs them.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("ad removed, WebView destroyed: " + shadowOf(webView).wasDestroyCalled());
    }

    /** A small solid-colour PNG, as the game hands its icons over. */
    static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
