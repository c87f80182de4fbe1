/*
 * Loads and shows a full-screen interstitial through the mediation SDK for the
 * BaseFullScreenVideoAd interface. init stores the activity and position id and loads at once, and
 * this object serves as both the load callback and the show listener. Load and show errors
 * schedule a reload whose delay grows by 5 s per error, starting at 10 s and returning to 10 s
 * after a successful load. Closing the ad reports to the caller's listener and starts loading the
 * next ad.
 */
package com.velvabex.gromore;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.reward.RewardItem;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdListener;
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback;
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil;
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull;
import com.velvabex.admanager.ad.BaseFullScreenVideoAd;
import com.velvabex.kutils.KConfig;

public class GroMoreFullScreenVideoAd extends BaseFullScreenVideoAd implements GMInterstitialFullAdLoadCallback, GMInterstitialFullAdListener {
    private GMInterstitialFullAd mAd;

    private GMAdSlotInterstitialFull getAdSlot() {
        int orientation; //屏幕方向

        // Portrait passes 1. Landscape and undefined orientation pass 2.
        orientation = mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT ? 2 : 1;

        // Uses default pass-through options for the mediated networks and the OpenId from KConfig
        // as the user id.
        return new GMAdSlotInterstitialFull.Builder()
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build()) // 优量汇配置参数透传
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build()) // 百度配置参数透传
                .setUserID(KConfig.getString("OpenId",""))//用户id
                .setOrientation(orientation)//设置横竖屏
                .build();
    }

    private void loadAd() {
        mAd = new GMInterstitialFullAd(mActivity,adPosId);
        mAd.loadAd(getAdSlot(),this);
    }

    @Override
    public void init(Activity activity, String adUnitId) {
        this.adPosId = adUnitId;
        this.mActivity = activity;

        loadAd();
    }

    /**
     * Reload delay in ms: successive errors wait 10000, 15000, 20000 and so on with no upper
     * bound, until onInterstitialFullAdLoad resets it.
     */
    private long mReloadDelayTime = 10000;

    @Override
    protected void onError(int code, String message) {
        super.onError(code, message);

        // Error code 40006 skips the scheduled reload and calls checkPlayStatus instead.
        if(code == 40006) {
            checkPlayStatus();
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(()-> loadAd(),mReloadDelayTime);
            mReloadDelayTime += 5000;
        }
    }

    @Override
    public void onAdLeftApplication() {}

    @Override
    public void onAdOpened() {}

    @Override
    public void onInterstitialFullLoadFail(@NonNull AdError adError) {
        onError(adError.code, adError.message);
    }

    @Override
    public void onInterstitialFullCached() {}

    @Override
    public void onInterstitialFullAdLoad() {
        mReloadDelayTime = 10000;
        sendOnLoadEvent();
    }

    @Override
    public void onInterstitialFullShow() {
        // The pre-bid eCPM is clamped at 0 and truncated, e.g. "-1" gives 0 and "8.9" gives 8;
        // adListener here is the one stored by show.
        ecpm = (int)Math.max( 0 , Float.parseFloat(mAd.getShowEcpm().getPreEcpm()));
        sendOnShowEvent();
        adListener.onShow(ecpm);
    }

    @Override
    public void onInterstitialFullShowFail(@NonNull AdError adError) {
        onError(adError.code, adError.message);
    }

    @Override
    public void onInterstitialFullClick() {
        sendOnClickEvent();
    }

    @Override
    public void onInterstitialFullClosed() {
        // The listener is cleared after the close report, so the next ad needs a new show call to
        // get one; the next ad starts loading at once.
        adListener.onClose(ecpm);
        adListener = null;
        loadAd();
    }

    @Override
    public void onSkippedVideo() {}

    @Override
    public void onVideoComplete() {}

    @Override
    public void onVideoError() {}

    @Override
    public void onRewardVerify(@NonNull RewardItem rewardItem) {}

    @Override
    public void show(String adPosID, Activity activity, AdListener adListener) {
        // Shows only a loaded ad that reports ready; otherwise the call is dropped and the
        // listener is not stored. The ad is shown in the activity given to init, not the one
        // passed here.
        if(mAd != null && mAd.isReady()) {
            this.adListener = adListener;
            mAd.setAdInterstitialFullListener(this);
            mAd.showAd(mActivity);
        }
    }

    private void checkPlayStatus() {
    }
}
