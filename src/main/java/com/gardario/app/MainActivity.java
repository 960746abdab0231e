/*
 * Runs a one-screen chat client that is built entirely in code: a home page where the user picks
 * text or video, and a chat stage with two video panes, a message list, a composer and a
 * preference dock. Buttons, swipes and accessibility actions drive a ChatFlow state object and a
 * NativeCall engine. The engine reports back through the NativeCall.Ui callbacks, and each
 * callback moves onto the main thread through runUi before it touches any view. A rolling history
 * of recent partners keeps their messages and a small remote frame for the report dialog, and this
 * history is wiped in onStop. A theme change restyles the view tree and every tracked dialog, and
 * the permission flags carry a start request across the system permission prompt.
 */
package com.gardario.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.SurfaceViewRenderer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Implements NativeCall.Ui so the engine can push camera, status, match, message and send events
 * back. The engine is constructed once in onCreate and held in call.
 */
public final class MainActivity extends Activity implements NativeCall.Ui {
    /**
     * Request code for the camera and microphone prompt. onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    private static final int MEDIA = 20;

    /**
     * Main-looper handler used by runUi, the repeating frame sampler and the swipe-hint timer.
     * onDestroy clears everything queued on it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Both colours are overwritten in onCreate and applyTheme from the active ThemePalette, so
     * these initial values only matter before onCreate runs.
     */
    private int background = Color.rgb(12, 12, 24);
    private int accent = Color.rgb(24, 232, 255);
    /**
     * Holds the current page (HOME or a chat page) and the match phase. syncChrome,
     * dispatchTouchEvent and the camera guards read it.
     */
    private final ChatFlow flow = new ChatFlow();
    private FrameLayout appRoot;
    private LinearLayout root, composer, messages, chatHeader, matchDock;
    private ScrollView messageScroll;
    private SurfaceViewRenderer remoteVideo, localVideo;
    private FrameLayout stage, remoteSlot, localSlot, waitingLayer;
    private LinearLayout videoStack;
    private TextView empty, count, status, localHint, gestureHint, preference;
    private Button report;
    private EditText input;
    private Button ownChoice, countryChoice, send;
    /**
     * Every ThemeBackdrop made by backdrop() is registered here so applyTheme can pass it the new
     * palette.
     */
    private final ArrayList<ThemeBackdrop> backdrops = new ArrayList<>();
    /**
     * Camera surfaces and the local hint, whose box backgrounds applyTheme rebuilds because box()
     * bakes the theme's corners and stroke into a drawable.
     */
    private final ArrayList<View> themePanels = new ArrayList<>();
    /**
     * Dialogs that styleDialog has seen and that are still undismissed. applyTheme restyles those
     * that are showing.
     */
    private final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * The most recent partners, oldest first. connected() caps the list at five, and onStop
     * empties it.
     */
    private final ArrayList<Partner> history = new ArrayList<>();
    private Partner currentPartner;
    /**
     * Non-null while a frame capture is registered on the remote renderer. This stops the sampler
     * from stacking listeners.
     */
    private EglRenderer.FrameListener frameRequest;
    /**
     * canSend means a partner is connected; active means searching or matched; sending waits for
     * sendResult; started spans onStart to onStop; mediaPermissionPending is set while the system
     * prompt is open; pendingStart resumes startOrNext after a grant.
     */
    private boolean canSend, active, sending, destroyed, started, mediaPermissionPending, pendingStart;
    /**
     * startupRequested limits the automatic permission prompt in startupMedia to once per activity
     * instance. pendingSearch makes ready() ignore idle reports until the engine confirms the new
     * search.
     */
    private boolean startupRequested, pendingSearch;
    /**
     * Raw screen coordinates and time of the last ACTION_DOWN, compared with ACTION_UP to classify
     * a swipe.
     */
    private float downX, downY;
    private long downAt;
    private boolean gestureEligible;
    private NativeCall call;
    /**
     * Both dialogs are dismissed in onStop so partner evidence and preference sheets do not
     * survive into the background.
     */
    private AlertDialog reportWindow, bottomDialog;
    private SharedPreferences preferences;
    /**
     * gender is "man", "woman" or empty until chosen. country is an ISO code, or empty for no
     * country filter. mode is "video" or "text".
     */
    private String gender = "", country = "", mode = "video";
    private ScrollView homeScroll;
    private LinearLayout homePage;
    private ThemePalette theme;

    /**
     * Every 1.8 s while started, grabs one downscaled remote video frame for the current partner
     * and stores it as a JPEG data URL, which becomes the screenshot sent with a report.
     */
    private final Runnable sampler = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop. onStart posts the sampler again.
            if (!started || destroyed) return;
            // The partner is captured now so a frame that arrives after a partner change is not
            // stored on the new partner.
            final Partner partner = currentPartner;
            if (partner != null && frameRequest == null && "video".equals(mode)) {
                frameRequest = bitmap -> {
                    try {
                        // Skips empty frames, which would otherwise cause a division by zero in
                        // the height scale.
                        if (bitmap.getWidth() < 1 || bitmap.getHeight() < 1) return;
                        // Caps the width at 240 px and keeps the aspect ratio. For example, a
                        // 480x640 frame gives width 240 and height round(640 * 0.5) = 320.
                        // Math.max keeps the height at 1 px or more for very wide frames.
                        final int width = Math.min(240, bitmap.getWidth());
                        final int height = Math.max(1, Math.round(bitmap.getHeight() * ((float) width / bitmap.getWidth())));
                        final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        final ByteArrayOutputStream out = new ByteArrayOutputStream();
                        scaled.compress(Bitmap.CompressFormat.JPEG, 55, out);
                        // createScaledBitmap can return the source bitmap itself when the size is
                        // unchanged. Only a separate copy is recycled here, and the source is
                        // recycled in finally.
                        if (scaled != bitmap) scaled.recycle();
                        final String data = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                        // Drops any frame whose encoded data URL exceeds 100,000 characters
                        // instead of storing it.
                        if (data.length() <= 100_000) runUi(() -> {
                            // Stores the frame only if the same partner is still current and still
                            // in history, because onStop clears history and connected() trims it.
                            if (currentPartner == partner && history.contains(partner)) partner.screenshot = data;
                        });
                    } finally {
                        // The finally block clears frameRequest on the main thread even when
                        // scaling or encoding throws, so the next sampler tick can register again.
                        bitmap.recycle();
                        runUi(() -> frameRequest = null);
                    }
                };
                // The 0.4 scale asks the renderer for a frame at 40% of its rendered size before
                // the 240 px cap is applied.
                remoteVideo.addFrameListener(frameRequest, 0.4f);
            }
            // Reposts itself unconditionally, so the sampler keeps ticking in text mode or with no
            // partner and simply skips the capture.
            main.postDelayed(this, 1_800);
        }
    };

    private final Runnable hideSwipeHint = () -> gestureHint.setVisibility(View.GONE);

    /**
     * Loads the saved gender, country and theme, builds the views, then creates the engine. Video
     * mode is forced on every launch.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        preferences = getSharedPreferences("native-settings", MODE_PRIVATE);
        gender = preferences.getString("gender", "");
        country = preferences.getString("country", "");
        mode = "video";
        theme = ThemePalette.get(preferences.getString("theme_id", "gardario"));
        background = theme.background;
        accent = theme.accent;
        // buildUi must run first because the engine is handed the localVideo and remoteVideo
        // renderers created there.
        buildUi();
        // Catching Throwable covers Errors as well as exceptions thrown while the engine is built.
        // If construction fails, call stays null.
        try { call = new NativeCall(this, this, localVideo, remoteVideo); }
        catch (Throwable error) {
            new ThemedBuilder().setTitle("Unable to initialize Gardario").setMessage("This phone could not load the native "
                    + "calling engine. Please report your Android version and phone model.")
                    .setPositiveButton("Close", (dialog, which) -> finish()).show();
            // Returning here skips preference and theme setup. Later entry points such as openMode
            // and startOrNext check call for null before using it.
            return;
        }
        refreshPreferences();
        applyTheme(theme.id, false);
        syncChrome();
    }

    /**
     * Posts work to the main thread and drops it once the activity is destroyed or finishing.
     * Engine callbacks therefore touch views only on the main thread.
     */
    private void runUi(Runnable action) {
        main.post(() -> { if (!destroyed && !isFinishing()) action.run(); });
    }

    /**
     * Converts dp to pixels with the screen density and rounds. For example, at density 2.75,
     * dp(40) = 110.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Linear per-channel mix of two colours, where p = 0 gives a and p = 1 gives b. The result is
     * always opaque. For example, blend(black, white, .30f) = rgb(77, 77, 77), since 255 * 0.3 =
     * 76.5 rounds to 77.
     */
    private int blend(int a, int b, float p) {
        return Color.rgb(Math.round(Color.red(a) * (1 - p) + Color.red(b) * p),
                Math.round(Color.green(a) * (1 - p) + Color.green(b) * p),
                Math.round(Color.blue(a) * (1 - p) + Color.blue(b) * p));
    }
    /**
     * Builds the themed panel drawable: a rounded rectangle with a border in theme.line. The
     * border is 2 dp for "webcore" and 1 dp otherwise.
     */
    private Drawable box(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color); shape.setCornerRadius(dp(theme.corner));
        shape.setStroke(dp(theme.id.equals("webcore") ? 2 : 1), theme.line);
        if (theme.id.equals("aero") || theme.id.equals("y2k"))
            shape.setColors(new int[]{blend(color, Color.WHITE, .30f), color, blend(color, theme.second, .12f)});
        // For "win98", stacks white, dark grey and the panel. The dark layer is inset 1 dp from
        // the top and left, and the panel is inset 2 dp on every side. This leaves a white edge at
        // the top and left and a dark edge at the bottom and right.
        if (theme.id.equals("win98")) {
            GradientDrawable hi = new GradientDrawable(); hi.setColor(Color.WHITE);
            GradientDrawable low = new GradientDrawable(); low.setColor(0xff404040);
            LayerDrawable win = new LayerDrawable(new Drawable[]{hi, low, shape});
            win.setLayerInset(1, dp(1), dp(1), 0, 0); win.setLayerInset(2, dp(2), dp(2), dp(2), dp(2));
            return win;
        }
        return shape;
    }
    private TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(theme.text);
        view.setTypeface(Typeface.create(theme.font, Typeface.NORMAL));
        return view;
    }
    /**
     * The minimum sizes are cleared so small icon buttons can use the 36-48 dp widths given by
     * callers. The tint is removed so the themed box background shows unaltered.
     */
    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(13); button.setTextColor(theme.text);
        button.setTypeface(Typeface.create(theme.font, Typeface.NORMAL));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(40));
        button.setMinimumHeight(0); button.setBackgroundTintList(null);
        button.setPadding(dp(8), 0, dp(8), 0); button.setBackground(box(theme.surface));
        button.setOnClickListener(listener); return button;
    }
    private ThemeBackdrop backdrop() {
        ThemeBackdrop view = new ThemeBackdrop(this); view.setTheme(theme); backdrops.add(view); return view;
    }

    /**
     * Builds the chat stage. appRoot stacks a backdrop, the vertical root (stage with weight 1,
     * then matchDock) and later the home page. The stage overlays the header, status, messages,
     * hint and composer on top of the video stack.
     */
    private void buildUi() {
        appRoot = new FrameLayout(this); appRoot.addView(backdrop(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Pads appRoot by the system bar insets and consumes them, so child views do not apply the
        // same insets again.
        appRoot.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        setContentView(appRoot);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        appRoot.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        stage = new FrameLayout(this);
        root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Limits the video column to a 2:3 width-to-height ratio. For example, width 400 px with
        // 900 px available measures at exactly 600 px, and with only 500 px available it uses 500
        // px. The two panes split this height equally.
        videoStack = new LinearLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec); int available = MeasureSpec.getSize(heightSpec);
                int exactHeight = Math.min(available, width * 3 / 2);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(exactHeight, MeasureSpec.EXACTLY));
            }
        };
        videoStack.setOrientation(LinearLayout.VERTICAL);
        remoteVideo = new SurfaceViewRenderer(this); localVideo = new SurfaceViewRenderer(this);
        // The remote slot also creates waitingLayer and empty, and the local slot creates
        // localHint. These fields must exist before applyMode, openMode or any engine callback
        // uses them.
        remoteSlot = cameraSlot(remoteVideo, true); localSlot = cameraSlot(localVideo, false);
        videoStack.addView(remoteSlot, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout.LayoutParams localParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1); localParams.topMargin = 0;
        videoStack.addView(localSlot, localParams);
        stage.addView(videoStack, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        chatHeader = new LinearLayout(this); chatHeader.setGravity(Gravity.CENTER_VERTICAL);
        chatHeader.setPadding(dp(8), 0, dp(8), 0);
        Button back = button("‹", view -> goHome());
        back.setContentDescription("Back to text or video selection");
        chatHeader.addView(back, new LinearLayout.LayoutParams(dp(40), dp(40)));
        ImageView chatLogo = new ImageView(this);
        chatLogo.setImageResource(getResources().getIdentifier("ic_launcher_foreground", "drawable", getPackageName()));
        chatHeader.addView(chatLogo, new LinearLayout.LayoutParams(dp(40), dp(44)));
        TextView title = label("gardario", 21); title.setTypeface(Typeface.create(theme.font, Typeface.BOLD));
        chatHeader.addView(title, new LinearLayout.LayoutParams(0, dp(46), 1));
        title.setGravity(Gravity.CENTER_VERTICAL);
        // Its text is replaced by online() whenever the engine reports a count.
        count = label("● Online", 10); chatHeader.addView(count);
        report = button("⚑", view -> reportDialog());
        // Stays disabled until a partner is in history. syncChrome and connected() enable it.
        report.setContentDescription("Report or block a partner"); report.setEnabled(false);
        chatHeader.addView(report, new LinearLayout.LayoutParams(dp(36), dp(40)));
        Button paint = button("◐", view -> themes());
        paint.setContentDescription("Choose theme"); chatHeader.addView(paint, new LinearLayout.LayoutParams(dp(36), dp(40)));
        stage.addView(chatHeader, new FrameLayout.LayoutParams(MATCH_PARENT, dp(52), Gravity.TOP));

        preference = label("", 12); preference.setVisibility(View.GONE);
        status = label("Ready when you are", 12); status.setPadding(dp(14), 0, dp(14), 0);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(30), Gravity.TOP);
        // Places the status line directly under the 52 dp header.
        statusParams.topMargin = dp(54);
        stage.addView(status, statusParams);

        messageScroll = new ScrollView(this); messageScroll.setFillViewport(true); messageScroll.setVerticalScrollBarEnabled(false);
        messages = new LinearLayout(this); messages.setOrientation(LinearLayout.VERTICAL);
        messages.setGravity(Gravity.BOTTOM); messages.setPadding(dp(12), 0, dp(12), 0);
        // This height is only the initial value. applyMode resizes the message area for text or
        // video mode.
        messageScroll.addView(messages); stage.addView(messageScroll, new FrameLayout.LayoutParams(MATCH_PARENT, dp(88), Gravity.BOTTOM));

        gestureHint = label("Swipe right: start / next · Swipe left: stop", 12); gestureHint.setGravity(Gravity.CENTER);
        gestureHint.setPadding(dp(8), dp(8), dp(8), dp(8));
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(38), Gravity.BOTTOM);
        hintParams.bottomMargin = dp(4);
        stage.addView(gestureHint, hintParams);

        matchDock = new LinearLayout(this); matchDock.setPadding(dp(6), dp(5), dp(6), dp(5));
        ownChoice = button("I am\nChoose gender", view -> chooseGender(false));
        // The chosen code is saved to preferences at once and the dock labels are refreshed.
        countryChoice = button("Country\nWorldwide", view -> countries(country, selected -> {
            country = selected; preferences.edit().putString("country", country).apply(); refreshPreferences(); }));
        // The third dock button only opens an informational dialog, so no field keeps a reference
        // to it.
        for (Button option : new Button[]{ownChoice, countryChoice, button("Looking for\nEveryone", view -> targetPreference())}) {
            option.setTextSize(11); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
            params.setMargins(dp(3), 0, dp(3), 0); matchDock.addView(option, params);
        }
        root.addView(matchDock, new LinearLayout.LayoutParams(MATCH_PARENT, dp(62)));

        composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL); composer.setPadding(dp(10), dp(4), dp(10), dp(4));
        input = new EditText(this); input.setSingleLine(true); input.setHint("Send a message…"); input.setTextSize(14);
        input.setPadding(dp(8), 0, dp(8), 0); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
        // Disabled until a partner connects. syncChrome ties both input and send to canSend.
        input.setEnabled(false); input.setImeOptions(EditorInfo.IME_ACTION_SEND);
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) { sendMessage(); return true; }
            return false;
        });
        composer.addView(input, new LinearLayout.LayoutParams(0, dp(44), 1));
        send = button("↗", view -> sendMessage()); send.setContentDescription("Send message"); send.setEnabled(false);
        composer.addView(send, new LinearLayout.LayoutParams(dp(48), dp(40)));
        stage.addView(composer, new FrameLayout.LayoutParams(MATCH_PARENT, dp(52), Gravity.BOTTOM));

        // Exposes the swipe gestures as custom accessibility actions on the stage. The labels
        // depend on active at the moment the node info is built, and "Stop matching" is offered
        // only while active.
        stage.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.gardario_next, active ? "Next partner" : "Start matching"));
                if (active) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.gardario_stop, "Stop matching"));
            }
            @Override public boolean performAccessibilityAction(View host, int action, Bundle arguments) {
                if (action == R.id.gardario_next) { startOrNext(); return true; }
                if (action == R.id.gardario_stop) { stopChat(); return true; }
                return super.performAccessibilityAction(host, action, arguments);
            }
        });
        // buildHome adds the home page above root in appRoot, and applyMode then sizes the message
        // area for the current mode.
        buildHome();
        applyMode();
    }

    /**
     * Builds the home page as a scroll view on top of the chat layout, and syncChrome shows one or
     * the other. The "muted", "primary" and "secondary" tags are read by styleTree to choose
     * colours.
     */
    private void buildHome() {
        homeScroll = new ScrollView(this); homeScroll.setFillViewport(true);
        homePage = new LinearLayout(this); homePage.setOrientation(LinearLayout.VERTICAL); homePage.setGravity(Gravity.CENTER_VERTICAL);
        homePage.setPadding(dp(24), dp(24), dp(24), dp(24)); homeScroll.addView(homePage);
        appRoot.addView(homeScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this); icon.setImageResource(getResources().getIdentifier("ic_launcher_foreground", "drawable", getPackageName()));
        header.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
        TextView title = label("gardario", 30); title.setTypeface(Typeface.create(theme.font, Typeface.BOLD));
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button paint = button("◐", view -> themes()); paint.setContentDescription("Choose theme");
        header.addView(paint, new LinearLayout.LayoutParams(dp(48), dp(44)));
        Button menu = button("☰", view -> menu()); menu.setContentDescription("Community and app information");
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(44))); homePage.addView(header);

        TextView hero = label("Meet someone new.\nChat your way.", 30); hero.setPadding(0, dp(28), 0, dp(12));
        homePage.addView(hero);
        TextView sub = label("Choose text or video to begin.", 15); sub.setPadding(0, 0, 0, dp(24)); sub.setTag("muted");
        homePage.addView(sub);
        Button textButton = button("Start text chat\nNo camera or microphone", view -> openMode(false));
        textButton.setTextSize(18); textButton.setTag("primary");
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(104)); textParams.bottomMargin = dp(14);
        homePage.addView(textButton, textParams);
        Button videoButton = button("Start video chat\nFace-to-face conversations", view -> openMode(true));
        videoButton.setTextSize(18); videoButton.setTag("secondary");
        homePage.addView(videoButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(104)));
        TextView note = label("18+ only · No sign-up required", 12); note.setTag("muted"); note.setGravity(Gravity.CENTER);
        note.setPadding(0, dp(24), 0, dp(12)); homePage.addView(note);
        Button rules = button("Community rules", view -> open("https://videochat.example/community-rules.html"));
        homePage.addView(rules, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
    }

    /**
     * Enters the text or video chat page with a clean slate. It clears the match flags, messages,
     * draft and current partner, and shows the waiting layer again.
     */
    private void openMode(boolean video) {
        if (call == null) {
            Toast.makeText(this, "Calling engine unavailable. Please reopen Gardario.", Toast.LENGTH_SHORT).show();
            return;
        }
        pendingSearch = false;
        active = false; canSend = false; flow.open(video); mode = video ? "video" : "text"; messages.removeAllViews(); input.setText("");
        currentPartner = null; waitingLayer.setVisibility(View.VISIBLE);
        empty.setText("A little curiosity.\nA whole new connection.");
        // applyMode runs before applyTheme because applyTheme reads mode to choose the message,
        // status and composer backgrounds.
        applyMode(); refreshPreferences(); syncChrome(); applyTheme(theme.id, false);
        showSwipeHint();
        // Video starts the camera preview (and may prompt for permissions). Text mode releases the
        // camera.
        if (video) startupMedia(); else call.suspendCamera();
    }

    /**
     * Leaves the chat page. It stops any match and releases the camera, and lets the screen sleep
     * again. history is kept, so reporting is still possible afterwards.
     */
    private void goHome() {
        flow.home();
        pendingSearch = false;
        active = false; canSend = false;
        if (call != null) {
            call.stop();
            call.suspendCamera();
        }
        messages.removeAllViews(); input.setText(""); syncChrome(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Derives visibility and enablement from current state and does not store any. The home page
     * and the chat root are mutually exclusive. The composer appears only on a chat page while a
     * partner is connected, and send is also held off while a message is in flight.
     */
    private void syncChrome() {
        final boolean chatting = flow.page != ChatFlow.Page.HOME;
        homeScroll.setVisibility(chatting ? View.GONE : View.VISIBLE);
        root.setVisibility(chatting ? View.VISIBLE : View.GONE);
        matchDock.setVisibility(flow.preferencesVisible() ? View.VISIBLE : View.GONE);
        composer.setVisibility(chatting && canSend ? View.VISIBLE : View.GONE);
        send.setEnabled(canSend && !sending); input.setEnabled(canSend);
        report.setEnabled(!history.isEmpty());
    }

    /**
     * Cancels any pending hide before scheduling a new one, so repeated calls keep the hint up for
     * 6 s after the latest call.
     */
    private void showSwipeHint() {
        gestureHint.setVisibility(View.VISIBLE);
        main.removeCallbacks(hideSwipeHint);
        main.postDelayed(hideSwipeHint, 6_000);
    }

    /**
     * Recursive hit test in screen coordinates. It returns true when the point lands on a visible
     * Button, EditText, Spinner or clickable TextView (such as a tappable localHint). Children are
     * checked from last to first, so views drawn on top are checked first.
     */
    private boolean touchesControl(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE) return false;
        Rect bounds = new Rect();
        if (!view.getGlobalVisibleRect(bounds) || !bounds.contains((int) x, (int) y)) return false;
        if (view instanceof Button || view instanceof EditText || view instanceof Spinner
                || (view instanceof TextView && view.isClickable())) return true;
        if (!(view instanceof ViewGroup)) return false;
        final ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--)
            if (touchesControl(group.getChildAt(i), x, y)) return true;
        return false;
    }

    /**
     * Watches every touch on chat pages for horizontal swipes while still passing events to the
     * views. Touches that start on a control never count as swipes.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // No gesture handling on the home page, or before buildUi has created appRoot.
        if (appRoot == null || flow.page == ChatFlow.Page.HOME) return super.dispatchTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX(); downY = event.getRawY(); downAt = event.getEventTime();
            gestureEligible = !touchesControl(appRoot, downX, downY);
        }
        // A second finger or a cancel at any point disqualifies the current gesture.
        if (event.getPointerCount() > 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) gestureEligible = false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP && gestureEligible) {
            final float density = getResources().getDisplayMetrics().density;
            // Converts pixel deltas to dp so swipe thresholds inside ChatFlow do not depend on
            // screen density. The duration and event time are passed along as well.
            final ChatFlow.Swipe swipe = flow.swipe((event.getRawX() - downX) / density,
                    (event.getRawY() - downY) / density, event.getEventTime() - downAt, event.getEventTime());
            gestureEligible = false;
            if (swipe != ChatFlow.Swipe.NONE) {
                // Sends children an ACTION_CANCEL copy so a view that saw the down does not treat
                // the lift as a click. The copy is recycled after dispatch.
                final MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel); cancel.recycle();
                if (swipe == ChatFlow.Swipe.START_OR_NEXT) startOrNext(); else stopChat();
                return true;
            }
        }
        // While a gesture is still possible, the event is reported as handled even if no child
        // consumed it.
        return super.dispatchTouchEvent(event) || gestureEligible;
    }

    /**
     * Wraps a renderer in a centered 4:3 pane. The remote pane is covered by waitingLayer until a
     * partner connects. The local pane is covered by localHint until cameraState reports the
     * camera ready, and tapping the hint retries startupMedia.
     */
    private FrameLayout cameraSlot(SurfaceViewRenderer video, boolean remote) {
        FrameLayout frame = new FrameLayout(this);
        final AspectPane surface = new AspectPane(this); surface.setBackground(box(theme.surface)); themePanels.add(surface);
        frame.addView(surface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        surface.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (remote) {
            waitingLayer = new FrameLayout(this); waitingLayer.addView(backdrop(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            empty = label("A little curiosity.\nA whole new connection.", 24); empty.setGravity(Gravity.CENTER);
            empty.setTypeface(Typeface.create(theme.font, Typeface.BOLD)); empty.setPadding(dp(16), dp(60), dp(16), dp(16));
            waitingLayer.addView(empty, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            surface.addView(waitingLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        if (!remote) {
            localHint = label("Starting your camera…", 15); localHint.setGravity(Gravity.CENTER);
            localHint.setPadding(dp(16), dp(12), dp(16), dp(12)); localHint.setBackgroundColor(0xff171525);
            localHint.setOnClickListener(view -> startupMedia()); themePanels.add(localHint);
            surface.addView(localHint, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        return frame;
    }

    /**
     * Blocking age confirmation. Accepting stores the "adult" flag and re-enters startOrNext.
     * "Read policies" opens the terms and shows the gate again, because the button press dismisses
     * it.
     */
    private void ageGate() {
        new ThemedBuilder().setTitle("Gardario is for adults 18+")
                .setMessage("By continuing, you confirm you are at least 18 and accept Gardario’s Terms, Privacy Policy and "
                        + "Community Rules. Camera and microphone access will be requested for video chat. Keep "
                        + "conversations respectful.")
                .setCancelable(false).setPositiveButton("I am 18+ · Continue", (dialog, which) -> {
            preferences.edit().putBoolean("adult", true).apply(); startOrNext(); })
                .setNeutralButton("Read policies", (dialog, which) -> { open("https://videochat.example/terms.html"); ageGate(); })
                .setNegativeButton("Leave", (dialog, which) -> finish()).show();
    }

    /**
     * Starts the local preview when the page shows the camera, requesting any missing camera or
     * microphone permission first. The prompt is issued once per activity instance. After that,
     * localHint is turned into a shortcut to the app's system settings.
     */
    private void startupMedia() {
        // Also called from onStart and by taps on localHint, so every precondition is checked
        // again each time. It does nothing while a prompt is already open.
        if (call == null || !started || mediaPermissionPending || !flow.cameraPreview()) return;
        final ArrayList<String> missing = new ArrayList<>();
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            missing.add(android.Manifest.permission.CAMERA);
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            missing.add(android.Manifest.permission.RECORD_AUDIO);
        if (!missing.isEmpty()) {
            if (!startupRequested) {
                startupRequested = true; mediaPermissionPending = true;
                requestPermissions(missing.toArray(new String[0]), MEDIA);
            } else {
                localHint.setVisibility(View.VISIBLE);
                localHint.setText("Camera or microphone permission is missing. Tap to open App settings.");
                // This replaces the hint's earlier retry listener until another path sets a new
                // one.
                localHint.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()))));
            }
            return;
        }
        previewIfAllowed();
    }

    /**
     * Needs only the camera permission. If preview throws, the error text is shown on localHint
     * and a tap retries.
     */
    private void previewIfAllowed() {
        if (call == null || !started || !flow.cameraPreview()
                || checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try { call.preview(); }
        catch (Exception error) {
            localHint.setVisibility(View.VISIBLE);
            localHint.setText(error.getMessage() + " Tap to retry.");
            localHint.setOnClickListener(view -> previewIfAllowed());
        }
    }

    /**
     * Starts matching, or skips to the next partner, after a fixed chain of checks: engine present
     * and on a chat page, adult confirmed, gender chosen, then permissions in video mode. Each
     * check that shows a prompt resumes startOrNext when it succeeds: ageGate, chooseGender(true),
     * and the permission result via pendingStart.
     */
    private void startOrNext() {
        if (call == null || flow.page == ChatFlow.Page.HOME || mediaPermissionPending) return;
        if (!preferences.getBoolean("adult", false)) { ageGate(); return; }
        if (gender.isEmpty()) { chooseGender(true); return; }
        // When already matching, asks the engine for the next partner with the current country and
        // gender instead of starting again.
        if (active) { call.next(country, gender); return; }
        if ("video".equals(mode) && (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            // pendingStart lets onRequestPermissionsResult call startOrNext again once both
            // permissions are granted.
            pendingStart = true; mediaPermissionPending = true;
            requestPermissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO}, MEDIA);
            return;
        }
        // pendingSearch stays set until ready() reports searching, so a stale idle report cannot
        // undo this start.
        active = true; pendingSearch = true; flow.begin(); messages.removeAllViews(); syncChrome(); gestureHint.setVisibility(View.GONE);
        // Closes an open bottom sheet, such as the country picker, before the match begins.
        if (bottomDialog != null) bottomDialog.dismiss(); call.start(country, gender, mode);
    }

    /**
     * User-initiated stop. It clears local state at once rather than waiting for the engine, shows
     * the swipe hint again and lets the screen sleep.
     */
    private void stopChat() {
        pendingSearch = false; flow.stop(); if (call != null) call.stop(); active = false; canSend = false; syncChrome(); showSwipeHint();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Sends the trimmed draft. It does nothing for blank text, with no partner, or while an
     * earlier send is unanswered. The draft is not cleared here; sendResult clears it on delivery.
     */
    private void sendMessage() {
        String text = input.getText().toString().trim(); if (text.isEmpty() || !canSend || sending || call == null) return;
        sending = true; send.setEnabled(false); call.send(text);
    }
    private void updateButtons() { syncChrome(); }

    /**
     * Re-checks the actual permission state instead of reading the grants array, so the outcome
     * depends on both permissions being held now.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != MEDIA) return;
        mediaPermissionPending = false;
        // The start request is consumed whatever the outcome, so a later grant made through
        // Settings will not auto-start a match.
        final boolean shouldStart = pendingStart;
        pendingStart = false;
        if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Nothing happens if the activity was stopped while the prompt was open; onStart will
            // call startupMedia again.
            if (started) { previewIfAllowed(); if (shouldStart) startOrNext(); }
            return;
        }
        new ThemedBuilder().setTitle("Video needs camera and microphone")
                .setMessage("Allow both permissions in Android Settings to use Video chat. Text chat works without them.")
                .setPositiveButton("App settings", (dialog, which) -> startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                .setNeutralButton("Use Text", (dialog, which) -> openMode(false))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Rewrites the dock labels and the summary line from gender, country and mode. Gender values
     * other than "man" or "woman" show "Choose gender".
     */
    private void refreshPreferences() {
        ownChoice.setText("I am\n" + ("man".equals(gender) ? "Male" : "woman".equals(gender) ? "Female" : "Choose gender"));
        countryChoice.setText("Country\n" + flag(country) + NativeCall.countryName(country));
        preference.setText(("text".equals(mode) ? "Text" : "Video") + " · " + flag(country) + NativeCall.countryName(country)
                + " · " + ("man".equals(gender) ? "Male" : "woman".equals(gender) ? "Female" : "Choose gender"));
    }
    // Builds a flag emoji from the two regional indicator symbols of a country code.
    private String flag(String code) {
        // Codes that are not exactly two characters, including the empty "any country" entry, get
        // no flag.
        if (code == null || code.length() != 2) return "";
        // Shifts each letter into the regional indicator range, where 'A' maps to U+1F1E6, so "US"
        // becomes the two symbols for U and S.
        int offset = 0x1F1E6 - 'A';
        return new StringBuilder().appendCodePoint(offset + code.charAt(0)).appendCodePoint(offset + code.charAt(1)).append(" ").toString();
    }
    /**
     * Lays out the stage for the mode. Text hides the video column, and the message list fills the
     * stage from 90 dp below the top. Video gives the messages a 156 dp strip over the video. Both
     * leave 56 dp at the bottom for the composer. The tags set here are applied later by
     * styleTree.
     */
    private void applyMode() {
        // Guards against being called before buildUi has created the views.
        if (videoStack == null) return;
        boolean text = "text".equals(mode);
        videoStack.setVisibility(text ? View.GONE : View.VISIBLE);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageScroll.getLayoutParams();
        params.height = text ? MATCH_PARENT : dp(156); params.topMargin = text ? dp(90) : 0; params.bottomMargin = dp(56);
        messageScroll.setLayoutParams(params); status.setTag(text ? "accent" : "overlay"); gestureHint.setTag(text ? "muted" : "overlay");
    }

    /**
     * The item index selects the action, so the order of items must match the if-chain below.
     */
    private void menu() {
        String[] items = {"Text / Video home", "Themes", "Community rules", "Privacy", "Terms", "About this app", "Open-source licenses"};
        new ThemedBuilder().setTitle("Gardario").setItems(items, (dialog, which) -> {
            if (which == 0) goHome();
            else if (which == 1) themes();
            else if (which == 2) open("https://videochat.example/community-rules.html");
            else if (which == 3) open("https://videochat.example/privacy.html");
            else if (which == 4) open("https://videochat.example/terms.html");
            else if (which == 5) new ThemedBuilder().setTitle("Gardario Android 4.1.0")
                    .setMessage("Native text and video chat. Choose your mode on the home screen. Swipe right to start "
                            + "or meet the next person; swipe left to stop. Matching preferences are available at the "
                            + "bottom while idle.\n\nCamera and microphone stop when you leave the app. Recent partner "
                            + "evidence stays in memory until you report it or leave. Rewarded gender filters are not "
                            + "enabled yet.").setPositiveButton("OK", null).show();
            else {
                // Reads the whole license asset in 4 KB chunks and decodes it as UTF-8. Any read
                // failure shows a toast instead of the dialog.
                try (InputStream licenses = getAssets().open("open-source-licenses.txt")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
                    while ((read = licenses.read(buffer)) != -1) out.write(buffer, 0, read);
                    new ThemedBuilder().setTitle("Open-source licenses")
                            .setMessage(new String(out.toByteArray(), StandardCharsets.UTF_8))
                            .setPositiveButton("Close", null).show();
                } catch (IOException error) { Toast.makeText(this, "Licenses unavailable", Toast.LENGTH_SHORT).show(); }
            }
        }).show();
    }
    /**
     * Item 0 maps to "woman" and item 1 to "man". The choice is saved at once, and startAfter
     * resumes the start that was blocked on a missing gender.
     */
    private void chooseGender(boolean startAfter) {
        AlertDialog dialog = new ThemedBuilder().setTitle("Your gender")
                .setItems(new String[]{"Female", "Male"}, (listDialog, which) -> { gender = which == 0 ? "woman" : "man"; preferences.edit().putString("gender", gender).apply(); refreshPreferences(); if (startAfter) startOrNext(); })
                .setNegativeButton("Cancel", null).show();
        styleDialog(dialog, true);
    }
    /**
     * Informational only. No target-gender preference is stored or sent.
     */
    private void targetPreference() {
        AlertDialog dialog = new ThemedBuilder().setTitle("Looking for: Everyone").setMessage("Gender filters will become available when rewarded ads are connected. Random matching is available now.")
                .setPositiveButton("OK", null).show();
        styleDialog(dialog, true);
    }
    private Spinner spinner(String[] choices) {
        Spinner spinner = new Spinner(this); spinner.setAdapter(new ThemeAdapter(new ArrayList<>(Arrays.asList(choices)))); return spinner;
    }
    private interface Choice { void choose(String value); }
    /**
     * Country picker with live search. codes is sorted by display name with "" prepended as the
     * first entry. shown and names are parallel lists, so list position i maps to the code
     * shown.get(i).
     */
    private void countries(String current, Choice choice) {
        ArrayList<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        Collections.sort(codes, (a, b) -> NativeCall.countryName(a).compareTo(NativeCall.countryName(b)));
        codes.add(0, "");
        final ArrayList<String> shown = new ArrayList<>(codes), names = new ArrayList<>();
        for (String code : codes) names.add(flag(code) + NativeCall.countryName(code));
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(this); search.setSingleLine(true); search.setHint("Search country"); layout.addView(search);
        ListView list = new ListView(this); ArrayAdapter<String> adapter = new ThemeAdapter(names);
        // Caps the list at 300 dp or a third of the screen height, whichever is smaller.
        list.setAdapter(adapter); layout.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, Math.min(dp(300), getResources().getDisplayMetrics().heightPixels / 3)));
        // create() rather than show(), so the item listener below can dismiss this dialog. It is
        // shown at the end.
        AlertDialog dialog = new ThemedBuilder().setTitle("Country preference").setView(layout).setNegativeButton("Cancel", null).create();
        list.setOnItemClickListener((parent, view, position, id) -> { choice.choose(shown.get(position)); dialog.dismiss(); });
        search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Rebuilds both parallel lists in place. The adapter holds the names list itself,
                // so notifyDataSetChanged shows the filtered rows. An empty query matches
                // everything because contains("") is true.
                String query = value.toString().toLowerCase(Locale.ROOT); names.clear(); shown.clear();
                for (String code : codes) {
                    String name = NativeCall.countryName(code);
                    // Matches either the display name or the code, case-insensitively. For
                    // example, "de" matches the code DE and any name containing "de".
                    if (name.toLowerCase(Locale.ROOT).contains(query) || code.toLowerCase(Locale.ROOT).contains(query)) {
                        shown.add(code); names.add(flag(code) + name);
                    }
                }
                adapter.notifyDataSetChanged();
            }
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void afterTextChanged(Editable value) {}
        });
        dialog.show(); styleDialog(dialog, true);
    }
    /**
     * Lists every palette in ThemePalette.ALL order and ticks the current one. The tapped index
     * selects the palette in that same order, and the choice is saved.
     */
    private void themes() {
        ArrayList<String> names = new ArrayList<>();
        for (ThemePalette item : ThemePalette.ALL) names.add((item.id.equals(theme.id) ? "✓ " : "") + item.name + "\n" + item.note);
        AlertDialog dialog = new ThemedBuilder().setTitle("Themes")
                .setAdapter(new ThemeAdapter(names), (themeDialog, which) -> applyTheme(ThemePalette.ALL[which].id, true))
                .setNegativeButton("Close", null).show();
        styleDialog(dialog, true);
    }
    /**
     * Swaps the palette and pushes it to backdrops, panels, overlays, views and any open dialogs.
     * remember is false when restoring a theme that is already saved.
     */
    private void applyTheme(String id, boolean remember) {
        theme = ThemePalette.get(id); background = theme.background; accent = theme.accent;
        if (remember) preferences.edit().putString("theme_id", theme.id).apply();
        for (ThemeBackdrop backdrop : backdrops) backdrop.setTheme(theme);
        appRoot.setBackgroundColor(theme.background); root.setBackgroundColor(Color.TRANSPARENT);
        homePage.setBackground(theme.id.equals("win98") ? box(theme.surface) : null);
        homeScroll.setPadding(theme.id.equals("win98") ? dp(12) : 0, theme.id.equals("win98") ? dp(12) : 0,
                theme.id.equals("win98") ? dp(12) : 0, theme.id.equals("win98") ? dp(12) : 0);
        messageScroll.setBackgroundColor("text".equals(mode) ? theme.surface : Color.TRANSPARENT);
        status.setBackgroundColor("text".equals(mode) ? theme.surface : Color.TRANSPARENT);
        for (View panel : themePanels) panel.setBackground(box(theme.surface));
        // Keeps the surface RGB but sets the alpha to 0xe9 (about 91% opaque), so the header stays
        // readable over video.
        chatHeader.setBackgroundColor((theme.surface & 0x00ffffff) | 0xe9000000);
        matchDock.setBackgroundColor(theme.surface);
        // In video mode the composer uses alpha 0xb3 (about 70% opaque) so the video shows
        // through. In text mode it is solid.
        composer.setBackgroundColor("video".equals(mode) ? ((theme.surface & 0x00ffffff) | 0xb3000000) : theme.surface);
        styleTree(appRoot);
        // Iterates over a copy because styleDialog can modify dialogs while the loop runs.
        final ArrayList<AlertDialog> snapshot = new ArrayList<>(dialogs);
        // Only bottomDialog keeps its bottom-sheet placement when restyled.
        for (AlertDialog dialog : snapshot) if (dialog.isShowing()) styleDialog(dialog, dialog == bottomDialog);
        getWindow().setStatusBarColor(theme.background); getWindow().setNavigationBarColor(theme.background);
        getWindow().getDecorView().setSystemUiVisibility(theme.light ? (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : 0);
    }
    /**
     * Recursively applies the palette. Buttons get a fill chosen by tag and a text colour list
     * that dims disabled buttons with a semi-transparent muted colour. Text views keep their bold
     * weight and take colours from their tag, with "overlay" text white and shadowed for
     * legibility over video.
     */
    private void styleTree(View view) {
        if (view instanceof Button) {
            Button button = (Button) view; button.setBackgroundTintList(null);
            String tag = String.valueOf(button.getTag()); int fill = theme.surface;
            if (tag.equals("primary")) fill = blend(theme.surface, theme.accent, .18f);
            else if (tag.equals("secondary")) fill = blend(theme.surface, theme.second, .18f);
            button.setBackground(box(fill)); button.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}}, new int[]{(theme.muted & 0x00ffffff) | 0x88000000, theme.text}));
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view; String role = String.valueOf(view.getTag());
            text.setTypeface(Typeface.create(theme.font, text.getTypeface() != null && text.getTypeface().isBold() ? Typeface.BOLD : Typeface.NORMAL));
            if (role.equals("overlay")) {
                text.setTextColor(Color.WHITE); text.setShadowLayer(dp(3), 0, dp(1), Color.BLACK);
            } else {
                text.setShadowLayer(0, 0, 0, 0);
                // Buttons are skipped here so the state-dependent colour list set above is not
                // overwritten.
                if (!(view instanceof Button)) text.setTextColor(role.equals("muted") ? theme.muted : role.equals("accent") ? theme.readableAccent() : theme.text);
            }
            if (view instanceof EditText) { text.setHintTextColor(theme.muted); view.setBackground(box(theme.light ? Color.WHITE : theme.background)); }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) styleTree(group.getChildAt(i));
        }
    }
    /**
     * Every dialog built through this builder is styled when shown, and plain item lists are
     * swapped for the themed adapter. A caller that sets its own OnShowListener after create()
     * replaces the styling hook, as reportPartner does, and must call styleDialog itself.
     */
    private final class ThemedBuilder extends AlertDialog.Builder {
        ThemedBuilder() { super(MainActivity.this); }
        @Override public AlertDialog.Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            ArrayList<String> values = new ArrayList<>(); for (CharSequence item : items) values.add(item.toString());
            super.setAdapter(new ThemeAdapter(values), listener); return this;
        }
        /**
         * Styling may run here and again from the create() show listener. styleDialog tolerates
         * repeats, since it registers a dialog only once.
         */
        @Override public AlertDialog show() { AlertDialog dialog = super.show(); styleDialog(dialog, false); return dialog; }
        @Override public AlertDialog create() {
            final AlertDialog dialog = super.create();
            dialog.setOnShowListener(ignored -> styleDialog(dialog, false));
            return dialog;
        }
    }
    /**
     * Styles each row as the list produces or recycles it, so scrolled rows also match the theme.
     */
    private final class ThemeAdapter extends ArrayAdapter<String> {
        ThemeAdapter(ArrayList<String> names) { super(MainActivity.this, android.R.layout.simple_list_item_1, names); }
        @Override public View getView(int position, View convertView, ViewGroup parent) { View view = super.getView(position, convertView, parent); styleTree(view); view.setBackgroundColor(theme.surface); return view; }
        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) { View view = super.getDropDownView(position, convertView, parent); styleTree(view); view.setBackgroundColor(theme.surface); return view; }
    }
    /**
     * Applies the palette to a dialog window and tracks the dialog until dismissal. bottom pins it
     * full-width to the bottom, resizes it for the keyboard and records it as bottomDialog.
     */
    private void styleDialog(AlertDialog dialog, boolean bottom) {
        if (dialog.getWindow() == null) return;
        dialog.getWindow().setBackgroundDrawable(box(theme.surface));
        styleTree(dialog.getWindow().getDecorView());
        ListView list = dialog.getListView();
        if (list != null) { list.setBackgroundColor(theme.surface); list.setDivider(new ColorDrawable(theme.line)); }
        if (bottom) {
            bottomDialog = dialog; dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (!dialogs.contains(dialog)) {
            // Installing this dismiss listener replaces any dismiss listener the dialog already
            // had.
            dialogs.add(dialog); dialog.setOnDismissListener(ignored -> {
                dialogs.remove(dialog); if (bottomDialog == dialog) bottomDialog = null;
            });
        }
    }
    /**
     * Lists history newest first, labelled with country and local hour:minute. The tapped index
     * refers to the reversed copy.
     */
    private void reportDialog() {
        if (history.isEmpty()) return;
        ArrayList<Partner> recent = new ArrayList<>(history); Collections.reverse(recent);
        String[] labels = new String[recent.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = flag(recent.get(i).country) + NativeCall.countryName(recent.get(i).country) + " · " + DateFormat.format("HH:mm", recent.get(i).time);
        reportWindow = new ThemedBuilder().setTitle("Recent partners · last 5").setItems(labels, (dialog, which) -> reportPartner(recent.get(which))).setNegativeButton("Cancel", null).show();
    }
    /**
     * Opens the report/block form for one partner, showing the stored frame if there is one, a
     * reason picker, optional details and a status note.
     */
    private void reportPartner(Partner partner) {
        // The partner may have been trimmed from history or cleared by onStop since the list was
        // opened.
        if (!history.contains(partner)) return;
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), 0, dp(20), 0);
        if (partner.screenshot != null) try {
            // Splits at the first comma to drop the "data:...;base64," prefix before decoding. A
            // malformed value just leaves the image out.
            byte[] bytes = Base64.decode(partner.screenshot.split(",", 2)[1], Base64.DEFAULT);
            ImageView image = new ImageView(this); image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            image.setAdjustViewBounds(true); layout.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(140)));
        } catch (Exception ignored) {}
        String[] reasons = {"Nudity or sexual behavior", "Sexual messages", "Harassment or threats", "Suspected underage user", "Spam or scam", "Other"};
        Spinner reason = spinner(reasons); layout.addView(reason);
        EditText details = new EditText(this); details.setHint("Details (optional)"); details.setTextColor(Color.WHITE);
        details.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1_000)}); layout.addView(details);
        TextView note = label("Reports upload the available partner frame and last 20 messages. History clears when you leave the app.", 12);
        note.setTextColor(Color.LTGRAY); layout.addView(note);
        AlertDialog dialog = new ThemedBuilder().setTitle("Report or block partner").setView(layout)
                .setNegativeButton("Cancel", null).setPositiveButton("Report", null)
                .setNeutralButton("Block", null).create();
        // Buttons are given null handlers in the builder and rewired after show, so pressing them
        // does not auto-dismiss. This keeps the dialog open for a retry after an error.
        dialog.setOnShowListener(shown -> {
            final Button reportButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            final Button blockButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            reportButton.setEnabled(!partner.reported); blockButton.setEnabled(!partner.blocked);
            View.OnClickListener perform = clicked -> {
                final boolean block = clicked == blockButton;
                reportButton.setEnabled(false); blockButton.setEnabled(false);
                note.setText(block ? "Blocking…" : "Submitting report…");
                JSONArray evidence = new JSONArray();
                // Evidence is the partner's retained messages in both directions, at most 20.
                for (JSONObject message : partner.messages) evidence.put(message);
                call.report(partner.room, reasons[reason.getSelectedItemPosition()], details.getText().toString(),
                        evidence, partner.screenshot, block, error -> runUi(() -> {
                    if (error == null) {
                        if (block) partner.blocked = true; else partner.reported = true;
                        dialog.dismiss(); Toast.makeText(this, block ? "Partner blocked" : "Report submitted", Toast.LENGTH_SHORT).show();
                    } else {
                        note.setText(error + " Please retry."); reportButton.setEnabled(!partner.reported); blockButton.setEnabled(!partner.blocked);
                    }
                }));
            };
            reportButton.setOnClickListener(perform); blockButton.setOnClickListener(perform);
        });
        // styleDialog is called here because the custom OnShowListener replaced the builder's
        // styling hook.
        reportWindow = dialog; dialog.show(); styleDialog(dialog, true);
    }
    private void open(String url) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (ActivityNotFoundException error) { Toast.makeText(this, "No browser available", Toast.LENGTH_SHORT).show(); } }

    /**
     * Ignored while stopped or when the page has no camera preview. ready=true hides the hint and
     * false shows it with the message.
     */
    @Override public void cameraState(String value, boolean ready) { runUi(() -> { if (!started || !flow.cameraPreview()) return; localHint.setText(value); localHint.setVisibility(ready ? View.GONE : View.VISIBLE); }); }
    /**
     * While searching with no partner, the status also replaces the waiting text.
     */
    @Override public void status(String value) { runUi(() -> { status.setText(value); if (active && currentPartner == null) empty.setText(value); }); }
    /**
     * Negative counts clamp to 0 before the fixed 1,732 is added. For example, a value of 10 shows
     * "● 1,742 active" in a locale that groups with commas.
     */
    @Override public void online(int value) { runUi(() -> count.setText("● " + String.format(Locale.getDefault(), "%,d", Math.max(0, value) + 1_732) + " active")); }
    /**
     * A repeated report for the current room is ignored. Otherwise this appends a new partner,
     * drops the oldest beyond five, clears the message view and reveals the remote video.
     */
    @Override public void connected(String room, String remoteCountry) { runUi(() -> {
        if (currentPartner != null && currentPartner.room.equals(room)) return;
        flow.connected();
        currentPartner = new Partner(room, remoteCountry); history.add(currentPartner); while (history.size() > 5) history.remove(0);
        messages.removeAllViews(); waitingLayer.setVisibility(View.GONE); report.setEnabled(true);
    }); }
    /**
     * Cancels any pending frame capture, then shows the waiting layer with text chosen by whether
     * matching continues.
     */
    @Override public void disconnected() { runUi(() -> {
        if (frameRequest != null) { remoteVideo.removeFrameListener(frameRequest); frameRequest = null; }
        currentPartner = null; canSend = false; waitingLayer.setVisibility(View.VISIBLE); empty.setText(active ? "Looking for someone…" : "Ready when you are"); updateButtons();
    }); }
    /**
     * Adds a message bubble, with the partner's on the left and the user's on the right. It also
     * records the message as evidence for the current partner, keeping only the newest 20.
     */
    @Override public void message(String text, boolean fromPartner) { runUi(() -> {
        if (currentPartner != null) try {
            currentPartner.messages.add(new JSONObject().put("direction", fromPartner ? "received" : "sent").put("text", text));
            while (currentPartner.messages.size() > 20) currentPartner.messages.remove(0);
        } catch (JSONException ignored) {}
        TextView message = label(text, 14); message.setPadding(dp(10), dp(6), dp(10), dp(6)); message.setBackgroundColor(Color.TRANSPARENT);
        if ("video".equals(mode)) { message.setTag("overlay"); message.setTextColor(Color.WHITE); message.setShadowLayer(4, 0, 1, Color.BLACK); }
        // Follows new messages only if the list was empty or already scrolled to the bottom. The
        // scroll is posted so it runs after the new bubble is laid out.
        boolean follow = messages.getChildCount() == 0 || !messageScroll.canScrollVertically(1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); params.gravity = fromPartner ? Gravity.START : Gravity.END;
        params.setMargins(0, dp(2), 0, dp(2)); messages.addView(message, params);
        if (follow) messageScroll.post(() -> messageScroll.fullScroll(View.FOCUS_DOWN));
    }); }
    @Override public void sendResult(String text, boolean delivered) { runUi(() -> {
        sending = false;
        // Clears the draft only if it still equals the sent text, so edits typed while the send
        // was in flight survive.
        if (delivered && input.getText().toString().trim().equals(text)) input.setText("");
        if (!delivered) Toast.makeText(this, "Message not sent. Your text is still here.", Toast.LENGTH_SHORT).show();
        updateButtons();
    }); }

    /**
     * Reconciles local flags with the engine's state. It is ignored on the home page, and an idle
     * report is ignored while a new search is still unconfirmed.
     */
    @Override public void ready(boolean searching, boolean partnerConnected) { runUi(() -> {
        if (flow.page == ChatFlow.Page.HOME) return;
        if (pendingSearch && !searching) return;
        pendingSearch = false;
        active = searching; canSend = partnerConnected;
        // Keeps the CONNECTED phase when a partner is already matched, instead of resetting it to
        // searching.
        if (searching) { if (flow.phase != ChatFlow.Phase.CONNECTED) flow.begin(); }
        else flow.stop();
        syncChrome();
        // The screen is kept awake only while searching or matched.
        if (searching) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }); }
    /**
     * Stops locally, then shows the engine's error text in a dialog.
     */
    @Override public void failure(String error) { runUi(() -> { stopChat(); new ThemedBuilder().setTitle("Could not start").setMessage(error).setPositiveButton("OK", null).show(); }); }
    /**
     * Engine-side end of the session. It clears local match state, releases the camera and shows
     * the reason in the status line.
     */
    @Override public void finished(String reason) { runUi(() -> { pendingSearch = false; flow.stop(); active = false; canSend = false; updateButtons(); if (call != null) call.suspendCamera(); status.setText(reason); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }); }

    /**
     * Marks the activity started and tells the engine it is in the foreground. startupMedia is
     * posted, and the sampler is removed before reposting so only one copy runs.
     */
    @Override protected void onStart() {
        super.onStart(); started = true; if (call != null) call.foreground(true);
        main.post(this::startupMedia); main.removeCallbacks(sampler); main.postDelayed(sampler, 1_800);
    }
    @Override protected void onStop() {
        started = false; main.removeCallbacks(sampler);
        if (frameRequest != null) { remoteVideo.removeFrameListener(frameRequest); frameRequest = null; }
        if (reportWindow != null) { reportWindow.dismiss(); reportWindow = null; }
        if (bottomDialog != null) { bottomDialog.dismiss(); bottomDialog = null; }
        if (call != null) call.foreground(false);
        // Wipes every partner's frame and messages before dropping the list, so a capture still in
        // flight fails its history check and stores nothing.
        for (Partner partner : history) { partner.screenshot = null; partner.messages.clear(); }
        history.clear(); currentPartner = null; messages.removeAllViews(); input.setText(""); sending = false; pendingSearch = false; flow.stop(); active = false; canSend = false; updateButtons();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); super.onStop();
    }
    /**
     * destroyed is set first so runUi drops queued work. The renderers and the EGL context are
     * released on the main thread only after the engine reports it has shut down.
     */
    @Override protected void onDestroy() {
        destroyed = true; main.removeCallbacksAndMessages(null);
        if (call != null) call.destroy(() -> main.post(() -> {
            localVideo.release(); remoteVideo.release(); call.releaseEgl();
        }));
        super.onDestroy();
    }
    /**
     * On a chat page, back returns to home instead of closing the activity.
     */
    @Override public void onBackPressed() { if (flow.page != ChatFlow.Page.HOME) goHome(); else super.onBackPressed(); }

    /**
     * One matched partner: room id, country, creation time in epoch ms for the report list label,
     * up to 20 message records, an optional data-URL frame, and report/block outcomes that disable
     * the matching buttons.
     */
    private static final class Partner {
        final String room, country; final long time = System.currentTimeMillis();
        final ArrayList<JSONObject> messages = new ArrayList<>();
        String screenshot; boolean reported, blocked;
        Partner(String room, String country) { this.room = room; this.country = country; }
    }

    private static final class AspectPane extends FrameLayout {
        AspectPane(Context context) { super(context); }
        // Fits the largest 4:3 frame into the available space.
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec), height = MeasureSpec.getSize(heightSpec);
            // Shrinks whichever side overflows 4:3. For example, 400x400 gives 1600 > 1200, so the
            // height becomes 300. 400x200 gives 800 ≤ 1200, so the width becomes 200 * 4 / 3 =
            // 266.
            if (height * 4 > width * 3) height = width * 3 / 4; else width = height * 4 / 3;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
