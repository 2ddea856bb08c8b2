/*
 * Drives the SDK the way a host app would, under Robolectric, against an ad server whose address
 * comes from the qys.server property. It initializes QYSdk and places each ad view type on one
 * vertical page with its own position id. It loads a banner both through the helper and from
 * fetched JSON, then opens the rewarded video page. The main looper then runs for about three
 * seconds so the asynchronous loads can finish. Finally it prints the visible view trees of both
 * pages, so nothing is asserted and the output is read by eye.
 */
package com.calsator.libs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.open.QYBannerListener;
import com.calsator.libs.open.QYMediaListenerExtend;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.ui.helper.BannerAdvertHelper;
import com.calsator.libs.ui.helper.BannerAdvertHelperListener;
import com.calsator.libs.widget.ApplyAdView;
import com.calsator.libs.widget.BannerAdView;
import com.calsator.libs.widget.MediaAdView;
import com.calsator.libs.widget.MediaAdViewOwn;
import com.calsator.libs.widget.SplashAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app's use of the SDK against the ad-server stand-in:
 * java stubs/AdServer.java 8080 &amp; then mvn -q test -Dtest=Example -Dqys.server=http://127.0.0.1:8080/
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Falls back to a loopback server on port 8080 when the property is not set.
        String server = System.getProperty("qys.server", "http://127.0.0.1:8080/");
        // Initialized first, with the server address, before any ad view is created.
        QYSdk.init(RuntimeEnvironment.getApplication(), server);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(page);

        // Each splash view gets its own position id and a listener tagged with that id, so each
        // printed callback shows which ad it belongs to.
        for (String posId : new String[]{"splash_image", "splash_video"}) {
            SplashAdView splash = new SplashAdView(activity);
            page.addView(splash, 600, 800);
            splash.load("demo", posId, new SplashListener(posId));
        }
        // The three feed position ids share one view class, and each gets a MediaListener tagged
        // with its id.
        for (String posId : new String[]{"feed_big", "feed_small", "feed_video"}) {
            MediaAdView media = new MediaAdView(activity, null);
            page.addView(media, 600, 400);
            media.start("demo", posId, new MediaListener(posId));
        }
        MediaAdViewOwn own = new MediaAdViewOwn(activity, null);
        page.addView(own, 600, 400);
        own.start("demo", "feed_three", new MediaListener("feed_three"));
        ApplyAdView apply = new ApplyAdView(activity, null);
        page.addView(apply, 600, 300);
        // The lambda shows that ApplyAdView's listener has a single abstract method, which is
        // printed here as onError.
        apply.start("demo", "app_download", () -> print("app_download", "onError"));

        ImageView helperImage = new ImageView(activity);
        page.addView(helperImage, 300, 100);
        // The helper hands back only an image path, and the host is meant to load that path
        // itself. Here the path is only printed, so helperImage may show no image in the dump.
        new BannerAdvertHelper().load("banner", "demo", helperImage, new BannerAdvertHelperListener() {
            @Override
            public void onSuccess(String path) {
                print("banner helper", "onSuccess " + path);
            }

            @Override
            public void onFail() {
                print("banner helper", "onFail");
            }
        });

        BannerAdView banner = new BannerAdView(activity, null);
        page.addView(banner, 600, 200);
        // The banner JSON must parse to at least one ad, because get(0) is taken directly. It is
        // fetched on the test thread before the looper is idled.
        List<FlashBean> bannerAds = FlashBean.parseJson(get(server + "ads/banner.json"));
        banner.showAd(bannerAds.get(0), false, new BannerListener("banner"));

        // Started with an advert id and key rather than a bean, so the video page requests its own
        // ad.
        Intent video = new Intent(activity, VideoActivity.class);
        video.putExtra(VideoActivity.EXTRA_ADVERT_ID, "reward_video");
        video.putExtra(VideoActivity.EXTRA_ADVERT_KEY, "demo");
        VideoActivity videoActivity = Robolectric.buildActivity(VideoActivity.class, video).setup().get();

        // Sixty rounds of idling with a 50 ms sleep give background requests about 3 s to answer
        // and post their results to the main thread.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== what the host's page shows");
        describe(page, "");
        System.out.println("== what the rewarded-video page shows");
        describe(videoActivity.getWindow().getDecorView(), "");
    }

    private static void print(String ad, String callback) {
        System.out.println("[" + ad + "] " + callback);
    }

    /**
     * Walks only visible views. A TextView with text prints its text, an ImageView prints whether
     * it has a drawable, and a ViewGroup prints its class and recurses one indent deeper. A
     * TextView with empty text and any other leaf view print nothing.
     */
    private static void describe(View view, String indent) {
        // An invisible or gone view hides its whole subtree from the dump.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id (View.NO_ID is -1) have no resource entry name, so their id
        // prints as empty.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            System.out.println(indent + "ImageView " + id + ": " + (((ImageView) view).getDrawable() != null ? "image" : "no image"));
        } else if (view instanceof ViewGroup) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Reads the whole body as UTF-8 and closes the stream through try-with-resources. A network or
     * HTTP failure propagates as an exception.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Prints every splash callback, prefixed with the position id the listener was built for.
     */
    private static class SplashListener implements SplashAdView.OnSplashListener {
        private final String ad;

        SplashListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onClose() {
            print(ad, "onClose");
        }

        @Override
        public void onSuccess() {
            print(ad, "onSuccess");
        }

        @Override
        public void onError(int code, String msg) {
            print(ad, "onError " + code + " " + msg);
        }

        @Override
        public void onClick(boolean isDownLoad) {
            print(ad, "onClick " + isDownLoad);
        }

        @Override
        public void onWindowVisibilityChanged() {
            print(ad, "onWindowVisibilityChanged");
        }
    }

    private static class BannerListener implements QYBannerListener {
        final String ad;

        BannerListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdReady() {
            print(ad, "onAdReady");
        }

        @Override
        public void onAdClick() {
            print(ad, "onAdClick");
        }

        @Override
        public void onAdClose() {
            print(ad, "onAdClose");
        }

        @Override
        public void onAdError(int code, String msg) {
            print(ad, "onAdError " + code + " " + msg);
        }
    }

    /**
     * Extends BannerListener so feed views also print ready, click, close and error. The two extra
     * callbacks print the ad style and the lists of image URLs that loaded or failed.
     */
    private static class MediaListener extends BannerListener implements QYMediaListenerExtend {
        MediaListener(String ad) {
            super(ad);
        }

        @Override
        public void onAdViewLoadSuccess(int adStyle, WeakReference<List<Drawable>> drawables, int[] viewMeasuredWH,
                                        List<String> successUrls, List<String> failedUrls) {
            print(ad, "onAdViewLoadSuccess style " + adStyle + " loaded " + successUrls + " failed " + failedUrls);
        }

        @Override
        public void onAdViewLoadFailed(int adStyle, Drawable errorDrawable, int[] viewMeasuredWH, List<String> failedUrls) {
            print(ad, "onAdViewLoadFailed style " + adStyle + " failed " + failedUrls);
        }
    }
}
