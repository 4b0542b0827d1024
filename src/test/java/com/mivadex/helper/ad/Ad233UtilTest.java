/*
 * Tests check how Ad233Util drives ad requests, run under Robolectric. Most tests use the stub
 * MetaAdApi, which posts its answers to the main Looper, so each request is followed by idle()
 * before the game's AdCallback is verified. The other tests replace MetaAdApi.get() with a static
 * mock that never answers by itself. In those tests, the SDK callback is captured and events such
 * as reward, close or show failure are fired by hand. These tests check which requests are refused
 * and how many calls reach the SDK.
 */
package com.mivadex.helper.ad;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.IAdCallback;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Ad233UtilTest {
    private Activity activity;
    private final AdCallback cb = mock(AdCallback.class);
    private final MetaAdApi api = mock(MetaAdApi.class);
    /**
     * This is opened only by mockedSdk(). A static mock stays active on its thread until closed,
     * and a second one on the same class throws, so tearDown must close it.
     */
    private MockedStatic<MetaAdApi> sdk;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.close();
        }
    }

    /**
     * Runs every task already due on the main Looper; the stub delivers init and ad events only
     * then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces the stand-in with a mock, to send the events that the stand-in never sends. */
    private Ad233Util mockedSdk() {
        sdk = mockStatic(MetaAdApi.class);
        sdk.when(MetaAdApi::get).thenReturn(api);
        return new Ad233Util();
    }

    /**
     * Checks that showVideoAd reached the SDK exactly shows times in total and returns the
     * callback of the latest call, so each use is also a count check.
     */
    private IAdCallback.IVideoIAdCallback lastVideo(int shows) {
        ArgumentCaptor<IAdCallback.IVideoIAdCallback> c = ArgumentCaptor.forClass(IAdCallback.IVideoIAdCallback.class);
        verify(api, times(shows)).showVideoAd(anyInt(), c.capture());
        return c.getValue();
    }

    /**
     * Like lastVideo, but it matches only banner id 7, the id the mocked banner tests use.
     */
    private IAdCallback lastBanner(int shows) {
        ArgumentCaptor<IAdCallback> c = ArgumentCaptor.forClass(IAdCallback.class);
        verify(api, times(shows)).showBannerAd(eq(7), c.capture());
        return c.getValue();
    }

    @Test
    public void initReportsSuccessOrFailure() {
        InitCallback ok = mock(InitCallback.class);
        InitCallback bad = mock(InitCallback.class);
        // The stub fails only on an empty key, with code 1001; the expected text shows how code
        // and message are joined.
        Ad233Util.getInstance().initOnApplication(RuntimeEnvironment.getApplication(), "key", ok);
        Ad233Util.getInstance().initOnApplication(RuntimeEnvironment.getApplication(), "", bad);
        idle();
        verify(ok).onInitSuccess();
        verify(bad).onInitFailed("code:1001-------------msg:empty key");
    }

    @Test
    public void watchedVideoRewards() {
        // The stub sends show, reward and both close events in one task, so the game gets the
        // reward and no unrewarded close.
        Ad233Util.getInstance().showVideoAd(activity, 1, cb);
        idle();
        verify(cb).onReward();
        verify(cb, never()).onClose(false);
    }

    @Test
    public void interstitialShowsAndCloses() {
        // The InitCallback is null here, so delivering the init result at idle() must tolerate it.
        Ad233Util.getInstance().initOnApplication(RuntimeEnvironment.getApplication(), "key", null);
        Ad233Util.getInstance().showInterAd(activity, 2, cb);
        idle();
        verify(cb).onClose(true);
        verify(cb, never()).noSupportAd();
    }

    @Test
    public void fullScreenVideoRewards() {
        Ad233Util.getInstance().showFullScreenVideo(activity, 3, cb);
        idle();
        verify(cb).onReward();
    }

    @Test
    public void bannerShowsThenWaitsSixtySeconds() {
        Ad233Util.getInstance().setBanner(true, false);
        Ad233Util.getInstance().showBannerAd(activity, 4, cb);
        idle();
        // The stub never closes a banner, so a second request while the first is up is refused at
        // once.
        Ad233Util.getInstance().showBannerAd(activity, 4, cb);
        verify(cb).noSupportAd();
        // idleFor moves the Looper clock 60 seconds ahead; after that, the same request is
        // accepted and noSupportAd stays at one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Ad233Util.getInstance().showBannerAd(activity, 4, cb);
        idle();
        verify(cb).noSupportAd();
    }

    @Test
    public void hideBannerCallsSdk() {
        mockedSdk();
        Ad233Util.getInstance().hideBanner(activity);
        verify(api).hideBannerAd(eq(666), any());
        verify(api, never()).showBannerAd(anyInt(), any());
    }

    @Test
    public void thirdRefusedVideoClearsStuckFlag() {
        // The mock never answers, so the first video stays marked as showing, and calls two to
        // four give three refusals and no SDK call.
        Ad233Util util = mockedSdk();
        util.showVideoAd(activity, 1, cb);
        util.showVideoAd(activity, 1, cb);
        util.showVideoAd(activity, 1, cb);
        util.showVideoAd(activity, 1, cb);
        verify(cb, times(3)).noSupportAd();
        lastVideo(1);
        // After the third refusal, the showing mark is cleared, so this fifth request is the
        // second to reach the SDK.
        util.showVideoAd(activity, 1, cb);
        lastVideo(2);
    }

    @Test
    public void videoRewardIsPerShowAndFailedShowRefuses() {
        Ad233Util util = mockedSdk();
        util.showVideoAd(activity, 1, cb);
        // Events fired on a captured callback run at once, so mocked tests need no idle().
        lastVideo(1).onAdReward();
        lastVideo(1).onAdClose();
        verify(cb).onReward();
        util.showVideoAd(activity, 1, cb);
        // Closing without onAdReward gives onClose(false), so the first show's reward did not
        // carry over.
        lastVideo(2).onAdClose();
        verify(cb).onClose(false);
        util.showVideoAd(activity, 1, cb);
        // A show failure refuses and clears the showing mark, so the next request reaches the SDK.
        lastVideo(3).onAdShowFailed(5, "no fill");
        verify(cb).noSupportAd();
        util.showVideoAd(activity, 1, cb);
        lastVideo(4);
    }

    @Test
    public void videoAndBannerAllowNullCallback() {
        Ad233Util util = mockedSdk();
        // Only the absence of exceptions is checked; the full-screen request comes while this
        // video is showing, so it is refused and lastVideo(1) still sees a single call.
        util.showVideoAd(activity, 1, null);
        util.showFullScreenVideo(activity, 3, null);
        lastVideo(1).onAdShowFailed(5, "no fill");
        lastVideo(1).onAdClose();
        util.showBannerAd(activity, 7, null);
        lastBanner(1).onAdShowFailed(5, "no fill");
        lastBanner(1).onAdClose();
    }

    @Test
    public void interstitialRefusedWhenUnsupportedOrVideoShowing() {
        Ad233Util util = mockedSdk();
        // A fresh mock answers false to isInSupportVersion, which refuses the interstitial.
        util.showInterAd(activity, 2, cb);
        verify(cb).noSupportAd();
        when(api.isInSupportVersion(3)).thenReturn(true);
        util.initOnApplication(RuntimeEnvironment.getApplication(), "key", null);
        // While this video is open, the interstitial and the full-screen request are both refused,
        // which makes three refusals in all.
        util.showVideoAd(activity, 1, cb);
        util.showInterAd(activity, 2, cb);
        util.showFullScreenVideo(activity, 3, cb);
        verify(cb, times(3)).noSupportAd();
        verify(api, never()).showInterstitialAd(anyInt(), any());
        lastVideo(1).onAdClose();
        util.showInterAd(activity, 2, cb);
        ArgumentCaptor<IAdCallback> c = ArgumentCaptor.forClass(IAdCallback.class);
        verify(api).showInterstitialAd(eq(2), c.capture());
        // When an interstitial shows, banner id 666 is hidden.
        c.getValue().onAdShow();
        verify(api).hideBannerAd(eq(666), any());
        c.getValue().onAdShowFailed(5, "no fill");
        verify(cb, times(4)).noSupportAd();
    }

    @Test
    public void bannerRefusals() {
        Ad233Util util = mockedSdk();
        util.setBanner(false, false);
        util.showBannerAd(activity, 7, cb);
        verify(cb).noSupportAd();
        util.setBanner(true, true);
        // All ten banners, each closed by hand, reach the SDK and report onClose(false); the
        // second flag is turned off after the fifth.
        for (int i = 1; i <= 10; i++) {
            util.showBannerAd(activity, 7, cb);
            lastBanner(i).onAdClose();
            if (i == 5) {
                util.setBanner(true, false);
            }
        }
        verify(cb, times(10)).onClose(false);
        // An eleventh request is refused and, as lastBanner(10) confirms, never reaches the SDK.
        util.showBannerAd(activity, 7, cb);
        verify(cb, times(2)).noSupportAd();
        lastBanner(10);
    }
}
