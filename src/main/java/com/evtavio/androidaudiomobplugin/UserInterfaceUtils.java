/*
 * Shows an HTML ad inside a native overlay on top of the Unity activity. The overlay is a rounded
 * container holding a WebView, with info and report controls at top left and skip, mute, unmute
 * and a circular countdown at top right. Public methods may be called from any thread and post
 * their work to the UI thread. loadWebView builds the view tree, or reuses a visible one, then
 * configures the WebView, injects the OMSDK script for HTML verification and loads the markup.
 * Page events and button taps run the static Runnables from setCallbacks. disposeWebView hides the
 * overlay and tears it down one second later unless a new load arrives first.
 */
package com.evtavio.androidaudiomobplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.androidaudiomobplugin.util.AdSessionFactory;
import com.evtavio.androidaudiomobplugin.util.VerificationType;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;

/**
 * An instance holds at most one overlay at a time. The create methods fill the view fields below
 * during loadWebView, and the code here touches those views only on the UI thread.
 */
public class UserInterfaceUtils {
    // Web View
    private WebView currentWebView;
    /**
     * Root view added to the activity content. INVISIBLE means it is waiting for delayed removal;
     * null means no overlay is attached.
     */
    private LinearLayout currentMainContainer;
    /**
     * These two overlay layouts are handed to AdSessionFactory together with the WebView after
     * each load.
     */
    private LinearLayout topLeftLayout;
    private FrameLayout topRightLayout;
    private ImageButton skipButton;
    /**
     * Shares the top-right frame with the skip, mute and unmute buttons; each show method hides
     * it, and updateCountdown hides it once the time reaches zero.
     */
    private FrameLayout countdownLayout;
    private ImageButton infoButton;
    private Button reportAdButton;
    private ProgressBar adProgressBar;
    private TextView countdownText;
    private ImageButton muteButton;
    private ImageButton unmuteButton;
    /**
     * Receives the raw fraction, while adProgressBar receives the same value scaled to 0–100.
     */
    private CircularProgressBarDrawable progressBarDrawable;

    // Assets Bitmaps
    private Bitmap infoButtonIcon = null;
    /**
     * The icons are read only when the buttons are created, so new icons affect only the next
     * container that is built. A null icon leaves its button without an image.
     */
    private Bitmap skipButtonIcon = null;
    private Bitmap muteButtonIcon = null;
    private Bitmap unmuteButtonIcon = null;
    /**
     * Stays empty when the asset cannot be read, and injectOmsdkScript then passes the HTML
     * through unchanged.
     */
    private String omsdkScriptContent = "";

    // WebView Callbacks
    private static Runnable webViewImpressionCallback;
    /**
     * Static, so all instances share one set of callbacks and the last setCallbacks call wins. Any
     * of them may be null, and a null callback is skipped where it would fire.
     */
    private static Runnable webViewClickthroughCallback;
    private static Runnable webViewReportAdCallback;
    private static Runnable webViewSkipButtonCallback;
    private static Runnable webViewMuteButtonCallback;
    private static Runnable webViewUnmuteButtonCallback;
    private static Runnable webViewFailureCallback;

    // Values
    private int lastTimeRemainingValue = -1;
    /**
     * Percentage from 0 to 100 that a newly built progress bar starts at, so a rebuilt bar
     * continues from the last drawn value.
     */
    private int lastPercentageRemainingValue = 100;
    private String reportAdButtonText;

    // Execution
    private final Executor runnablesExecutor = UnityPlayer.currentActivity::runOnUiThread;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a single instance so that removeCallbacks in loadWebView can match and cancel the
     * exact runnable that disposeWebView posted.
     */
    private final Runnable removeWebViewRunnable = this::removeWebView;

    /**
     * The script asset is read once per instance, so every later injection reuses the same
     * content.
     */
    public UserInterfaceUtils() {
        // Load OMSDK script content when UserInterfaceUtils is constructed
        loadOmsdkScript();
    }

    // Public Methods

    public void setCallbacks(Runnable webViewImpressionCallback,
                             Runnable webViewClickthroughCallback,
                             Runnable webViewReportAdCallback,
                             Runnable webViewSkipButtonCallback,
                             Runnable webViewMuteButtonCallback,
                             Runnable webViewUnmuteButtonCallback,
                             Runnable webViewFailureCallback) {
        // These writes replace the callbacks for every instance, including ones whose overlay is
        // currently showing.
        UserInterfaceUtils.webViewImpressionCallback = webViewImpressionCallback;
        UserInterfaceUtils.webViewClickthroughCallback = webViewClickthroughCallback;
        UserInterfaceUtils.webViewReportAdCallback = webViewReportAdCallback;
        UserInterfaceUtils.webViewSkipButtonCallback = webViewSkipButtonCallback;
        UserInterfaceUtils.webViewMuteButtonCallback = webViewMuteButtonCallback;
        UserInterfaceUtils.webViewUnmuteButtonCallback = webViewUnmuteButtonCallback;
        UserInterfaceUtils.webViewFailureCallback = webViewFailureCallback;
    }

    /**
     * width, height and both positions are in pixels and are truncated to int. The positions
     * become left and top margins inside the activity content.
     */
    public void loadWebView(String html, int verificationType, float positionX, float positionY, float width, float height, String reportAdText) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                // Empty HTML fails at once through the failure path. A null html throws here
                // instead and reaches the catch below.
                if (html.isEmpty()) {
                    handleWebViewFailure();
                    return;
                }

                // Must be set before createLayoutView, because createReportAdButton reads it. A
                // reused container keeps the label it was built with.
                reportAdButtonText = reportAdText;

                // A removal that disposeWebView scheduled would destroy this new ad, so it is
                // cancelled, and a container that it was waiting for is removed now.
                mainHandler.removeCallbacks(removeWebViewRunnable);
                if (currentMainContainer != null && currentMainContainer.getVisibility() == View.INVISIBLE) {
                    removeWebView();
                }

                if (currentMainContainer == null) {
                    currentMainContainer = createLayoutView();
                    // Listeners can be attached only now, because createLayoutView is what assigns
                    // the button fields they use.
                    setButtonInteractionListeners();
                    // removeWebView paused the process-wide JavaScript timers, so the new WebView
                    // resumes them.
                    currentWebView.resumeTimers();

                    // Example: width 320.7 and height 50.9 give a 320 by 50 pixel container.
                    // Reusing a container keeps its current position and size.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
                    params.setMargins((int) positionX, (int) positionY, 0, 0);
                    UnityPlayer.currentActivity.addContentView(currentMainContainer, params);
                } else {
                    // Hide skip and mute buttons on new ads
                    skipButton.setVisibility(View.GONE);
                    muteButton.setVisibility(View.GONE);
                    unmuteButton.setVisibility(View.GONE);
                    // A reused container goes back to the countdown state, ready for the next
                    // updateCountdown calls.
                    countdownLayout.setVisibility(View.VISIBLE);
                }

                // assignWebViewSettings installs a plain WebViewClient, so
                // setWebViewClientOverrides must run after it or the callbacks would be lost.
                assignWebViewSettings();
                setWebViewClientOverrides();

                // The comparison is against the enum ordinal, so only the html type gets the OMSDK
                // script; every other value loads the markup as given.
                if (verificationType == VerificationType.html.ordinal()) {
                    String htmlWithOmsdk = injectOmsdkScript(html);
                    // A null result from injection counts as a failed load.
                    if (htmlWithOmsdk != null) {
                        // A null base URL and inline data mean the page has no origin of its own.
                        // Relative links inside the ad cannot resolve against a server.
                        currentWebView.loadDataWithBaseURL(null, htmlWithOmsdk, "text/html", "UTF-8", null);
                    } else {
                        handleWebViewFailure();
                        return;
                    }
                } else {
                    currentWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }

                // Runs on both fresh and reused containers, after the load has been issued.
                AdSessionFactory.setCurrentWebView(currentWebView, topRightLayout, topLeftLayout);
            } catch (Exception e) {
                // Errors here are only logged, and this path does not fire the failure callback.
                Log.i("Evtavio", "Failed to create and load web view: " + e.getMessage());
            }
        });
    }

    /**
     * Removal is deferred to removeWebViewRunnable. Until it runs, the hidden container can be
     * reused or removed at once by the next loadWebView.
     */
    public void disposeWebView() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            if (currentWebView != null) {
                currentMainContainer.setVisibility(View.INVISIBLE);
            }
            // Posted even when there is no WebView; removeWebView then finds nothing to do, or
            // removes only a leftover container.
            mainHandler.postDelayed(removeWebViewRunnable, 1000);
        });
    }

    /**
     * timeRemaining is in seconds and percentageRemaining is a fraction from 0 to 1.
     */
    public void updateCountdown(float timeRemaining, float percentageRemaining) {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                // Before the first load these views do not exist, so calls made then are ignored.
                if (adProgressBar == null || countdownText == null) return;

                // Truncates toward zero. Example: 4.7 becomes 4, and 0.9 becomes 0, which hides
                // the countdown.
                int newTimeRemainingValue = (int) timeRemaining;

                if (newTimeRemainingValue <= 0) {
                    countdownLayout.setVisibility(View.GONE);
                    return;
                }

                // Example: with 5 last shown, a call with 4.7 and 0.47 sets the bar to 47 and the
                // text to "4". A later call with 4.2 changes nothing, so the bar moves in
                // whole-second steps.
                if (newTimeRemainingValue != lastTimeRemainingValue) {
                    adProgressBar.setProgress((int) (percentageRemaining * 100));
                    progressBarDrawable.setProgress(percentageRemaining);
                    countdownText.setText(String.valueOf(newTimeRemainingValue));

                    lastTimeRemainingValue = newTimeRemainingValue;
                    lastPercentageRemainingValue = (int) (percentageRemaining * 100);
                }
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to update countdown: " + e.getMessage());
            }
        });
    }

    /**
     * Before any load, countdownLayout is null, so the call throws and is only logged.
     */
    public void showSkipButton() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                countdownLayout.setVisibility(View.GONE);
                skipButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to enable skip button: " + e.getMessage());
            }
        });
    }

    /**
     * Mute and unmute occupy the same corner, so exactly one of them is made visible and the
     * countdown is hidden.
     */
    public void showWebViewMuteButton() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                countdownLayout.setVisibility(View.GONE);
                muteButton.setVisibility(View.VISIBLE);
                unmuteButton.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to enable mute button: " + e.getMessage());
            }
        });
    }

    public void showWebViewUnmuteButton() {
        UnityPlayer.currentActivity.runOnUiThread(() -> {
            try {
                countdownLayout.setVisibility(View.GONE);
                muteButton.setVisibility(View.GONE);
                unmuteButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.i("Evtavio", "Failed to enable unmute button: " + e.getMessage());
            }
        });
    }

    /**
     * Must be called before loadWebView builds a container for the icons to appear. Each icon is
     * decoded from its own array, and a null or empty array gives a null icon.
     */
    public void parseInfoAndSkipAndMuteAndUnmuteButtonIcons(
            byte[] infoButtonByteArray,
            byte[] skipButtonByteArray,
            byte[] muteButtonByteArray,
            byte[] unmuteButtonByteArray
    )
    {
        try {
            infoButtonIcon = convertByteArrayToBitmap(infoButtonByteArray);
            skipButtonIcon = convertByteArrayToBitmap(skipButtonByteArray);
            muteButtonIcon = convertByteArrayToBitmap(muteButtonByteArray);
            unmuteButtonIcon = convertByteArrayToBitmap(unmuteButtonByteArray);
        } catch(Exception e) {
            Log.i("Evtavio", "Failed to parse button byte arrays natively: " + e.getMessage());
        }
    }

    // Private Methods

    ///// WebView /////
    private void assignWebViewSettings() {
        // The plain client set here is replaced right afterwards by setWebViewClientOverrides.
        if (currentWebView != null) {
            currentWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            currentWebView.getSettings().setJavaScriptEnabled(true);
            // DOM storage is off, so ad scripts cannot keep data in localStorage between loads.
            currentWebView.getSettings().setDomStorageEnabled(false);
            currentWebView.setWebViewClient(new WebViewClient());
            currentWebView.setBackgroundColor(Color.TRANSPARENT);

            currentWebView.getSettings().setSupportZoom(false);
            currentWebView.getSettings().setAllowContentAccess(false);
            currentWebView.getSettings().setAllowFileAccess(false);
            currentWebView.getSettings().setBuiltInZoomControls(false);
            currentWebView.getSettings().setDisplayZoomControls(false);
            // Together with a 100% text zoom and a wide viewport, this renders the ad at a fixed
            // scale that users cannot zoom.
            currentWebView.setInitialScale(100);
            currentWebView.getSettings().setUseWideViewPort(true);
            currentWebView.getSettings().setTextZoom(100);

            // Returning true consumes only move events, so the page cannot be dragged or scrolled
            // while taps still reach it.
            currentWebView.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_MOVE);
        }
    }

    private void setWebViewClientOverrides() {
        currentWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String urlString = request.getUrl().toString();
                // Any http or https navigation leaves the WebView and goes to an external
                // activity. Other schemes return false and load inside the WebView.
                if (urlString.startsWith("http")) {
                    performClickthrough(view, urlString);
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Fires on every page finish, not just the first one, posted to the UI thread
                // through the executor.
                if (webViewImpressionCallback == null) return;

                runnablesExecutor.execute(webViewImpressionCallback);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                handleWebViewFailure();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                handleWebViewFailure();
            }
        });
    }

    private void performClickthrough(WebView view, String url) {
        try {
            if (webViewClickthroughCallback != null) {
                // The callback is queued before the activity starts, so it still fires when no app
                // can open the URL and startActivity throws.
                runnablesExecutor.execute(webViewClickthroughCallback);
            }
            // Uses the WebView's context, which is the Unity activity the WebView was created
            // with.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.i("Evtavio", "Failed to perform clickthrough: " + e.getMessage());
        }
    }

    /**
     * Runs on the main looper, either from the delayed post or directly from loadWebView.
     */
    private void removeWebView() {
        try {
            if (currentMainContainer != null) {
                if (currentWebView != null) {
                    // Hide and clean WebView
                    currentWebView.setVisibility(View.INVISIBLE);
                    // Loading and media are stopped and history and cache cleared before
                    // about:blank, so the ad page stops running before the view is destroyed.
                    currentWebView.stopLoading();
                    currentWebView.onPause();
                    currentWebView.clearHistory();
                    currentWebView.clearCache(true);
                    currentWebView.loadUrl("about:blank");
                    // pauseTimers is process-wide and pauses JavaScript timers for every WebView
                    // in the app, not just this one, until the next loadWebView resumes them.
                    currentWebView.pauseTimers();
                    // Remove WebView from parent
                    ViewGroup parent = (ViewGroup) currentWebView.getParent();
                    // The WebView is detached from its parent before destroy; destroying it while
                    // still attached can fail.
                    if (parent != null) {
                        parent.removeView(currentWebView);
                    }
                    // Destroy WebView
                    currentWebView.destroy();
                    // Clearing the field means a later disposeWebView will not try to hide this
                    // container again.
                    currentWebView = null;
                }

                // Hide and clean main container
                currentMainContainer.removeAllViews();
                currentMainContainer.setVisibility(View.GONE);
                ViewGroup containerParent = (ViewGroup) currentMainContainer.getParent();
                if (containerParent != null) {
                    containerParent.removeView(currentMainContainer);
                }
                currentMainContainer = null;
            }
        } catch (Exception e) {
            Log.i("Evtavio", "Failed to dispose of web view: " + e.getMessage());
        }
    }

    ///// Button Listeners /////
    private void setButtonInteractionListeners() {
        // Each listener reads the static callback at tap time, so a later setCallbacks also
        // changes the buttons that already exist.
        if (infoButton != null) {
            // The info button and the report button toggle: tapping info reveals report, and
            // tapping report fires its callback and brings info back.
            infoButton.setOnClickListener(view -> {
                infoButton.setVisibility(View.GONE);
                reportAdButton.setVisibility(View.VISIBLE);
            });
        }

        if (reportAdButton != null) {
            reportAdButton.setOnClickListener(view -> {
                if (webViewReportAdCallback != null) {
                    runnablesExecutor.execute(webViewReportAdCallback);
                }
                reportAdButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.VISIBLE);
            });
        }

        if (skipButton != null) {
            // Tapping skip only notifies; the overlay stays until disposeWebView is called.
            skipButton.setOnClickListener(view -> {
                if (webViewSkipButtonCallback != null) {
                    runnablesExecutor.execute(webViewSkipButtonCallback);
                }
            });
        }

        if (muteButton != null) {
            muteButton.setOnClickListener(view -> {
                if (webViewMuteButtonCallback != null) {
                    runnablesExecutor.execute(webViewMuteButtonCallback);
                }
            });
        }

        if (unmuteButton != null) {
            unmuteButton.setOnClickListener(view -> {
                if (webViewUnmuteButtonCallback != null) {
                    runnablesExecutor.execute(webViewUnmuteButtonCallback);
                }
            });
        }
    }

    private void handleWebViewFailure() {
        // Disposal is queued before the failure callback runs, so a callback that loads a new ad
        // cancels this delayed removal.
        disposeWebView();

        if (webViewFailureCallback == null) return;
        runnablesExecutor.execute(webViewFailureCallback);
    }

    ///// Layouts and Components /////
    private LinearLayout createLayoutView() {
        // Fills every view field as a side effect through the create methods, and returns the root
        // for loadWebView to attach.
        LinearLayout mainContainer = new LinearLayout(UnityPlayer.currentActivity);
        mainContainer.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        GradientDrawable mainContainerBackground = new GradientDrawable();
        mainContainerBackground.setShape(GradientDrawable.RECTANGLE);
        mainContainerBackground.setColor(Color.LTGRAY);
        // dpToPixels needs UnityPlayer.currentActivity, like every builder here.
        mainContainerBackground.setCornerRadius(dpToPixels(5));
        mainContainer.setBackground(mainContainerBackground);

        // WebView & Interface Containers
        FrameLayout webViewContainer = createContentFrame();
        mainContainer.addView(webViewContainer);

        return mainContainer;
    }

    private FrameLayout createContentFrame() {
        FrameLayout contentFrame = new FrameLayout(UnityPlayer.currentActivity);
        contentFrame.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Web View
        WebView webView = createWebView();
        // The WebView is added first, so both overlays added after it draw on top of the page.
        contentFrame.addView(webView);

        // Interface
        LinearLayout topLeftLayout = createTopLeftInterfaceContainer();
        contentFrame.addView(topLeftLayout);

        FrameLayout topRightLayout = createTopRightInterfaceContainer();
        contentFrame.addView(topRightLayout);

        return contentFrame;
    }

    private WebView createWebView() {
        WebView webView = new WebView(UnityPlayer.currentActivity);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        webView.setFocusable(true);
        webView.requestFocus(WebView.FOCUS_DOWN);

        // The field is set here, so it holds the new WebView before loadWebView configures it.
        currentWebView = webView;
        return currentWebView;
    }

    private LinearLayout createTopLeftInterfaceContainer() {
        // Writes the field directly; the local variable of the same name in createContentFrame
        // holds the same object.
        topLeftLayout = new LinearLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        topLeftLayout.setLayoutParams(layoutParams);
        topLeftLayout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        topLeftLayout.setPadding(10, 10, 0, 0);

        infoButton = createInfoButton();
        topLeftLayout.addView(infoButton);

        reportAdButton = createReportAdButton();
        topLeftLayout.addView(reportAdButton);

        return topLeftLayout;
    }

    private FrameLayout createTopRightInterfaceContainer() {
        topRightLayout = new FrameLayout(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        topRightLayout.setLayoutParams(layoutParams);
        topRightLayout.setPadding(0, 7, 7, 0);

        // All four children sit in the same corner; visibility decides which one shows. The
        // countdown, added last, draws above the buttons.
        skipButton = createSkipButton();
        topRightLayout.addView(skipButton);

        muteButton = createMuteButton();
        topRightLayout.addView(muteButton);

        unmuteButton = createUnmuteButton();
        topRightLayout.addView(unmuteButton);

        countdownLayout = createCountdownContainer();
        topRightLayout.addView(countdownLayout);

        return topRightLayout;
    }

    /**
     * A fixed 28 by 28 dp square that the circular progress bar fills.
     */
    private FrameLayout createCountdownContainer() {
        FrameLayout countdownLayout = new FrameLayout(UnityPlayer.currentActivity);
        countdownLayout.setLayoutParams(new FrameLayout.LayoutParams(
                dpToPixels(28),
                dpToPixels(28)
        ));
        ProgressBar progressBar = createProgressBar();
        countdownLayout.addView(progressBar);

        countdownText = createCountdownText();
        countdownLayout.addView(countdownText);
        countdownLayout.setClickable(false);

        return countdownLayout;
    }

    private ProgressBar createProgressBar() {
        // The horizontal style gives a determinate bar with a 0–100 range. Its drawable is then
        // swapped for the circular one.
        adProgressBar = new ProgressBar(UnityPlayer.currentActivity, null, android.R.attr.progressBarStyleHorizontal);
        adProgressBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        adProgressBar.setIndeterminate(false);
        adProgressBar.setMax(100);
        // Starts at the last recorded percentage, which is 100 on a new instance.
        adProgressBar.setProgress(lastPercentageRemainingValue);

        ShapeDrawable background = new ShapeDrawable(new OvalShape());
        background.getPaint().setColor(Color.BLACK);
        // Black oval behind the circular progress drawable, giving the countdown its dark disc.
        adProgressBar.setBackground(background);

        progressBarDrawable = new CircularProgressBarDrawable();

        adProgressBar.setProgressDrawable(progressBarDrawable);

        return adProgressBar;
    }

    private TextView createCountdownText() {
        TextView countdownText = new TextView(UnityPlayer.currentActivity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                dpToPixels(40),
                dpToPixels(40)
        );
        layoutParams.gravity = Gravity.CENTER;
        countdownText.setLayoutParams(layoutParams);
        // Shows the last recorded whole seconds, which is -1 until updateCountdown draws a value.
        countdownText.setText(lastTimeRemainingValue + "");
        countdownText.setTextColor(Color.WHITE);
        countdownText.setTextSize(10);
        countdownText.setGravity(Gravity.CENTER);
        countdownText.setFocusable(false);

        return countdownText;
    }

    /**
     * An 18 by 18 dp icon with no padding or background, so only the bitmap is visible.
     */
    private ImageButton createInfoButton() {
        ImageButton infoButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dpToPixels(18),
                dpToPixels(18)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        infoButton.setLayoutParams(layoutParams);
        infoButton.setScaleType(ImageView.ScaleType.FIT_START);
        infoButton.setPadding(0, 0, 0, 0);
        infoButton.setCropToPadding(false);
        infoButton.setBackground(null);
        infoButton.setImageBitmap(infoButtonIcon);
        infoButton.setAdjustViewBounds(true);
        infoButton.setClickable(true);
        infoButton.setFocusable(true);

        return infoButton;
    }

    private Button createReportAdButton() {
        Button reportAdButton = new Button(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dpToPixels(10)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.addRule(RelativeLayout.BELOW, 0);
        reportAdButton.setLayoutParams(layoutParams);
        reportAdButton.setBackgroundColor(Color.BLACK);
        reportAdButton.setTextColor(Color.WHITE);
        reportAdButton.setTextSize(6);

        // Null or empty text falls back to the English default label.
        String buttonText = (reportAdButtonText == null || reportAdButtonText.isEmpty()) ? "Report Ad" : reportAdButtonText;
        reportAdButton.setText(buttonText);

        reportAdButton.setAllCaps(false);
        reportAdButton.setClickable(true);
        reportAdButton.setFocusable(true);
        reportAdButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        reportAdButton.setMinWidth(0);
        reportAdButton.setMinimumWidth(0);
        reportAdButton.setPadding(dpToPixels(1), 0, dpToPixels(1), 0);

        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setShape(GradientDrawable.RECTANGLE);
        buttonBackground.setColor(Color.BLACK);
        buttonBackground.setCornerRadius(dpToPixels(2));
        reportAdButton.setBackground(buttonBackground);
        // Hidden until the info button is tapped.
        reportAdButton.setVisibility(View.GONE);

        return reportAdButton;
    }

    /**
     * Hidden at creation; only showSkipButton makes it visible.
     */
    private ImageButton createSkipButton() {
        ImageButton skipButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dpToPixels(25),
                dpToPixels(25)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        skipButton.setLayoutParams(layoutParams);
        skipButton.setPadding(0, 0, 0, 0);
        skipButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        skipButton.setBackground(null);
        skipButton.setImageBitmap(skipButtonIcon);
        // The skip, mute and unmute buttons are built the same way and differ only in icon. All
        // three start hidden.
        skipButton.setVisibility(View.GONE);

        return skipButton;
    }

    private ImageButton createMuteButton() {
        ImageButton muteButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dpToPixels(25),
                dpToPixels(25)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        muteButton.setLayoutParams(layoutParams);
        muteButton.setPadding(0, 0, 0, 0);
        muteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        muteButton.setBackground(null);
        muteButton.setImageBitmap(muteButtonIcon);
        muteButton.setVisibility(View.GONE);

        return muteButton;
    }

    private ImageButton createUnmuteButton() {
        ImageButton unmuteButton = new ImageButton(UnityPlayer.currentActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                dpToPixels(25),
                dpToPixels(25)
        );
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        unmuteButton.setLayoutParams(layoutParams);
        unmuteButton.setPadding(0, 0, 0, 0);
        unmuteButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        unmuteButton.setBackground(null);
        unmuteButton.setImageBitmap(unmuteButtonIcon);
        unmuteButton.setVisibility(View.GONE);

        return unmuteButton;
    }

    // Utils
    private Bitmap convertByteArrayToBitmap(byte[] byteArray) {
        // A null or empty array gives a null icon after an error log; nothing is thrown.
        if (byteArray == null || byteArray.length == 0) {
            Log.e("Evtavio", "Invalid byte array for bitmap conversion");
            return null;
        }
        // decodeByteArray returns null for data it cannot decode.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    private void loadOmsdkScript() {
        try {
            if (UnityPlayer.currentActivity != null) {
                // Reads the asset through ScriptInjector. When there is no activity, or reading
                // throws, the content stays empty.
                omsdkScriptContent = ScriptInjector.loadScriptFromAssets(
                        UnityPlayer.currentActivity,
                        "omsdk/omsdk-v1.js"
                );
                
                if (!omsdkScriptContent.isEmpty()) {
                    Log.i("Evtavio", "OMSDK script loaded successfully");
                } else {
                    Log.w("Evtavio", "OMSDK script is empty or failed to load");
                }
            }
        } catch (Exception e) {
            Log.e("Evtavio", "Failed to load OMSDK script: " + e.getMessage());
        }
    }

    private String injectOmsdkScript(String html) {
        try {
            // Injection is skipped when there is no script content, so the ad still loads without
            // it.
            if (!omsdkScriptContent.isEmpty()) {
                String injectedHtml = ScriptInjector.injectScriptContentIntoHtml(
                        omsdkScriptContent,
                        html
                );
                Log.i("Evtavio", "OMSDK script injected into HTML");
                return injectedHtml;
            } else {
                Log.w("Evtavio", "OMSDK script content is empty, skipping injection");
                return html;
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            // Only these two exception types fall back to the unmodified HTML; any other exception
            // reaches the catch in loadWebView.
            Log.e("Evtavio", "Failed to inject OMSDK script: " + e.getMessage());
            return html;
        }
    }

    private int dpToPixels(int dp) {
        // Rounds to the nearest pixel. Example: 28 dp at density 2.75 is 77.0, giving 77 px; 5 dp
        // at density 1.5 is 7.5, which rounds to 8.
        return Math.round(dp * UnityPlayer.currentActivity.getResources().getDisplayMetrics().density);
    }
}
