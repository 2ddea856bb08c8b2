/*
 * Tests the splash view, the banner view and BannerAdvertHelper against the local test server. The
 * splash view and the helper request their ad from the server by position. Banner ads are parsed
 * locally from the same JSON builder and passed to showAd. One inner recorder, Rec, implements all
 * three listener interfaces and logs each callback as a string in calls, with banner callbacks
 * given an "a" prefix so they differ from the splash ones. Loading and tracking are asynchronous,
 * so tests wait on calls or on server paths; splash timing is driven by moving the main looper's
 * clock by hand.
 */
package com.calsator.libs.widget;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsator.libs.R;
import com.calsator.libs.TestServer;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.open.QYBannerListener;
import com.calsator.libs.service.BaseAdService;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.helper.BannerAdvertHelper;
import com.calsator.libs.ui.helper.BannerAdvertHelperListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.calsator.libs.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAndBannerTest {
    /**
     * Touch placeholders added to every track URL and to some landing URLs; filled with a touch at
     * (60, 30), they read ?dx=60&dy=30&ux=60&uy=30.
     */
    private static final String AT = "?dx=__DOWN_X__&dy=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__";
    private static final String NO_DATA = "error " + ErrorCode.NO_DATA.getCode();
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final Rec rec = new Rec();
    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer s;
    private Activity act;

    @Before
    public void setUp() throws Exception {
        s = new TestServer();
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        s.close();
    }

    /** One image ad with the given extra fields and a track for each reported event. */
    private static String ad(String fields) {
        StringBuilder t = new StringBuilder();
        // A comma goes before every entry except the first.
        for (String e : new String[]{"show", "click", "deeplink_failed", "deeplink_success"}) {
            t.append(t.length() > 0 ? "," : "").append("\"").append(e).append("\":[\"{{server}}/t/").append(e).append(AT).append("\"]");
        }
        return "[{\"imgUrl\":\"{{server}}/media/ad.png\"," + fields + "\"tracks\":{" + t + "}}]";
    }

    private SplashAdView splash(String json) throws Exception {
        s.ad("sp", json);
        SplashAdView v = new SplashAdView(act);
        act.setContentView(v);
        // Requests position "sp", where the JSON was just served, and waits for its first
        // callback.
        v.load("app", "sp", rec);
        waitFor(() -> !calls.isEmpty());
        return v;
    }

    private BannerAdView banner(String fields) throws Exception {
        BannerAdView v = new BannerAdView(act, null);
        act.setContentView(v);
        // No request is made here, so the placeholder is replaced with the server's base URL
        // before parsing, and the first parsed bean is shown.
        v.showAd(FlashBean.parseJson(ad(fields).replace("{{server}}", s.url(""))).get(0), false, rec);
        waitFor(() -> calls.contains("ready"));
        return v;
    }

    /** Image splash: success, image, show track, skip countdown, closes after its show duration, not before. */
    @Test
    public void splashImageShowsAndClosesAfterCountdown() throws Exception {
        SplashAdView v = splash(ad("\"showDuration\":3,"));
        ImageView flash = v.findViewById(R.id.iv_flash);
        waitFor(() -> flash.getDrawable() != null && s.got("/t/show"));
        assertEquals("success", calls.get(0));
        assertNotNull(flash.getDrawable());
        assertTrue(s.got("/t/show"));
        TextView skip = v.findViewById(R.id.tv_time);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertTrue(skip.getText().toString().startsWith("跳过"));
        assertClosesAfter(3);
    }

    /** A show duration outside 1 to 4 seconds falls back to 5 seconds. */
    @Test
    public void splashShowTimeOutOfRangeIsFiveSeconds() throws Exception {
        // 0 and 9 both lie outside 1 to 4, so each must close after 5 seconds.
        for (int duration : new int[]{0, 9}) {
            calls.clear();
            splash(ad("\"showDuration\":" + duration + ","));
            assertClosesAfter(5);
        }
    }

    /**
     * Advances the main looper one second short of the limit and checks that the ad is still open,
     * then one second more: for 3, nothing at 2 s and close at 3 s.
     */
    private void assertClosesAfter(int seconds) {
        shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertFalse(calls.contains("close"));
        shadowOf(act.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(calls.contains("close"));
    }

    /** A click on an ldp-only splash opens the landing page and reports the click. */
    @Test
    public void splashClickOpensLandingPage() throws Exception {
        SplashAdView v = splash(ad("\"ldp\":\"{{server}}/media/landing.html\","));
        v.findViewById(R.id.iv_flash).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(s.url("/media/landing.html"), i.getStringExtra(WebAdActivity.WEB_URL));
        // The click is reported through onClick with false for this ldp-only ad.
        assertTrue(calls.contains("click false"));
        waitFor(() -> s.got("/t/click"));
        assertTrue(s.got("/t/click"));
    }

    /** An empty answer gives NO_DATA; an HTTP error is passed on with its status; no server gives NETWORK_ERROR. */
    @Test
    public void splashErrors() throws Exception {
        splash("[]");
        assertEquals(NO_DATA, calls.get(0));
        calls.clear();
        // A fresh view, never put on screen, asks for the unserved position "none" and gets the
        // server's 404 as the code.
        new SplashAdView(act).load("app", "none", rec);
        waitFor(() -> !calls.isEmpty());
        assertEquals("error 404", calls.get(0));
        calls.clear();
        // With the server closed, the request cannot connect, which is reported as NETWORK_ERROR.
        s.close();
        new SplashAdView(act).load("app", "sp", rec);
        waitFor(() -> !calls.isEmpty());
        assertEquals("error " + ErrorCode.NETWORK_ERROR.getCode(), calls.get(0));
    }

    /** A video splash shows the player and the skip button. */
    @Test
    public void splashVideoShowsPlayer() throws Exception {
        SplashAdView v = splash(ad("\"creativeType\":8,\"videoUrl\":\"{{server}}/media/video.mp4\","));
        assertEquals("success", calls.get(0));
        assertEquals(View.VISIBLE, v.findViewById(R.id.flash_video).getVisibility());
        // The video splash shows the label alone, while the image splash text only starts with it.
        assertEquals("跳过", ((TextView) v.findViewById(R.id.tv_time)).getText().toString());
    }

    /** A click on a resolve-first download link starts FlashService with the resolved apk URL. */
    @Test
    public void splashClickResolvesDownloadAndStartsService() throws Exception {
        s.path("/r", "{\"ldp\":\"\",\"deepLink\":\"\",\"downUrl\":\"{{server}}/media/app.apk\"}");
        SplashAdView v = splash(ad("\"downUrl\":\"{{server}}/r\","));
        v.findViewById(R.id.iv_flash).performClick();
        assertTrue(calls.contains("click false"));
        // The lambda keeps the intent it takes, because getNextStartedService removes it from the
        // queue.
        Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(FlashService.class.getName(), i[0].getComponent().getClassName());
        AdvertModel m = (AdvertModel) i[0].getSerializableExtra(BaseAdService.EXTRA_MODEL);
        assertEquals(s.url("/media/app.apk"), m.url);
    }

    /** A banner appears with its close button once the image loads; close is reported. */
    @Test
    public void bannerShowsAfterImageLoadsAndCloses() throws Exception {
        BannerAdView v = banner("");
        // Before close, exactly one callback, ready.
        assertEquals(List.of("ready"), calls);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.iv_close).getVisibility());
        v.findViewById(R.id.iv_close).performClick();
        assertTrue(calls.contains("aclose"));
    }

    /** A touch on the banner image puts its position into the click report and the landing URL. */
    @Test
    public void bannerClickCarriesTouchPosition() throws Exception {
        BannerAdView v = banner("\"ldp\":\"{{server}}/l" + AT + "\",");
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at (60, 30) reach the banner before the click; the same numbers
            // fill the placeholders in the landing URL and in the click track.
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 60, 30, 0));
        }
        v.findViewById(R.id.iv_banner).performClick();
        String at = "?dx=60&dy=30&ux=60&uy=30";
        assertEquals(s.url("/l" + at), shadowOf(act).getNextStartedActivity().getStringExtra(WebAdActivity.WEB_URL));
        waitFor(() -> s.got("/t/click" + at));
        assertTrue(s.got("/t/click" + at));
    }

    /** A banner without an ad reports NO_DATA; one whose image fails to load reports IMAGE_ERROR and stays hidden. */
    @Test
    public void bannerWithoutAdOrImageReportsError() throws Exception {
        BannerAdView v = new BannerAdView(act, null);
        // A null bean is reported at once, without a wait.
        v.showAd(null, false, rec);
        assertEquals(List.of("a" + NO_DATA), calls);
        FlashBean bean = new FlashBean();
        // This address is an ad endpoint for an unserved position, not an image, so the load ends
        // in IMAGE_ERROR and the banner stays hidden.
        bean.imgUrl = s.url("/ad?posId=none");
        v.showAd(bean, false, rec);
        waitFor(() -> calls.size() > 1);
        assertEquals(List.of("a" + NO_DATA, "aerror " + ErrorCode.IMAGE_ERROR.getCode()), calls);
        assertEquals(View.GONE, v.getVisibility());
    }

    /** A deep link an app answers is opened and reported as a success. */
    @Test
    public void bannerClickOpensDeepLink() throws Exception {
        // Registers an activity that answers VIEW intents with the xapp scheme; implicit activity
        // starts resolve only to filters with CATEGORY_DEFAULT.
        ComponentName c = new ComponentName("x.app", "x.app.Open");
        ShadowPackageManager pm = shadowOf(act.getPackageManager());
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("xapp");
        pm.addIntentFilterForActivity(c, f);
        banner("\"deepLink\":\"xapp://open\",").findViewById(R.id.iv_banner).performClick();
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("xapp://open", i.getDataString());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(calls.contains("aclick"));
        waitFor(() -> s.got("/t/click") && s.got("/t/deeplink_success"));
        assertTrue(s.got("/t/deeplink_success"));
    }

    /** A deep link nothing answers opens nothing and is reported as failed. */
    @Test
    public void bannerClickWithUnansweredDeepLinkFails() throws Exception {
        // Nothing is registered for xapp here, so the deep link fails, its failure track is sent
        // and no activity starts.
        banner("\"deepLink\":\"xapp://open\",").findViewById(R.id.iv_banner).performClick();
        waitFor(() -> s.got("/t/deeplink_failed"));
        assertTrue(s.got("/t/deeplink_failed"));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    /** The helper requests its codeId, gives the image URL, and a click opens the landing page. */
    @Test
    public void helperLoadsAndClickOpensLandingPage() throws Exception {
        s.ad("code1", ad("\"ldp\":\"{{server}}/l\","));
        BannerAdvertHelper h = new BannerAdvertHelper();
        // The request path must carry act1 as appId and code1 as posId; onSuccess receives the
        // ad's image URL.
        h.load("code1", "act1", new ImageView(act), rec);
        waitFor(() -> !calls.isEmpty());
        assertEquals("ok " + s.url("/media/ad.png"), calls.get(0));
        assertTrue(s.got("/ad?appId=act1&posId=code1&"));
        h.clickAdvert();
        // The landing page is started on the application, not the activity, which is why it
        // carries FLAG_ACTIVITY_NEW_TASK.
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), i.getComponent().getClassName());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A failed helper request calls onFail. */
    @Test
    public void helperFailedRequestCallsOnFail() throws Exception {
        // A null ImageView is passed; the failed request produces exactly one onFail and nothing
        // else.
        new BannerAdvertHelper().load("none", "act1", null, rec);
        waitFor(() -> !calls.isEmpty());
        assertEquals(List.of("fail"), calls);
    }

    /**
     * The two onSuccess overloads separate the splash result from the helper's image URL, and
     * onWindowVisibilityChanged logs nothing, so it never appears in exact-list assertions.
     */
    private class Rec implements SplashAdView.OnSplashListener, QYBannerListener, BannerAdvertHelperListener {
        public void onClose() { calls.add("close"); }
        public void onSuccess() { calls.add("success"); }
        public void onError(int code, String msg) { calls.add("error " + code); }
        public void onClick(boolean d) { calls.add("click " + d); }
        public void onWindowVisibilityChanged() { }
        public void onAdReady() { calls.add("ready"); }
        public void onAdClick() { calls.add("aclick"); }
        public void onAdClose() { calls.add("aclose"); }
        public void onAdError(int code, String msg) { calls.add("aerror " + code); }
        public void onSuccess(String path) { calls.add("ok " + path); }
        public void onFail() { calls.add("fail"); }
    }
}
