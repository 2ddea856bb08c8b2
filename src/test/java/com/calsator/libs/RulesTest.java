/*
 * Pins down SDK rules that need no full ad flow: JSON parsing by field name, macro replacement in
 * track URLs, one-time quartile reports, duration and error mapping, when a download link is
 * resolved first, deep-link checks, and the video surface's aspect fit. Tests that touch the
 * network use a TestServer on loopback. They wait by idling the main looper until the expected
 * requests or callbacks arrive.
 */
package com.calsator.libs;

import android.view.MotionEvent;
import android.view.View;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.d.DownUrlResolver;
import com.calsator.libs.e.ErrorUtils;
import com.calsator.libs.e.JumpUtils;
import com.calsator.libs.e.TimeUtils;
import com.calsator.libs.report.MacroUtils;
import com.calsator.libs.report.VideoReportEvent;
import com.calsator.libs.widget.video.MyTextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /** Ad JSON fills fields by name; a malformed or empty answer gives null. */
    @Test
    public void parsesAdsByFieldName() {
        // A truncated array and an empty string must both give null, not an empty list.
        assertNull(FlashBean.parseJson("[{\"title\":"));
        assertNull(FlashBean.parseJson(""));
        FlashBean ad = FlashBean.parseJson("[{\"advertType\":6,\"title\":\"Notes\",\"imgUrlList\":[\"a\",\"b\"],"
                + "\"tracks\":{\"show\":[\"s1\",\"s2\"]}}]").get(0);
        assertEquals(6, ad.advertType);
        assertEquals("Notes", ad.title);
        assertEquals(List.of("a", "b"), ad.imgUrlList);
        assertEquals(List.of("s1", "s2"), ad.tracks.get("show"));
        // Boolean fields are parsed by name in VideoBean too.
        assertTrue(VideoBean.parseJson("[{\"isDownLoadType\":true}]").get(0).isDownLoadType);
    }

    /** Track macros take the view-relative touch points and the view size. */
    @Test
    public void replacesTrackMacros() {
        FlashBean bean = new FlashBean();
        bean.view_width = 300;
        bean.view_height = 200;
        // The first call records the down point and the second the up point. A down X of 10.7
        // comes out as 10 in the replaced URL.
        bean.setCoordinateXY(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.7f, 20f, 0), true);
        bean.setCoordinateXY(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30f, 40f, 0), false);
        // Down and up coordinates come from the two MotionEvents, and __WIDTH__/__HEIGHT__ come
        // from view_width and view_height.
        assertEquals("d=10,20&u=30,40&s=300x200",
                MacroUtils.replace("d=__DOWN_X__,__DOWN_Y__&u=__UP_X__,__UP_Y__&s=__WIDTH__x__HEIGHT__", bean));
        // A null template gives null, not an empty string.
        assertNull(MacroUtils.replace(null, bean));
    }

    /** Each video quartile is reported once, also when progress skips one. */
    @Test
    public void reportsQuartilesOnce() throws Exception {
        try (TestServer server = new TestServer()) {
            VideoBean bean = new VideoBean();
            bean.tracks = new HashMap<>();
            // Only the 25, 50 and 75 tracks are registered, each pointing to its own path on the
            // server.
            for (String q : new String[]{"25", "50", "75"}) {
                bean.tracks.put("video_" + q, List.of(server.url("/t/" + q)));
            }
            VideoReportEvent report = new VideoReportEvent();
            // 10% crosses no quartile. The jump to 60 crosses both 25 and 50 in one call. The
            // repeated 60 must send nothing new.
            report.reportProgress(bean, 10);
            report.reportProgress(bean, 60);
            report.reportProgress(bean, 60);
            // Reports go out asynchronously, so the test polls. /t/75 is checked only after the
            // other two have arrived.
            TestServer.waitFor(() -> server.got("/t/25") && server.got("/t/50"));
            assertFalse(server.got("/t/75"));
            report.reportProgress(bean, 100);
            TestServer.waitFor(() -> server.got("/t/75"));
            // The sorted exact list proves each quartile path was requested exactly once.
            assertEquals(List.of("/t/25", "/t/50", "/t/75"), server.requests.stream().sorted().toList());
        }
    }

    /** Durations show as mm:ss; HTTP codes pass through and a network failure becomes NETWORK_ERROR. */
    @Test
    public void formatsDurationsAndErrors() {
        // 125 seconds is 2 minutes and 5 seconds, so "02:05". Text that is not a number gives
        // "00:00".
        assertEquals("02:05", TimeUtils.formatDuration("125"));
        assertEquals("00:00", TimeUtils.formatDuration("n/a"));
        // A real HTTP status keeps its number as the code, while -1, the network-failure code,
        // maps to the shared NETWORK_ERROR constant.
        assertEquals(404, ErrorUtils.toErrorCode(404, "Not Found").getCode());
        assertSame(ErrorCode.NETWORK_ERROR, ErrorUtils.toErrorCode(-1, "refused"));
    }

    /** Only a non-APK download link is resolved first, and empty resolved values keep the old ones. */
    @Test
    public void resolvesOnlyNonApkLinks() {
        FlashBean bean = new FlashBean();
        bean.downUrl = "http://127.0.0.1/resolve";
        assertTrue(DownUrlResolver.needResolve(bean));
        bean.ldp = "http://127.0.0.1/page";
        // Empty resolved ldp and downUrl leave the old values in place, while the non-empty
        // deepLink replaces its field.
        DownUrlResolver.fill(bean, "", "dl", "");
        assertEquals("http://127.0.0.1/page", bean.ldp);
        assertEquals("dl", bean.deepLink);
        assertEquals("http://127.0.0.1/resolve", bean.downUrl);
        // An APK link is downloaded directly, and an empty link is not resolved either.
        bean.downUrl = "http://127.0.0.1/app.apk";
        assertFalse(DownUrlResolver.needResolve(bean));
        bean.downUrl = "";
        assertFalse(DownUrlResolver.needResolve(bean));
    }

    /** A resolve answer fills the callback; a non-JSON answer or an HTTP error fails it. */
    @Test
    public void resolveFailsOnBadAnswer() throws Exception {
        try (TestServer server = new TestServer()) {
            // /r answers JSON. /empty has no answer set, so TestServer returns 200 with an empty
            // body. posId=none has no ad answer, so it gets 404.
            server.path("/r", "{\"ldp\":\"l\",\"deepLink\":\"\",\"downUrl\":\"a.apk\"}");
            List<String> got = new java.util.ArrayList<>();
            for (String path : new String[]{"/r", "/empty", "/ad?posId=none"}) {
                int before = got.size();
                FlashBean bean = new FlashBean();
                bean.downUrl = server.url(path);
                DownUrlResolver.resolve(bean, new DownUrlResolver.Callback() {
                    public void onSuccess(String ldp, String deepLink, String downUrl) {
                        got.add(ldp + "|" + deepLink + "|" + downUrl);
                    }

                    public void onFail() {
                        got.add("fail");
                    }
                });
                // Each resolve waits for its own callback before the next starts, so results stay
                // in path order.
                TestServer.waitFor(() -> got.size() > before);
            }
            // The empty deepLink in the answer reaches the callback as an empty string, hence the
            // two bars in "l||a.apk".
            assertEquals(List.of("l||a.apk", "fail", "fail"), got);
        }
    }

    /** A deep link is followed when empty or when an app answers it. */
    @Test
    public void deepLinkNeedsAnApp() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Empty and null links count as openable, while a scheme no installed app handles does
        // not.
        assertTrue(JumpUtils.canOpenDeepLink(context, ""));
        assertTrue(JumpUtils.canOpenDeepLink(context, null));
        assertFalse(JumpUtils.canOpenDeepLink(context, "nobody://open"));
    }

    /** The video surface keeps the video's aspect ratio inside its space. */
    @Test
    public void textureKeepsAspectRatio() {
        MyTextureView view = new MyTextureView(RuntimeEnvironment.getApplication());
        // A 160x90 video in an exact 320x320 spec keeps width 320 and shrinks height to 180.
        view.setVideoSize(160, 90);
        int spec = View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        assertEquals(320, view.getMeasuredWidth());
        assertEquals(180, view.getMeasuredHeight());
    }
}
