/*
 * Tests the app-download ad view together with ApplyService, which fetches and installs the APK.
 * Each test serves an ad for position "app" through TestServer, starts the view and waits for the
 * show track as the sign that the ad is on screen. A click on the download button only queues a
 * service intent, so the test runs ApplyService itself through Robolectric.buildService. It then
 * checks the install intent, the tracking paths the server received and the DownInstallEvent
 * statuses collected from the default EventBus.
 */
package com.calsator.libs.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calsator.libs.R;
import com.calsator.libs.TestServer;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.event.DownInstallEvent;
import com.calsator.libs.service.ApplyService;
import com.calsator.libs.service.BaseAdService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplyDownloadTest {
    /**
     * One ad whose downUrl comes from String.format; the {{server}} placeholders are expected to
     * turn into the test server's address, since the tests look for these tracks at server paths.
     * The formatted downUrl may hold the placeholder too, or a direct address, as in
     * failedDownloadHidesAd.
     */
    private static final String AD = "[{\"title\":\"Notes\",\"description\":\"Take notes\",\"logo\":\"{{server}}/media/logo.png\","
            + "\"downUrl\":\"%s\",\"tracks\":{\"show\":[\"{{server}}/t/show\"],\"click\":[\"{{server}}/t/click\"],"
            + "\"download_start\":[\"{{server}}/t/download_start\"],\"download_finish\":[\"{{server}}/t/download_finish\"],"
            + "\"install_start\":[\"{{server}}/t/install_start\"]}}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private TestServer server;
    private ApplyAdView view;
    /**
     * Counts calls to the error callback that show and failedRequestCallsOnError pass to start.
     */
    private int errors;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ApplyAdView(activity, null);
        activity.setContentView(view);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
    }

    @Subscribe
    public void onDown(DownInstallEvent event) {
        statuses.add(event.getStatus());
    }

    private Button show(String downUrl) throws Exception {
        server.ad("app", String.format(AD, downUrl));
        // Starts with app id "a" and position "app", the position the ad was just served under;
        // the lambda counts errors.
        view.start("a", "app", () -> errors++);
        TestServer.waitFor(() -> server.got("/t/show"));
        return view.findViewById(R.id.btn_download);
    }

    private Intent install(Intent service) throws Exception {
        // create() followed by startCommand(0, 0) runs onStartCommand with flags 0 and start id 0;
        // the download then runs asynchronously, so the next line waits for the install activity.
        Robolectric.buildService(ApplyService.class, service).create().startCommand(0, 0);
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private long apkRequests() {
        // Counts only exact requests for the APK, so the tests can show that a file already kept
        // is not fetched again.
        return server.requests.stream().filter(r -> r.equals("/media/app.apk")).count();
    }

    /** Tapping an app ad downloads the APK through ApplyService, offers install and reports every step. */
    @Test
    public void showsAppAndDownloadsAndInstalls() throws Exception {
        Button button = show("{{server}}/media/app.apk");
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_main).getVisibility());
        assertEquals("Notes", ((TextView) view.findViewById(R.id.tv_appName)).getText().toString());
        assertEquals("Take notes", ((TextView) view.findViewById(R.id.tv_describe)).getText().toString());

        button.performClick();
        // The button stays disabled while the download is running and is enabled again once the
        // install is offered.
        assertFalse(button.isEnabled());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ApplyService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra(BaseAdService.EXTRA_MODEL);
        assertEquals(server.url("/media/app.apk"), model.url);
        // The view tags the model with advert type 6, the same type the web activity test puts in
        // its model.
        assertEquals(6, model.advertType);

        Intent install = install(service);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install is started outside an activity, from the service, which on Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tracks can reach the server after the install intent, so this waits for both of
        // them.
        TestServer.waitFor(() -> server.got("/t/install_start") && server.got("/t/download_finish"));
        assertEquals("安装", button.getText().toString());
        assertTrue(button.isEnabled());
        for (String track : new String[]{"/t/click", "/t/download_start", "/t/download_finish", "/t/install_start"}) {
            assertTrue(track, server.got(track));
        }
        assertEquals(1, apkRequests());
        // A status can be posted more than once; distinct() keeps the order of first appearance,
        // and that order must be 3, 8, 4.
        assertEquals(List.of(3, 8, 4), statuses.stream().distinct().toList());
    }

    /** An APK already downloaded is installed again without fetching it. */
    @Test
    public void secondDownloadInstallsKeptApk() throws Exception {
        // Builds the model by hand with the server's APK URL, a null package and type 6, without
        // the view.
        Intent service = new Intent(app, ApplyService.class)
                .putExtra(BaseAdService.EXTRA_MODEL, new AdvertModel(server.url("/media/app.apk"), null, 6));
        install(service);
        // The second run finds the APK kept by the first, so it still offers the install while the
        // request count stays at 1.
        Intent again = install(service);
        assertEquals("application/vnd.android.package-archive", again.getType());
        assertEquals(1, apkRequests());
    }

    /** A download that cannot connect posts status 5 and hides the ad. */
    @Test
    public void failedDownloadHidesAd() throws Exception {
        int port;
        // Binds a free loopback port and closes it when the try block ends, so the ad's download
        // address points at a port where nothing is listening and the connection fails.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        Button button = show("http://127.0.0.1:" + port + "/app.apk");
        button.performClick();
        // The service intent comes from the click; running it starts the download that fails.
        Robolectric.buildService(ApplyService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
        // Hiding the main layout is the visible end of the failure path, so the test waits on it.
        TestServer.waitFor(() -> view.findViewById(R.id.layout_main).getVisibility() == View.GONE);
        assertTrue(statuses.contains(5));
        assertEquals(View.GONE, view.findViewById(R.id.layout_main).getVisibility());
        // No install activity is started after a failed download.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A failed ad request reaches the listener's onError and shows nothing. */
    @Test
    public void failedRequestCallsOnError() throws Exception {
        // Nothing is served under position "none", so the ad request fails.
        view.start("a", "none", () -> errors++);
        TestServer.waitFor(() -> errors > 0);
        // onError fires exactly once for one failed request.
        assertEquals(1, errors);
        assertEquals(View.GONE, view.findViewById(R.id.layout_main).getVisibility());
    }
}
