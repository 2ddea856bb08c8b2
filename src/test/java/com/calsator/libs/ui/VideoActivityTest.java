/*
 * Exercises the rewarded video page end to end under Robolectric. Each test starts a fresh
 * TestServer, which also points QYSdk at it, and registers Codes on the default EventBus to
 * collect the RewardVideoCallbackEvent codes the page posts. Pages are built either from an advert
 * id and key, which makes them request the ad, or with a VideoBean handed over in the Intent.
 * ShadowMediaPlayer is told each video's length up front, and the main looper's clock is moved
 * forward to play videos through. The tests check the countdown, close dialog, end page, landing
 * page, retry, mute and tracking requests.
 */
package com.calsator.libs.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsator.libs.R;
import com.calsator.libs.TestServer;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;
import com.calsator.libs.ui.dialog.NormalDialog;
import com.calsator.libs.widget.video.MyVideoView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import static com.calsator.libs.TestServer.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    /**
     * The ad template. playing() splices extra fields in right after the title, and TestServer.ad
     * turns {{server}} into this server's address, so the show track comes back here.
     */
    private static final String AD = "[{'title':'T','description':'D','tracks':{'show':['{{server}}/t/show']}}]";
    private final Codes codes = new Codes();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Registered before any page is built, so no code posted during setup is missed. tearDown
        // unregisters it, so a later test's events never reach this instance.
        EventBus.getDefault().register(codes);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(codes);
        server.close();
    }

    /**
     * Asks for ad "v" with key "k". Until a test sets an answer for "v", the server answers that
     * request with 404.
     */
    private VideoActivity requested() {
        Intent intent = new Intent().putExtra(VideoActivity.EXTRA_ADVERT_ID, "v")
                .putExtra(VideoActivity.EXTRA_ADVERT_KEY, "k");
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    /**
     * Hands the page a ready bean in callback mode, so no ad request is made. Each listed event's
     * track points to /t/<event>, which lets tests see which tracks fired.
     */
    private VideoActivity given(boolean clickable) {
        VideoBean bean = new VideoBean();
        bean.title = "B";
        bean.landingPageUrl = server.url("/l");
        bean.isVideoClickable = clickable;
        bean.tracks = new HashMap<>();
        for (String e : new String[]{"show", "click", "landing_open", "sound_off"}) {
            bean.tracks.put(e, List.of(server.url("/t/" + e)));
        }
        Intent intent = new Intent().putExtra(VideoActivity.EXTRA_USER_TYPE, VideoActivity.VALUE_USER_TYPE_CALLBACK)
                .putExtra(VideoActivity.EXTRA_BEAN, bean);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Requests ad "v" with a video of the given length and the extra fields, and hands the page its surface; returns it playing. */
    private VideoActivity playing(int ms, String fields) throws Exception {
        String video = server.url("/media/video.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(ms, 0));
        // With empty fields the ad becomes
        // [{'title':'T','videoUrl':'<server>/media/video.mp4','description':'D',...}]. The video
        // itself is served from the media folder by name.
        server.ad("v", AD.replace("'T',", "'T','videoUrl':'" + video + "'," + fields));
        VideoActivity a = requested();
        waitFor(() -> server.got("/t/show"));
        TextureView texture = a.findViewById(R.id.v_texture);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        waitFor(((MyVideoView) a.findViewById(R.id.video_view))::isPlaying);
        return a;
    }

    /** With an advert id the page requests and plays the ad: countdown, close asks while playing, end page and 6. */
    @Test
    public void requestsPlaysAndCompletes() throws Exception {
        VideoActivity a = playing(10000, "");
        // The key is sent as appId and the advert id as posId.
        assertTrue(server.requests.stream().anyMatch(r -> r.contains("appId=k&posId=v")));
        assertEquals("T", text(a, R.id.tv_title));
        assertEquals("D", text(a, R.id.tv_desc));
        MyVideoView player = a.findViewById(R.id.video_view);
        // After 3 s of a 10 s video the countdown reads 10 - 3 = 7s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> text(a, R.id.tv_time).equals("7s"));
        assertEquals("7s", text(a, R.id.tv_time));

        // Closing mid-play opens NormalDialog and pauses the player without finishing the page.
        // The left button then resumes playback.
        a.findViewById(R.id.bn_close).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NormalDialog && dialog.isShowing());
        waitFor(() -> !player.isPlaying());
        assertFalse(a.isFinishing());
        dialog.findViewById(R.id.bn_left).performClick();
        waitFor(player::isPlaying);
        // Another 8 s passes the 10 s end. Completion posts only code 6 and replaces the player
        // with the end image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> codes.got.contains(6));
        assertEquals(List.of(6), codes.got);
        assertEquals(View.VISIBLE, shown(a, R.id.iv_video_end));
        assertEquals(View.GONE, shown(a, R.id.video_view));
    }

    /** With a landing page and no end page, completion opens the landing page and returns OK with status 2. */
    @Test
    public void completionIntoLandingReturnsStatus() throws Exception {
        // A 1 s video with a landing page, and 2 s of clock is enough to pass its end.
        VideoActivity a = playing(1000, "'landingPageUrl':'{{server}}/l',");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(a::isFinishing);
        // The landing URL travels in the WEB_URL extra, and the page returns RESULT_OK with status
        // 2 in its result Intent.
        assertEquals(server.url("/l"), shadowOf(a).getNextStartedActivity().getStringExtra(WebAdActivity.WEB_URL));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("status", -1));
    }

    /** A player built in code: paused before its video is prepared, or while a pause is queued on its thread when a
     * new video loads, it plays on resume; destroy releases its surface. */
    @Test
    public void playerPlaysOnResume() throws Exception {
        // Uses the player alone, without the video page, to test its own pause and resume rules.
        String video = server.url("/media/video.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MyVideoView player = new MyVideoView(Robolectric.buildActivity(Activity.class).setup().get());
        player.load(video, null);
        // Paused before any surface exists, so before the video can be prepared.
        player.onPause();
        boolean[] released = {false};
        SurfaceTexture surface = new SurfaceTexture(0) {
            @Override
            public void release() {
                released[0] = true;
            }
        };
        ((TextureView) player.findViewById(R.id.v_texture)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(surface, 320, 180);
        // The start button showing marks the prepared but paused state, so the player must not be
        // playing yet.
        waitFor(() -> player.findViewById(R.id.bn_start).getVisibility() == View.VISIBLE);
        assertFalse(player.isPlaying());
        player.onResume();
        waitFor(player::isPlaying);
        // Picks the looper of the thread named "MyVideo" with the highest thread id, which is the
        // most recently created one.
        Looper thread = ShadowLooper.getAllLoopers().stream().filter(l -> l.getThread().getName().equals("MyVideo"))
                .max(Comparator.comparingLong(l -> l.getThread().getId())).get();
        // While that looper is held, the pause and the new load queue up on it. Releasing it and
        // resuming must still end with playback.
        shadowOf(thread).pause();
        player.onPause();
        player.load(video, null);
        shadowOf(thread).unPause();
        player.onResume();
        waitFor(player::isPlaying);
        assertTrue(player.isPlaying());
        // onDestroy must release the SurfaceTexture, which the overridden release records.
        player.onDestroy();
        assertTrue(released[0]);
    }

    /** A failed request shows the error text; tapping it requests again and shows the ad. */
    @Test
    public void errorTapRetries() throws Exception {
        // No answer is set for "v", so the request gets 404. The page shows tv_error and hides
        // layout_main.
        VideoActivity a = requested();
        waitFor(() -> shown(a, R.id.tv_error) == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(a, R.id.tv_error));
        assertEquals(View.GONE, shown(a, R.id.layout_main));
        // The answer is set before the tap, so the retried request succeeds.
        server.ad("v", AD);
        a.findViewById(R.id.tv_error).performClick();
        waitFor(() -> shown(a, R.id.layout_main) == View.VISIBLE);
        assertEquals(View.GONE, shown(a, R.id.tv_error));
        assertEquals("T", text(a, R.id.tv_title));
    }

    /** A bean handed over is shown without a request; close before playing returns OK and posts code 5. */
    @Test
    public void givenBeanShownAndClosed() throws Exception {
        // A handed-over bean fills the views at once and still fires the show track, but never
        // sends a posId request. Closing before any play finishes the page right away with
        // RESULT_OK and code 5.
        VideoActivity a = given(true);
        assertEquals("B", text(a, R.id.tv_title));
        assertEquals(View.VISIBLE, shown(a, R.id.layout_main));
        waitFor(() -> server.got("/t/show"));
        assertTrue(server.got("/t/show"));
        assertFalse(server.requests.stream().anyMatch(r -> r.contains("posId=")));
        a.findViewById(R.id.bn_close).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(List.of(5), codes.got);
    }

    /** The detail area opens the landing page of a clickable ad, and only a toast for a non-clickable one. */
    @Test
    public void descOpensLandingIfClickable() throws Exception {
        // For a clickable ad the detail area starts WebAdActivity with the landing URL and fires
        // both the click and landing_open tracks.
        VideoActivity a = given(true);
        a.findViewById(R.id.layout_desc).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebAdActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.url("/l"), web.getStringExtra(WebAdActivity.WEB_URL));
        waitFor(() -> server.got("/t/click") && server.got("/t/landing_open"));
        assertTrue(server.got("/t/click") && server.got("/t/landing_open"));

        // A non-clickable ad starts nothing and only shows the toast.
        VideoActivity b = given(false);
        b.findViewById(R.id.layout_desc).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
        assertEquals("请先播放完视频", ShadowToast.getTextOfLatestToast());
    }

    /** The sound button mutes: volume-off image and a sound_off track. */
    @Test
    public void soundButtonMutes() throws Exception {
        VideoActivity a = given(true);
        ImageButton sound = a.findViewById(R.id.bn_sound);
        sound.performClick();
        // The image is checked by the resource it was created from.
        assertEquals(R.drawable.qys_ic_volume_off, shadowOf(sound.getDrawable()).getCreatedFromResId());
        waitFor(() -> server.got("/t/sound_off"));
        assertTrue(server.got("/t/sound_off"));
    }

    /** The close dialog asks the video question; its right button calls onRight and dismisses it. */
    @Test
    public void dialogRightButton() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] right = {false};
        // The dialog is built standalone on a plain Activity. Its title comes from
        // qys_dialog_video.
        NormalDialog dialog = NormalDialog.getInstance(a, new NormalDialog.OnCallBackListener() {
            public void onLeft() {
            }

            public void onRight() {
                right[0] = true;
            }
        });
        dialog.show();
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals(a.getString(R.string.qys_dialog_video), title.getText().toString());
        dialog.findViewById(R.id.bn_right).performClick();
        assertTrue(right[0]);
        assertFalse(dialog.isShowing());
    }

    /**
     * With ThreadMode.MAIN, codes posted from other threads reach this list only when the main
     * looper is idled, which waitFor does before tests read it.
     */
    public static class Codes {
        final List<Integer> got = new java.util.ArrayList<>();

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void on(RewardVideoCallbackEvent e) {
            got.add(e.getCode());
        }
    }
}
