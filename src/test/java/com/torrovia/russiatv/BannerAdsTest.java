/*
 * Drives MainActivity and AdsMain under Robolectric against the local server that AppHost starts.
 * The tests check the promo banner's size for each screen configuration, its click and close
 * handling, the banner ads each pager page asks for, and the rules for the fullscreen ad. Every
 * test begins with AppHost.start. tearDown clears the MainActivity and AdsMain statics through
 * ListsTest.reset and sets the static fillForTests switches back to false; a test sets one of
 * these to true to have that class's ad load. Analytics hits are checked through ListsTest.sent,
 * which matches exact lines in the log.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.my.target.ads.MyTargetView;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.ads.AdsModel;
import com.torrovia.russiatv.api.TorroviaApi;
import com.torrovia.russiatv.api.TorroviaModel;
import com.torrovia.russiatv.utils.Utils;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.torrovia.russiatv.ListsTest.sent;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The promo banner and ads config, and ads per screen (network fallback, page changes). */
@RunWith(RobolectricTestRunner.class)
public class BannerAdsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // MainActivity and AdsMain keep the activity and the fullscreen state in statics, and
        // tests in one JVM share them, so they are cleared after each test.
        ListsTest.reset();
        // These switches are static, so a test that turns one on would leave it on for the next
        // test unless it is put back here.
        AdRequest.fillForTests = false;
        MyTargetView.fillForTests = false;
        PublisherAdRequest.fillForTests = false;
    }

    /** The main screen once the ads config has come and the banner image is drawn. */
    private static Activity loaded(String qualifiers) throws Exception {
        // Qualifiers apply to activities built after this call, so they must be set before
        // buildActivity; a string like w360dp-h640dp gives the screen width and height in dp.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The banner bitmap comes over the network. ListsTest.bitmap returns null until the
        // ImageView holds a BitmapDrawable, and AppHost.until waits up to ten seconds for it.
        assertTrue(AppHost.until(() -> ListsTest.bitmap(activity.findViewById(R.id.banner_img)) != null));
        return activity;
    }

    @Test
    public void bannerImageFollowsTheShorterScreenSide() throws Exception {
        // Each pair is a qualifier string and the expected bitmap width x height. On the phones
        // the height is width × 50 / 320, rounded down: 360 gives 56.25, so 360x56, and 400 gives
        // 62.5, so 400x62. The two landscape tablets, whose shorter sides are 800 and 960 dp,
        // expect 728x90 and 960x120.
        String[][] screens = {{"w320dp-h640dp", "320x50"}, {"w360dp-h640dp", "360x56"}, {"w400dp-h700dp", "400x62"},
                {"sw800dp-w1280dp-h800dp-land", "728x90"}, {"sw960dp-w1280dp-h960dp-land", "960x120"}};
        for (String[] screen : screens) {
            Bitmap image = ListsTest.bitmap(loaded(screen[0]).findViewById(R.id.banner_img));
            // screen[0] is the assertion message, so a failure names the configuration.
            assertEquals(screen[0], screen[1], image.getWidth() + "x" + image.getHeight());
        }
    }

    @Test
    public void bannerClickOpensLinkAndCloseHidesIt() throws Exception {
        Activity activity = loaded("w360dp-h640dp");
        View banner = activity.findViewById(R.id.banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.findViewById(R.id.frame_layout).getLayoutParams().width);
        activity.findViewById(R.id.banner_img).performClick();
        // getNextStartedActivity pops the oldest intent started on the application, which is the
        // banner's link after the click.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://promo.tvstream.example/app", link.getDataString());
        // The label is empty, so the matched log line ends in "label=".
        assertTrue(sent("phone", "openBannerAndr", ""));
        activity.findViewById(R.id.banner_close).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // The next activity loads its config from this stored url_server; the wait below expects
        // this path to answer with 404.
        Utils.getSharedPreferencesEditor(activity).putString("url_server", "http://storage-mobile-app.russia.tv/gone/").commit();
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity's failed config load is reported as an analytics error with label
        // 404, and the banner is checked only after that report.
        assertTrue(AppHost.until(() -> sent("Intermediate server errors", "Error", "404")));
        // Another 300 ms of looper and real time lets late work run before checking that the new
        // activity's banner is GONE.
        AppHost.run(300);
        assertEquals(View.GONE, again.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void pageChangesSendScreensAndAskTheNetworksInTurnForTheirBanners() throws Exception {
        Activity activity = loaded("w360dp-h640dp");
        ViewGroup tvAds = activity.findViewById(R.id.ads_efir);
        ViewGroup liveAds = activity.findViewById(R.id.ads_trans);
        activity.findViewById(R.id.btn_efir).performClick();
        // Scrolling is what sends openScreen; the button click alone only starts setCurrentItem's
        // animation.
        scroll(activity, 0);
        assertTrue(sent("phone", "openScreen", "efir"));
        // No network fills yet, so the TV page tries AdView, MyTargetView and PublisherAdView in
        // that order, keeps all three as children and hides the container.
        assertTrue(AppHost.until(() -> tvAds.getVisibility() == View.GONE));
        assertEquals(List.of(AdView.class, MyTargetView.class, PublisherAdView.class), kinds(tvAds));

        // From here MyTargetView fills, so the live page's chain should stop at its second
        // network.
        MyTargetView.fillForTests = true;
        scroll(activity, 1);
        assertTrue(sent("phone", "openScreen", "main"));
        // Leaving the TV page removes its ad views.
        assertEquals(0, tvAds.getChildCount());
        activity.findViewById(R.id.btn_trans).performClick();
        scroll(activity, 2);
        assertTrue(sent("phone", "openScreen", "trans"));
        assertTrue(AppHost.until(() -> sent("advertising", "show_banner", "live_screen")));
        // There are only two children because the chain stopped at the MyTargetView that filled,
        // and the container shows.
        assertEquals(List.of(AdView.class, MyTargetView.class), kinds(liveAds));
        assertEquals(View.VISIBLE, liveAds.getVisibility());

        // Leaving and coming back clears the live page's ads and hides the container. This is
        // checked straight after the scroll, with no wait for new answers.
        scroll(activity, 1);
        scroll(activity, 2);
        assertEquals(0, liveAds.getChildCount());
        assertEquals(View.GONE, liveAds.getVisibility());
    }

    @Test
    public void fullscreenFollowsSwitchRepeatPeriodAndOncePerScreen() throws Exception {
        // config loads the ads model the way the app does. MyTarget's fullscreen section id is
        // emptied before AdsMain.init receives the model.
        TorroviaModel model = config();
        model.adsModel.section_id.get(AdsModel.MYTARGET).put(AdsModel.FULLSCREEN, "");
        AdsMain.init(model);
        Application app = RuntimeEnvironment.getApplication();
        // TV_SCREEN starts no fullscreen load, while LIVE_SCREEN does. isLoadFullScreen is true
        // only while a load is running.
        AdsMain.showFullscreen(app, AdsModel.TV_SCREEN);
        assertFalse(AdsMain.isLoadFullScreen);
        AdsMain.showFullscreen(app, AdsModel.LIVE_SCREEN);
        assertTrue(AdsMain.isLoadFullScreen);
        // After 300 ms of looper and real time the load has ended, since no network fills.
        AppHost.run(300);
        assertFalse(AdsMain.isLoadFullScreen);
        // A second request within repeat_period starts nothing.
        AdsMain.showFullscreen(app, AdsModel.LIVE_SCREEN);
        assertFalse(AdsMain.isLoadFullScreen);

        // With repeat_period at 0 the period no longer blocks, and PublisherAdRequest filling lets
        // a fullscreen actually show and be reported.
        model.adsModel.repeat_period = 0;
        PublisherAdRequest.fillForTests = true;
        AdsMain.showFullscreen(app, AdsModel.LIVE_SCREEN);
        assertTrue(AppHost.until(() -> sent("advertising", "show_fullscreen", "live_screen")));
        assertFalse(AdsMain.isLoadFullScreen);
        AdsMain.showFullscreen(app, AdsModel.START_SCREEN);
        assertTrue(AppHost.until(() -> sent("advertising", "show_fullscreen", "start_screen")));
        // START_SCREEN shows at most once, so the second request starts no load, while LIVE_SCREEN
        // still loads again.
        AdsMain.showFullscreen(app, AdsModel.START_SCREEN);
        assertFalse(AdsMain.isLoadFullScreen);
        AdsMain.showFullscreen(app, AdsModel.LIVE_SCREEN);
        assertTrue(AdsMain.isLoadFullScreen);
    }

    /** The ads config as the app loads it (its storage URL is the one of res/xml/settings.xml). */
    private static TorroviaModel config() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getData loads from the stored url_server, so that value is written first.
        Utils.getSharedPreferencesEditor(app).putString("url_server", "http://storage-mobile-app.russia.tv/russiatv/").commit();
        // A one-element array lets the callback lambda store the result, because a captured local
        // must be effectively final.
        TorroviaModel[] model = new TorroviaModel[1];
        TorroviaApi.getData(app, loaded -> model[0] = loaded);
        // Fails the test if the callback has not run within ten seconds.
        assertTrue(AppHost.until(() -> model[0] != null));
        return model[0];
    }

    /** To the page (if not there yet), with the frames Android draws (computeScroll) and Robolectric does not. */
    private static void scroll(Activity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // setCurrentItem starts a smooth scroll, and the scroll moves only when computeScroll is
        // called.
        pager.setCurrentItem(page);
        // 80 steps of 50 ms give four seconds of looper time for the scroll and its posted work,
        // with no real-time sleep.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pager.computeScroll();
        }
    }

    /**
     * Lists the container's children in order, which shows which ad networks were tried and in
     * what sequence.
     */
    private static List<Class<?>> kinds(ViewGroup ads) {
        List<Class<?>> kinds = new ArrayList<>();
        for (int i = 0; i < ads.getChildCount(); i++) {
            kinds.add(ads.getChildAt(i).getClass());
        }
        return kinds;
    }
}
