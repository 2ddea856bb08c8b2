/*
 * Tests the feed ad views MediaAdView and MediaAdViewOwn, with this class as their
 * QYMediaListenerExtend listener. Each test serves one ad for position "p", built from a JSON
 * fragment plus a fixed tracks suffix. It adds the view to a 600 by 600 slot in a LinearLayout
 * content view, starts it and waits on the callback log. Callbacks append names to calls, and the
 * image-load callbacks also store the reported size and URL lists in fields. Assertions may read
 * those fields only after waiting for the matching callback.
 */
package com.calsator.libs.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.*;

import com.calsator.libs.R;
import com.calsator.libs.TestServer;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.open.QYMediaListenerExtend;
import com.calsator.libs.service.BaseAdService;
import com.calsator.libs.service.MediaService;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.*;

import static com.calsator.libs.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaAdViewTest implements QYMediaListenerExtend {
    /**
     * Prefix for media files on the test server.
     */
    private static final String M = "{{server}}/media/";
    /**
     * Closes the ad object and its array, so add wraps a fragment as "[{" + fragment + TRACKS and
     * the fragment must not end with a comma.
     */
    private static final String TRACKS = ",'tracks':{'show':['{{server}}/t/show'],'click':['{{server}}/t/click']}}]";
    private final List<String> calls = new ArrayList<>();
    private TestServer server;
    private Activity activity;
    private LinearLayout page;
    /**
     * Filled only by onAdViewLoadSuccess and onAdViewLoadFailed.
     */
    private List<String> urls, failed;
    private Set<String> pics;
    private int[] size;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new LinearLayout(activity);
        activity.setContentView(page);
    }

    @After
    public void tearDown() { server.close(); }

    private <V extends View> V add(V view, String json) {
        server.ad("p", "[{" + json + TRACKS);
        // Adds the view at 600 by 600 pixels, the size that onAdViewLoadSuccess later reports
        // back.
        page.addView(view, 600, 600);
        return view;
    }

    private MediaAdView media(String posId, String json) throws Exception {
        MediaAdView view = add(new MediaAdView(activity, null), json);
        view.start("u", posId, this);
        // Waits for the first callback, ready or error; own does not wait, so its callers wait for
        // the callback they need.
        waitFor(() -> !calls.isEmpty());
        return view;
    }

    private MediaAdViewOwn own(String json) {
        MediaAdViewOwn view = add(new MediaAdViewOwn(activity, null), json);
        view.start("u", "p", this);
        return view;
    }

    private MediaAdViewOwn three(String a, String b, String c) {
        // Set.of has no fixed order, so the joined imgUrlList can list the three URLs in any
        // order, and the tests compare the reported URLs as sets; three paths give
        // 'imgUrlList':['u1','u2','u3'] in some order.
        pics = Set.of(server.url(a), server.url(b), server.url(c));
        return own("'creativeType':5,'imgUrlList':['" + String.join("','", pics) + "']");
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Drawable image(View v, int id) {
        return ((ImageView) v.findViewById(id)).getDrawable();
    }

    /** Big picture shown and tracked; its ldp click opens the landing page; close. */
    @Test
    public void bigPictureShowsAndOpensLanding() throws Exception {
        MediaAdView view = media("p", "'title':'T','description':'D','imgUrl':'" + M + "ad.png',"
                + "'ldp':'" + M + "landing.html'");
        // The image and the show track arrive asynchronously, so the test waits for both before
        // checking.
        waitFor(() -> image(view, R.id.iv_pic) != null && server.got("/t/show"));
        // Only ready has been reported so far: showing the ad produces no click or close callback.
        assertEquals("[ready]", calls.toString());
        assertEquals("T", text(view, R.id.tv_title));
        assertEquals("D", text(view, R.id.tv_label));
        assertNotNull(image(view, R.id.iv_pic));
        assertTrue(server.got("/t/show"));
        view.findViewById(R.id.layout_main).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url("/media/landing.html"), web.getStringExtra(WebAdActivity.WEB_URL));
        waitFor(() -> server.got("/t/click"));
        assertTrue(server.got("/t/click"));
        view.findViewById(R.id.iv_close).performClick();
        // The order ready, click, close proves that each callback fired once, in the order of the
        // user's steps.
        assertEquals("[ready, click, close]", calls.toString());
    }

    /** Each creative type inflates its own layout with the ad's title and description. */
    @Test
    public void eachTypeInflatesItsLayout() throws Exception {
        // Pairs each creative type with a view its layout must contain; a type with no layout of
        // its own, such as 0, is expected to fall back to the iv_pic layout shared with type 7.
        int[][] typeAndView = {{5, R.id.iv_pic1}, {7, R.id.iv_pic}, {8, R.id.tv_time}, {0, R.id.iv_pic}};
        for (int[] t : typeAndView) {
            // Clearing first makes media's wait see this round's callback, not the previous
            // round's.
            calls.clear();
            MediaAdView view = media("p", "'creativeType':" + t[0] + ",'title':'T" + t[0] + "','description':'D',"
                    + "'imgUrl':'" + M + "ad.png','imgUrlList':['" + M + "pic1.png']");
            assertEquals("T" + t[0], text(view, R.id.tv_title));
            assertEquals("D", text(view, R.id.tv_label));
            assertNotNull(view.findViewById(t[1]));
            // tv_time exists only in the layout for type 8, and iv_pic1 only in the layout for
            // type 5.
            assertEquals(t[0] == 8, view.findViewById(R.id.tv_time) != null);
            assertEquals(t[0] == 5, view.findViewById(R.id.iv_pic1) != null);
        }
    }

    /** Feed video: duration as mm:ss; click opens the video page with a VideoBean. */
    @Test
    public void feedVideoOpensVideoPage() throws Exception {
        MediaAdView view = media("p", "'creativeType':8,'title':'V','videoUrl':'" + M + "video.mp4',"
                + "'videoDuration':'125'");
        // 125 seconds is 2 minutes 5 seconds, shown zero-padded as 02:05.
        assertEquals("02:05", text(view, R.id.tv_time));
        view.findViewById(R.id.layout_main).performClick();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(VideoActivity.VALUE_USER_TYPE_CALLBACK, i.getIntExtra(VideoActivity.EXTRA_USER_TYPE, -1));
        VideoBean bean = (VideoBean) i.getSerializableExtra(VideoActivity.EXTRA_BEAN);
        assertEquals(server.url("/media/video.mp4"), bean.videoUrl);
        assertEquals("V", bean.title);
    }

    /** Small picture with a link to resolve first: the resolved apk goes to MediaService. */
    @Test
    public void resolvedDownloadStartsMediaService() throws Exception {
        // The ad's downUrl points here, and this answer has an empty ldp and deepLink and an APK
        // downUrl, so a click must fetch it first and hand the resolved APK to the service.
        server.path("/resolve", "{\"ldp\":\"\",\"deepLink\":\"\",\"downUrl\":\"" + M + "app.apk\"}");
        MediaAdView view = media("p", "'creativeType':7,'imgUrl':'" + M + "icon.png',"
                + "'downUrl':'{{server}}/resolve'");
        view.findViewById(R.id.layout_main).performClick();
        var app = shadowOf(RuntimeEnvironment.getApplication());
        // The resolve step is a network round trip, so the service starts some time after the
        // click.
        waitFor(() -> app.peekNextStartedService() != null);
        Intent service = app.getNextStartedService();
        assertEquals(MediaService.class.getName(), service.getComponent().getClassName());
        AdvertModel model = (AdvertModel) service.getSerializableExtra(BaseAdService.EXTRA_MODEL);
        assertEquals(server.url("/media/app.apk"), model.url);
    }

    /** A failed request reaches the host as onAdError with the HTTP code. */
    @Test
    public void missingAdReportsError() throws Exception {
        media("none", "");
        // Position "none" is not served, and the server's 404 is passed on as the error code.
        assertEquals("[error 404]", calls.toString());
    }

    /** Three pictures loaded: reported with their URLs and shown. */
    @Test
    public void threePicturesReportLoaded() throws Exception {
        MediaAdViewOwn view = three("/media/pic1.png", "/media/pic2.png", "/media/pic3.png");
        waitFor(() -> calls.contains("loaded 5"));
        assertEquals("[ready, loaded 5]", calls.toString());
        assertEquals(pics, new HashSet<>(urls));
        assertTrue(failed.isEmpty());
        // The reported size matches the 600 by 600 slot from add.
        assertArrayEquals(new int[]{600, 600}, size);
        for (int id : new int[]{R.id.iv_pic1, R.id.iv_pic2, R.id.iv_pic3}) {
            assertNotNull(image(view, id));
        }
    }

    /** The same three pictures again, from Glide's memory cache and as a cached re-show, each report all three. */
    @Test
    public void threePicturesShownAgain() throws Exception {
        MediaAdViewOwn view = three("/media/pic1.png", "/media/pic2.png", "/media/pic3.png");
        waitFor(() -> calls.contains("loaded 5"));
        // Two ways to show the same ad again: a new MediaAdViewOwn with the same URLs, and a
        // second start on the same view with extra arguments.
        List<Runnable> showsAgain = List.of(() -> three("/media/pic1.png", "/media/pic2.png", "/media/pic3.png"),
                () -> view.start("u", "p", this, true, 0, 0));
        for (Runnable show : showsAgain) {
            calls.clear();
            // Resetting urls to null makes the set comparison throw if the callback doesn't fire
            // again, so a list left from the first load can't pass the check.
            urls = null;
            show.run();
            waitFor(() -> calls.contains("loaded 5"));
            assertEquals("[ready, loaded 5]", calls.toString());
            assertEquals(pics, new HashSet<>(urls));
        }
    }

    /** Three pictures failing: reported with their URLs, fail image shown; a big picture with no URL fails too. */
    @Test
    public void threeFailedPicturesReportFailed() throws Exception {
        // These addresses are ad endpoints for positions that are not served, so none of them
        // returns an image and all three loads fail.
        MediaAdViewOwn view = three("/ad?posId=a", "/ad?posId=b", "/ad?posId=c");
        waitFor(() -> calls.contains("failed 5"));
        assertEquals("[ready, failed 5]", calls.toString());
        assertEquals(pics, new HashSet<>(failed));
        // The failed slot shows the drawable made from qys_ic_loading_fail.
        assertEquals(R.drawable.qys_ic_loading_fail, shadowOf(image(view, R.id.iv_pic1)).getCreatedFromResId());
        calls.clear();
        // With no imgUrl and no creativeType, the failure is reported with 0, where the
        // three-picture ad reported its type 5.
        own("'title':'T'");
        waitFor(() -> calls.contains("failed 0"));
        assertEquals("[ready, failed 0]", calls.toString());
    }

    /** Each ad view, built in code and attached again after a detach, hears the event bus. */
    @Test
    public void viewsHearTheBusWhenAttachedAgain() {
        // Uses the one-argument constructors; the view is detached between the two adds, so the
        // check runs after a reattach.
        for (View view : new View[]{new MediaAdView(activity), new MediaAdViewOwn(activity),
                new BannerAdView(activity), new SplashAdView(activity)}) {
            page.addView(view);
            page.removeView(view);
            page.addView(view);
            assertTrue(EventBus.getDefault().isRegistered(view));
        }
    }

    /** bnBusiness puts the host's coordinates into the landing-page URL. */
    @Test
    public void bnBusinessFillsCoordinates() throws Exception {
        MediaAdViewOwn view = own("'imgUrl':'" + M + "ad.png','ldp':'{{server}}/l?"
                + "dx=__DOWN_X__&dy=__DOWN_Y__&ux=__UP_X__&uy=__UP_Y__'");
        waitFor(() -> calls.contains("ready"));
        // The four numbers replace the placeholders in order: __DOWN_X__ 10, __DOWN_Y__ 20,
        // __UP_X__ 30 and __UP_Y__ 40.
        view.bnBusiness(10, 20, 30, 40);
        assertEquals(server.url("/l?dx=10&dy=20&ux=30&uy=40"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(WebAdActivity.WEB_URL));
        assertTrue(calls.contains("click"));
    }

    /** The ad height is fixed for three and small pictures, and 55 dp plus the image height otherwise. */
    @Test
    public void adHeightFollowsType() throws Exception {
        MediaAdViewOwn view = own("'imgUrl':'" + M + "ad.png'");
        waitFor(() -> calls.contains("ready"));
        FlashBean bean = new FlashBean();
        bean.imgUrl = server.url("/media/ad.png");
        bean.creativeType = 5;
        view.getAdHeight(bean);
        // Type 5 gives a fixed 135 and type 7 a fixed 100, with no image measured.
        assertEquals(135, view.getViewHeight());
        bean.creativeType = 7;
        view.getAdHeight(bean);
        assertEquals(100, view.getViewHeight());
        bean.creativeType = 1;
        view.getAdHeight(bean);
        // For type 1 the height is the 55 base plus the height of the image once it loads, so the
        // test waits until it grows; the served ad.png is expected to add 60.
        waitFor(() -> view.getViewHeight() > 55);
        assertEquals(55 + 60, view.getViewHeight());
    }

    public void onAdReady() { calls.add("ready"); }
    public void onAdClick() { calls.add("click"); }
    public void onAdClose() { calls.add("close"); }
    public void onAdError(int code, String msg) { calls.add("error " + code); }
    /**
     * Stores the size and both URL lists for the assertions that follow the wait on "loaded".
     */
    public void onAdViewLoadSuccess(int s, WeakReference<List<Drawable>> d, int[] wh, List<String> ok,
            List<String> bad) {
        calls.add("loaded " + s);
        size = wh; urls = ok; failed = bad;
    }
    public void onAdViewLoadFailed(int s, Drawable e, int[] wh, List<String> bad) {
        calls.add("failed " + s);
        failed = bad;
    }
}
