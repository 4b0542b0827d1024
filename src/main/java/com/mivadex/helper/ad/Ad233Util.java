/*
 * Wraps the ad SDK behind one lazily created instance that passes init, rewarded video,
 * interstitial and banner results to the caller's AdCallback. initOnApplication must run first: it
 * starts SDK init and records which ad types the SDK version supports. The show methods share the
 * showingVideo flag, so interstitial and full-screen requests are refused while a video runs, and
 * rewarded videos and interstitials hide the banner. Banners are gated by the setBanner switches,
 * a one-minute cooldown restored by the timer Handler, and a cap of five counted closes.
 */
package com.mivadex.helper.ad;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meta.android.mpg.cm.MetaAdApi;
import com.meta.android.mpg.cm.api.IAdCallback;

public class Ad233Util {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static Ad233Util mAd233Util;

    String TAG = "Ad233Util";

    /**
     * Set to true by initOnApplication only when the SDK version supports the type; nothing resets
     * it to false.
     */
    private boolean supportVideo = false;
    private boolean supportInter = false;
    /**
     * Starts true and no code in this class changes it, so banner support checks pass unless this
     * initial value is edited.
     */
    private boolean supportBanner = true;
    /**
     * When true, showFullScreenVideo routes to showInterAd instead of showVideoAd; nothing in this
     * class sets it.
     */
    private boolean useTT = false;

    /**
     * Set by onAdReward during the current video and read at the no-argument onAdClose to choose
     * onReward over onClose(false).
     */
    private boolean reward = false;

    public static Ad233Util getInstance() {
        if (mAd233Util == null) {
            mAd233Util = new Ad233Util();
        }
        return mAd233Util;
    }

    /**
     * The support checks run right after init is requested, not inside onInitSuccess, so they
     * record what the SDK reports at that moment. initCallback may be null.
     */
    public void initOnApplication(Application application, String key, final InitCallback initCallback) {
        Log.e(TAG, "=============使用233广告===========");
        MetaAdApi.get().init(application, key, new com.meta.android.mpg.cm.api.InitCallback() {
            @Override
            public void onInitSuccess() {
                Log.e(TAG, "init success");
                if (initCallback != null) {
                    initCallback.onInitSuccess();
                }
            }

            @Override
            public void onInitFailed(int code, String msg) {
                Log.e(TAG, "init failed:code:" + code + "-------------msg:" + msg);
                if (initCallback != null) {
                    initCallback.onInitFailed("code:" + code + "-------------msg:" + msg);
                }
            }
        });

        // 1 = video ad type, 3 = interstitial ad type
        if (MetaAdApi.get().isInSupportVersion(1)) {
            supportVideo = true;
        }
        if (MetaAdApi.get().isInSupportVersion(3)) {
            supportInter = true;
        }
    }

    /**
     * True from a video request until a close, skip or show-failure callback clears it.
     */
    private boolean showingVideo = false;
    /**
     * Counts consecutive requests refused while showingVideo is set; reset whenever a video
     * actually starts.
     */
    private int refusedVideoCount = 0;

    public void showVideoAd(final Activity activity, final int posId, final AdCallback adCallback) {
        Log.e(TAG, "showVideoAd:" + posId);
        // The busy check runs inside the posted Runnable, so a request is judged when it reaches
        // the UI thread, not when showVideoAd is called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A flag stuck at true, from a video whose close callback never arrived, is
                // cleared on the third blocked call. Calls one and two leave refusedVideoCount at 1
                // and 2. The third reaches 3, resets both fields and still reports noSupportAd, so
                // the fourth call can show again.
                if (showingVideo) {
                    Log.e(TAG, "video showing");
                    refusedVideoCount++;
                    if (refusedVideoCount >= 3) {
                        showingVideo = false;
                        refusedVideoCount = 0;
                    }
                    if (adCallback != null) {
                        adCallback.noSupportAd();
                    }
                    return;
                }
                showingVideo = true;
                refusedVideoCount = 0;
                // Lack of support is only logged; the SDK request still goes ahead.
                if (!supportVideo) {
                    Log.e(TAG, "video no support");
                }
                // Cleared so a reward from an earlier video cannot make this one report onReward.
                reward = false;
                MetaAdApi.get().showVideoAd(posId, new IAdCallback.IVideoIAdCallback() {
                    @Override
                    public void onAdClose() {
                        Log.e(TAG, "video onAdClose");
                        showingVideo = false;
                        if (adCallback != null) {
                            if (reward) {
                                adCallback.onReward();
                            } else {
                                adCallback.onClose(false);
                            }
                        }
                    }

                    @Override
                    public void onAdShowFailed(int code, String msg) {
                        showingVideo = false;
                        Log.e(TAG, "video onVideoShowFail:code:" + code + "----msg:::" + msg);
                        if (adCallback != null) {
                            adCallback.noSupportAd();
                        }
                    }

                    @Override
                    public void onAdClickSkip() {
                        Log.e(TAG, "video onVideoShowSkip");
                        showingVideo = false;
                    }

                    @Override
                    public void onAdShow() {
                    }

                    @Override
                    public void onAdReward() {
                        Log.e(TAG, "video onVideoReward");
                        hideBanner(activity);
                        reward = true;
                    }

                    @Override
                    public void onAdClose(Boolean aBoolean) {
                        Log.e(TAG, "video onVideoClose:" + aBoolean);
                        hideBanner(activity);
                        showingVideo = false;
                    }

                    @Override
                    public void onAdClick() {

                    }
                });
            }
        });
    }

    /**
     * Both refusals happen on the calling thread before anything is posted. adCallback must be
     * non-null here, unlike the other show methods.
     */
    public void showInterAd(final Activity activity, final int interId, final AdCallback adCallback) {
        Log.d(TAG, "===>>>JshowInterAd:" + interId);
        if (!supportInter) {
            Log.e(TAG, "chaping noSupportAd");
            adCallback.noSupportAd();
            return;
        }
        if (showingVideo) {
            Log.e(TAG, "chaping video showing");
            adCallback.noSupportAd();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MetaAdApi.get().showInterstitialAd(interId, new IAdCallback() {
                    @Override
                    public void onAdShow() {
                        hideBanner(activity);
                    }

                    @Override
                    public void onAdShowFailed(int code, String msg) {
                        adCallback.noSupportAd();
                        Log.e(TAG, "chaping onAdShowFailed:" + code + ":msg:" + msg + "interId:" + interId);
                    }

                    @Override
                    public void onAdClick() {

                    }

                    @Override
                    public void onAdClose() {
                        Log.e(TAG, "chaping onAdClose:");
                        // Interstitial closes report onClose(true), while video and banner closes
                        // pass false.
                        adCallback.onClose(true);
                    }
                });
            }
        });
    }

    /**
     * Refuses while a video shows, then sends the request to showInterAd with id 0 when useTT is
     * set, otherwise to showVideoAd with posId.
     */
    public void showFullScreenVideo(Activity activity, int posId, AdCallback adCallback) {
        Log.d(TAG, "===>>>showFullScreenVideo:" + posId);
        if (showingVideo) {
            Log.e(TAG, "chaping video showing");
            if (adCallback != null) {
                adCallback.noSupportAd();
            }
            return;
        }
        if (useTT) {
            showInterAd(activity, 0, adCallback);
        } else {
            showVideoAd(activity, posId, adCallback);
        }
    }

    // Re-enables banner display once the delay after the last shown banner has passed
    private Handler timer = new Handler() {
        @Override

        public void handleMessage(Message msg) {

            canShowBanner = true;
        }
    };
    /**
     * Cleared when a banner appears and set back by timer one minute later.
     */
    private boolean canShowBanner = true;
    /**
     * Counts banner closes while isBannerCount is false; nothing resets it, so after five closes
     * every later banner is refused for the life of this instance.
     */
    private int closeCount = 0;
    /**
     * Checks run in order: setBanner switch, cooldown, close cap, support; the first that fails
     * reports noSupportAd and stops. Example: with four counted closes and the cooldown expired, a
     * request passes; after a fifth close it fails at the cap.
     */
    public void showBannerAd(Activity activity, int bannerId, final AdCallback adCallback) {

        if (!isCanShowBanner) {
            Log.e(TAG, "banner onAdShowFailed："+"控制banner显示了");
            if (adCallback != null) {
                adCallback.noSupportAd();
            }
            return;
        }

        if (!canShowBanner) {
            Log.e(TAG, "banner onAdShowFailed："+"间隔没超过1分钟");
            if (adCallback != null) {
                adCallback.noSupportAd();
            }
            return;
        }

        if (closeCount >= 5) {
            Log.e(TAG, "banner onAdShowFailed: "+"手动关闭超过5次了");
            if (adCallback != null) {
                adCallback.noSupportAd();
            }
            return;
        }

        if (!supportBanner) {
            Log.e(TAG, "banner onAdShowFailed: noSupportAd");
            if (adCallback != null) {
                adCallback.noSupportAd();
            }
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MetaAdApi.get().showBannerAd(bannerId, new IAdCallback() {
                    @Override
                    public void onAdShow() {
                        // The cooldown starts when the banner is shown, not when it is requested:
                        // message 1 arrives after 60000 ms and restores canShowBanner. A failed
                        // show leaves the cooldown untouched.
                        canShowBanner = false;
                        timer.sendEmptyMessageDelayed(1, 1000 * 60);

                    }

                    @Override
                    public void onAdShowFailed(int code, String msg) {
                        Log.e(TAG, "banner onAdShowFailed:" + code + "...." + msg);
                        if (adCallback != null) {
                            adCallback.noSupportAd();
                        }
                    }

                    @Override
                    public void onAdClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // Setting isBannerCount to true turns counting off, so closes then never
                        // reach the five-close cap.
                        if (!isBannerCount)
                            closeCount++;
                        if (adCallback != null) {
                            adCallback.onClose(false);
                        }
                    }
                });
            }
        });
    }

    public void hideBanner(Activity activity) {
        // Does nothing when banners are unsupported. Otherwise it asks the SDK to take the banner
        // down, with callbacks that all ignore their events.
        if (!supportBanner) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MetaAdApi.get().hideBannerAd(666, new IAdCallback() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdShowFailed(int code, String msg) {

                    }

                    @Override
                    public void onAdClick() {

                    }

                    @Override
                    public void onAdClose() {

                    }
                });
            }
        });
    }


    private boolean isCanShowBanner = true; // 控制banner不显示 默认显示

    private boolean isBannerCount = false; // 控制banner计数

    /**
     * Both values only change later showBannerAd calls; a banner already on screen stays until
     * hidden or closed.
     */
    public void setBanner(boolean isCanShowBanner, boolean isBannerCount) {

        this.isCanShowBanner = isCanShowBanner;
        this.isBannerCount = isBannerCount;
    }

}
