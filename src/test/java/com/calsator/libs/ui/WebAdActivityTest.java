/*
 * Robolectric tests for the landing-page web activity. Each test builds the activity from an
 * intent that points at a page on the local test server. It then drives the WebView's download
 * listener, its WebViewClient or the close button, and checks the intents started, whether the
 * activity is finishing, the paths the server received and the events posted on the default
 * EventBus. The test instance is registered on the bus for one test only, so its two subscriber
 * methods fill the shared event list. open must run before tapApk, because tapApk uses the WebView
 * that open stores.
 */
package com.calsator.libs.ui;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calsator.libs.R;
import com.calsator.libs.TestServer;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.dialog.DialogActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Subscribers use EventBus's default posting mode, so they run on whichever thread posts the
     * event, while the test thread reads the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private TestServer server;
    private WebAdActivity activity;
    private WebView web;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // The default bus is a process-wide singleton, so tearDown must unregister this instance;
        // otherwise a finished test would keep collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
    }

    @Subscribe
    public void onAdvert(AdvertEvent event) {
        // Joins type and payload with a space: an AdvertEvent of type 6 with payload app_open
        // becomes "6 app_open", as installedAppIsOpened expects.
        events.add(event.getType() + " " + event.getPayload());
    }

    @Subscribe
    public void onLanding(HtmlEvent event) {
        events.add("close " + event.isClose());
    }

    /**
     * Builds the model with a null url, the given package and advert type 6, and passes status 2,
     * which loadsUrlAndCloseReturnsStatus expects back in the result intent; setup() carries the
     * activity through create, start and resume.
     */
    private void open(String packageName) {
        Intent intent = new Intent(app, WebAdActivity.class)
                .putExtra(WebAdActivity.WEB_URL, server.url("/media/landing.html"))
                .putExtra(WebAdActivity.WEB_BEAN, new AdvertModel(null, packageName, 6))
                .putExtra(WebAdActivity.EXTRA_STATUS, 2);
        activity = Robolectric.buildActivity(WebAdActivity.class, intent).setup().get();
        web = activity.findViewById(R.id.web_view);
    }

    private void tapApk() {
        // Calls the WebView's registered DownloadListener directly, as if the page's link had
        // started a download, with user agent "ua", empty content disposition and MIME type, and
        // length 0.
        shadowOf(web).getDownloadListener().onDownloadStart(server.url("/media/app.apk"), "ua", "", "", 0);
    }

    private void installed() throws Exception {
        // The download finishes off the test thread, so this waits with a peek that leaves the
        // intent in place; the next line then takes it and checks that it carries the APK MIME
        // type.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
    }

    /** On Wi-Fi a landing page's APK link downloads and installs the app, and the page closes. */
    @Test
    public void apkLinkOnWifiDownloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as the connected active network, which lets the activity download without
        // asking first.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(null);
        tapApk();
        // Checked straight after the tap: the page closes before the download has finished.
        assertTrue(activity.isFinishing());
        installed();
        assertTrue(server.got("/media/app.apk"));
    }

    /** Off Wi-Fi the APK link asks first: download downloads, cancel only closes. */
    @Test
    public void apkLinkOffWifiAsks() throws Exception {
        // No network info is set here, and the test relies on the shadow's default state not
        // counting as Wi-Fi, so a dialog is started instead of a download.
        open(null);
        tapApk();
        assertTrue(activity.isFinishing());
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        // open passed a model with a null url, so the APK address in this model was filled in by
        // the activity from the download link.
        AdvertModel model = (AdvertModel) ask.getSerializableExtra(DialogActivity.EXTRA_BEAN);
        assertEquals(server.url("/media/app.apk"), model.url);

        // The same intent builds two separate dialog instances, so cancel and confirm can each be
        // tried on a fresh dialog.
        Activity cancel = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        cancel.findViewById(R.id.ad_btn1_tv).performClick();
        assertTrue(cancel.isFinishing());
        // Cancel only closes the dialog; no request reaches the server.
        assertFalse(server.got("/media/app.apk"));

        Activity ok = Robolectric.buildActivity(DialogActivity.class, ask).setup().get();
        ok.findViewById(R.id.ad_btn2_tv).performClick();
        assertTrue(ok.isFinishing());
        installed();
        assertTrue(server.got("/media/app.apk"));
    }

    /** An installed app is opened instead of downloaded, and app_open is posted. */
    @Test
    public void installedAppIsOpened() throws Exception {
        // Installs org.notes with a launcher activity, so that a launch intent for the package
        // resolves to org.notes.Main.
        PackageInfo info = new PackageInfo();
        info.packageName = "org.notes";
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        ComponentName main = new ComponentName("org.notes", "org.notes.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, filter);

        open("org.notes");
        tapApk();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(events.contains("6 app_open"));
        // The installed app is started in place of the download, so the APK is never requested.
        assertFalse(server.got("/media/app.apk"));
    }

    /** Links of other schemes open in their app and close the page; http links stay in the page. */
    @Test
    public void otherSchemesLeaveThePage() {
        open(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false means the WebView loads the http URL itself, and the page stays open.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url("/next.html")));
        assertFalse(activity.isFinishing());
        // A custom scheme is taken over by the activity, which hands it on as an ACTION_VIEW
        // intent and closes.
        assertTrue(client.shouldOverrideUrlLoading(web, "myapp://open"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("myapp://open", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** The page loads its URL; the close button posts a close event and closes the page with its status. */
    @Test
    public void loadsUrlAndCloseReturnsStatus() {
        open(null);
        assertEquals(server.url("/media/landing.html"), shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.close_btn).performClick();
        // Exactly one event, an HtmlEvent whose isClose is true; no AdvertEvent is posted on
        // close.
        assertEquals(List.of("close true"), events);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The default -1 makes a missing extra fail the check instead of passing by chance.
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra(WebAdActivity.EXTRA_STATUS, -1));
    }
}
