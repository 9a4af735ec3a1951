package com.evtavio.androidaudiomobplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtavio.androidaudiomobplugin.util.VerificationType;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInterfaceUtilsTest {
    private static final String AD = "<html><head></head><body>Ad</body></html>";
    /**
     * loadWebView takes the verification type as its ordinal.
     */
    private static final int HTML = VerificationType.html.ordinal();

    private final List<String> calls = new ArrayList<>();
    private Activity activity;
    private UserInterfaceUtils ui;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        UnityPlayer.currentActivity = activity;
        ui = new UserInterfaceUtils();
        // Each callback records its name, so tests check both order and count.
        ui.setCallbacks(() -> calls.add("impression"), () -> calls.add("clickthrough"), () -> calls.add("report"),
                () -> calls.add("skip"), () -> calls.add("mute"), () -> calls.add("unmute"), () -> calls.add("failure"));
    }

    private void load(int verificationType) {
        // The ad is placed at x 10 and y 20, at 320 by 480.
        ui.loadWebView(AD, verificationType, 10, 20, 320, 480, "Report this ad");
    }

    /** The newest ad container over the activity: content frame at 0, its WebView, top-left and top-right overlays. */
    private ViewGroup container() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child is the newest ad, since a disposed container stays attached until its
        // delayed removal.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Each index picks a child, starting from the container. For example, (0, 2, 3) is the frame,
     * then the top-right overlay, then the countdown.
     */
    private View view(int... path) {
        View view = container();
        for (int index : path) {
            view = ((ViewGroup) view).getChildAt(index);
        }
        return view;
    }

    private WebView webView() {
        return (WebView) view(0, 0);
    }

    private ViewGroup countdown() {
        return (ViewGroup) view(0, 2, 3);
    }

    private static WebResourceRequest request(String url) {
        // Every request is a main-frame GET with a gesture; only the URL differs between tests.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static int iconColor(View button) {
        // The icons are solid, so one pixel gives the colour.
        return ((BitmapDrawable) ((ImageButton) button).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void buttonsShowTheHostsIcons() {
        ui.parseInfoAndSkipAndMuteAndUnmuteButtonIcons(UnityHostExample.png(Color.BLUE), UnityHostExample.png(Color.RED),
                UnityHostExample.png(Color.GREEN), UnityHostExample.png(Color.YELLOW));
        load(HTML);
        // The info icon is on the top-left overlay. Skip, mute and unmute sit on the top-right
        // overlay in the order the icons were passed.
        assertEquals(Color.BLUE, iconColor(view(0, 1, 0)));
        assertEquals(Color.RED, iconColor(view(0, 2, 0)));
        assertEquals(Color.GREEN, iconColor(view(0, 2, 1)));
        assertEquals(Color.YELLOW, iconColor(view(0, 2, 2)));
    }

    @Test
    public void htmlAdIsPlacedOverTheActivityWithTheScriptAfterHead() {
        load(HTML);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container().getLayoutParams();
        assertEquals(Arrays.asList(320, 480, 10, 20), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        String loaded = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        // Only the start of the asset's script text is checked, then the closing tags after it.
        assertTrue(loaded, loaded.startsWith("<html><head><script type=\"text/javascript\">// Stand-in for the Open Measurement"));
        assertTrue(loaded, loaded.endsWith("</script></head><body>Ad</body></html>"));
    }

    @Test
    public void emptyMarkupRemovesTheAdAndReportsFailure() {
        load(HTML);
        WebView webView = webView();
        // Empty markup is a failure: it is reported once, the container is removed and the old
        // WebView is destroyed.
        ui.loadWebView("", HTML, 0, 0, 320, 480, "Report this ad");
        // Removal is delayed, and one second of idling runs it.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("failure"), calls);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void otherVerificationTypeLoadsMarkupUnchanged() {
        // Any int other than html's ordinal loads the markup without the script.
        load(HTML + 1);
        assertEquals(AD, shadowOf(webView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void secondLoadReusesTheContainerAndHidesTheButtons() {
        load(HTML);
        ViewGroup first = container();
        ui.showSkipButton();
        ui.showWebViewMuteButton();
        load(HTML);
        // A second load reuses the same container. The skip and mute buttons go back to hidden and
        // the countdown shows again.
        assertSame(first, container());
        assertEquals(View.GONE, view(0, 2, 0).getVisibility());
        assertEquals(View.GONE, view(0, 2, 1).getVisibility());
        assertEquals(View.VISIBLE, countdown().getVisibility());
    }

    @Test
    public void finishedPageAndHttpLinkReportToTheHost() {
        load(HTML);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A finished page reports an impression. An http(s) link returns true, so the WebView
        // doesn't load it; it reports a clickthrough and opens an ACTION_VIEW intent.
        client.onPageFinished(webView(), "about:blank");
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://example.com/offer")));
        assertEquals(Arrays.asList("impression", "clickthrough"), calls);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
    }

    @Test
    public void nonHttpLinkStaysInTheWebViewAndErrorsReportFailure() {
        load(HTML);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A non-http link returns false, so the WebView loads it itself and no intent is sent.
        assertFalse(client.shouldOverrideUrlLoading(webView(), request("market://details")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both error hooks report failure, even for a sub-resource and with a null error or
        // response.
        client.onReceivedError(webView(), request("https://example.com/a.js"), null);
        client.onReceivedHttpError(webView(), request("https://example.com/b.js"), null);
        assertEquals(Arrays.asList("failure", "failure"), calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void countdownShowsWholeSecondsAndARingOfTheFractionLeft() {
        load(HTML);
        // 2.5 seconds shows "2", and 0.5 draws half the ring.
        ui.updateCountdown(2.5f, 0.5f);
        assertEquals("2", ((TextView) countdown().getChildAt(1)).getText().toString());

        Drawable ring = ((ProgressBar) countdown().getChildAt(0)).getProgressDrawable();
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ring.setBounds(0, 0, 100, 100);
        ring.draw(new Canvas(bitmap));
        // With bounds of 100 and a stroke of 10, the ring band at y 50 spans x 90..100 on the
        // right. The half ring from 12 o'clock clockwise covers the right side only, leaving (5,
        // 50) empty.
        assertEquals(Color.WHITE, bitmap.getPixel(95, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 50));
    }

    @Test
    public void countdownIgnoresEarlyCallsAndRepeatsAndHidesUnderOneSecond() {
        // A call before any load is ignored, and the text shows "-1" afterwards.
        ui.updateCountdown(5f, 1f);
        load(HTML);
        ProgressBar bar = (ProgressBar) countdown().getChildAt(0);
        assertEquals("-1", ((TextView) countdown().getChildAt(1)).getText().toString());
        ui.updateCountdown(3.9f, 0.6f);
        // 3.9 and 3.2 fall in the same whole second, so the second call is ignored and progress
        // stays at 0.6 × 100.
        ui.updateCountdown(3.2f, 0.4f);
        assertEquals(60, bar.getProgress());
        // Under one second, the countdown is hidden.
        ui.updateCountdown(0.9f, 0.1f);
        assertEquals(View.GONE, countdown().getVisibility());
    }

    @Test
    public void skipMuteAndUnmuteReplaceTheCountdownAndCallTheHost() {
        load(HTML);
        View skip = view(0, 2, 0), mute = view(0, 2, 1), unmute = view(0, 2, 2);
        ui.showSkipButton();
        // The skip button takes the countdown's place.
        assertEquals(View.GONE, countdown().getVisibility());
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        ui.showWebViewMuteButton();
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        ui.showWebViewUnmuteButton();
        // Unmute replaces mute in the same spot.
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(mute.getVisibility(), unmute.getVisibility()));
        unmute.performClick();
        assertEquals(Arrays.asList("skip", "mute", "unmute"), calls);
    }

    @Test
    public void infoButtonRevealsReportButtonWhichReportsAndSwapsBack() {
        load(HTML);
        View info = view(0, 1, 0);
        Button report = (Button) view(0, 1, 1);
        // Info hides itself and shows report with the text given to loadWebView.
        info.performClick();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), Arrays.asList(info.getVisibility(), report.getVisibility()));
        assertEquals("Report this ad", report.getText().toString());
        report.performClick();
        assertEquals(Collections.singletonList("report"), calls);
        // Reporting calls the host and swaps back to info.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(info.getVisibility(), report.getVisibility()));
    }

    @Test
    public void disposeHidesAtOnceDestroysLaterAndNextLoadBuildsAFreshContainer() {
        load(HTML);
        ViewGroup first = container();
        WebView webView = webView();
        ui.disposeWebView();
        // The container goes invisible at once, but destroy waits for the delayed step.
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertFalse(shadowOf(webView).wasDestroyCalled());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(webView).wasDestroyCalled());
        load(HTML);
        // After the removal, the next load builds a new container and a new WebView.
        assertNotSame(first, container());
        assertNotSame(webView, webView());
    }

    @Test
    public void adLoadedWithinASecondOfADisposeIsNotRemovedByIt() {
        // Disposing with nothing loaded must not throw.
        ui.disposeWebView();
        load(HTML);
        ui.disposeWebView();
        // This load comes inside the second dispose's delay, and that pending removal must leave
        // it alone.
        load(HTML);
        WebView webView = webView();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, container().getVisibility());
        assertFalse(shadowOf(webView).wasDestroyCalled());
    }
}
