/*
 * Adapts the mediation SDK to the BaseAdSdk interface. The constructor initializes the SDK with
 * the app id, the app name from KConfig, debug and test flags, and privacy overrides. initAd
 * creates one wrapper per ad type, destroying any earlier one first, and the show and hide methods
 * forward to those wrappers. Each show or hide call needs initAd to have run for its type first,
 * while isRewardVideoAdReady returns false when no reward wrapper exists.
 */
package com.velvabex.gromore;

import android.app.Activity;
import android.app.Application;

import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.v2.GMAdConfig;
import com.bytedance.msdk.api.v2.GMMediationAdSdk;
import com.bytedance.msdk.api.v2.GMPangleOption;
import com.bytedance.msdk.api.v2.GMPrivacyConfig;
import com.velvabex.admanager.BaseAdSdk;
import com.velvabex.admanager.ad.BaseFullScreenVideoAd;
import com.velvabex.admanager.ad.BaseRewardVideoAd;
import com.velvabex.admanager.ad.BaseSplashAd;
import com.velvabex.admanager.model.AdType;
import com.velvabex.admanager.model.AppAdInfo;
import com.velvabex.kutils.KConfig;
import com.velvabex.logutils.KLog;

public class GroMoreAdSdk extends BaseAdSdk {
    public GroMoreAdSdk(Application application, AppAdInfo appAdInfo, boolean debug) {
        adInfo = appAdInfo;
        KLog.d("GroMore"," ad sdk appid:%s version:%s", appAdInfo.appId, TTMediationAdSdk.getSdkVersion());

        // Tells the SDK that the MAC address is empty and that phone-state access is not allowed.
        GMPrivacyConfig mGMPrivacyConfig = new GMPrivacyConfig() {
            @Override
            public String getMacAddress() {
                return "";
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }
        };

        // setOpenAdnTest takes the same debug flag as setDebug, so test mode and debug mode switch
        // together.
        GMMediationAdSdk.initialize(application, new GMAdConfig
                .Builder()
                .setAppId(appAdInfo.appId)
                .setAppName(KConfig.getString("AppName",""))//应用名称
                .setDebug(debug)
                .setOpenAdnTest(debug)
                .setPangleOption(new GMPangleOption.Builder()
                        .setIsPaid(false)
                        .setTitleBarTheme(-1)
                        .setAllowShowNotify(false)
                        .setIsUseTextureView(true)
                        .setNeedClearTaskReset()
                        .build()
                )
                .setPrivacyConfig(mGMPrivacyConfig)
                .build());
    }

    @Override
    public void hideNativeAd() {
        mNativeAd.hide();
    }

    @Override
    public boolean isRewardVideoAdReady() {
        // Readiness is read through the GroMore wrapper, so the field is cast to it; the result is
        // false before initAd has created a reward wrapper.
        if(mRewardVideoAd!=null) {
            return ((GroMoreRewardVideoAd) mRewardVideoAd).isAdReady();
        }
        return false;
    }

    @Override
    public void showSplashAd(Activity activity, String adPosID, BaseSplashAd.AdListener adListener) {
        mSplashAd.show(adPosID,activity,adListener);
    }

    @Override
    public void showRewardVideoAd(Activity activity, String adPosID, BaseRewardVideoAd.AdListener adListener) {
        mRewardVideoAd.show(adPosID,activity,adListener);
    }

    @Override
    public void showBannerAd(int x,int y, int width, int height) {
        mBannerAd.show(x,y,width,height);
    }

    @Override
    public void hideBanner() {
        mBannerAd.hide();
    }

    @Override
    public void showInterstitialAd(Activity activity, String adPosID) {
        mInterstitialAd.show(adPosID,activity);
    }

    @Override
    public void showFullScreenVideoAd(Activity activity, String adPosID, BaseFullScreenVideoAd.AdListener adListener) {
        mFullScreenVideoAd.show(adPosID,activity,adListener);
    }

    @Override
    public void showNativeAd(int x , int y , int width , int height) {
        mNativeAd.show(x,y,width,height);
    }

    @Override
    public void initAd(AdType adType, Activity activity,String adPosID) {
        KLog.d("GroMore"," 初始化广告 类型:%s ID:%s",adType.name(),adPosID);
        // Each case destroys the previous wrapper of that type before replacing the field, then
        // creates a new one and inits it with the given activity and position id, so repeated
        // calls keep one wrapper per type. A value not listed falls through the switch with no
        // effect.
        switch (adType) {
            case BannerAd:
                if(mBannerAd != null) {
                    mBannerAd.destroy();
                    mBannerAd = null;
                }
                mBannerAd = new GroMoreBannerAd();
                mBannerAd.init(activity,adPosID);
                break;
            case RewardVideoAd:
                if(mRewardVideoAd != null) {
                    mRewardVideoAd.destroy();
                    mRewardVideoAd = null;
                }
                mRewardVideoAd = new GroMoreRewardVideoAd();
                mRewardVideoAd.init(activity,adPosID);
                break;
            case InterstitialAd:
                if(mInterstitialAd != null) {
                    mInterstitialAd.destroy();
                    mInterstitialAd = null;
                }
                mInterstitialAd = new GroMoreInterstitialAd();
                mInterstitialAd.init(activity,adPosID);
                break;
            case FullScreenVideoAd:
                if(mFullScreenVideoAd != null) {
                    mFullScreenVideoAd.destroy();
                    mFullScreenVideoAd = null;
                }
                mFullScreenVideoAd = new GroMoreFullScreenVideoAd();
                mFullScreenVideoAd.init(activity,adPosID);
                break;
            case SplashAd:
                if(mSplashAd != null) {
                    mSplashAd.destroy();
                    mSplashAd = null;
                }
                mSplashAd = new GroMoreSplashAd();
                mSplashAd.init(activity,adPosID);
                break;
            case NativeAd:
                if(mNativeAd != null) {
                    mNativeAd.destroy();
                    mNativeAd = null;
                }
                mNativeAd = new GroMoreNativeAd();
                mNativeAd.init(activity,adPosID);
                break;
        }
    }
}
