/*
 * Shows a bottom-centred banner from the mediation SDK above the activity's content. init adds an
 * invisible container that covers the content and defers loading until the SDK's config callback
 * fires. loadAd sizes the slot from the screen's shorter side, retries after a configured delay on
 * failure, and on success places the banner view in the container. show makes the container
 * visible and scales and offsets the banner to fit a requested box, while hide only makes it
 * invisible again and keeps the loaded view.
 */
package com.velvabex.gromore;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.msdk.api.banner.TTAdBannerListener;
import com.bytedance.msdk.api.banner.TTAdBannerLoadCallBack;
import com.bytedance.msdk.api.banner.TTBannerViewAd;
import com.velvabex.admanager.ad.BaseBannerAd;
import com.velvabex.gameenginehelper.GameEngineHelper;
import com.velvabex.kutils.KConfig;
import com.velvabex.kutils.KUtils;

public class GroMoreBannerAd extends BaseBannerAd implements TTAdBannerListener {
    private TTBannerViewAd mAd;

    private View mAdView;
    /**
     * Banner size in dp, set in loadAd; show divides by these values but only runs once mAdView
     * exists, which is after loadAd has set them.
     */
    private int adWidth = 0;
    private int adHeight = 0;

    @Override
    public void onAdClicked() {
        sendOnClickEvent();
    }

    @Override
    public void onAdOpened() {
        log("banner ad opened.");
    }

    @Override
    public void onAdClosed() {
        sendOnCloseEvent();
    }

    @Override
    public void onAdLeftApplication() {
        log("banner left application");
    }

    /**
     * The pre-bid eCPM string is parsed as a float and truncated toward zero, e.g. "12.7" becomes
     * 12, before the earn event is sent.
     */
    @Override
    public void onAdShow() {
        sendOnShowEvent();
        ecpm = (int) Float.parseFloat(mAd.getPreEcpm());
        sendOnEarnEvent();
    }

    @Override
    public void onAdShowFail(AdError adError) {

    }

    @Override
    public void init(Activity activity, String adUnitId) {
        this.mActivity = activity;
        this.adPosId = adUnitId;
        mAdContainer = new FrameLayout(mActivity);
        ViewGroup.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        ((FrameLayout.LayoutParams) mLayoutParams).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mAdContainer.setLayoutParams(mLayoutParams);

        // The container covers the whole content area; the banner sits at its bottom by gravity
        // and is moved by the translations set in show.
        activity.addContentView(mAdContainer,mLayoutParams);

        // Stays invisible until show is called; the load is registered on the SDK's config
        // callback so the banner is requested only after configuration is ready.
        mAdContainer.setVisibility(View.INVISIBLE);


        //load ad
        TTMediationAdSdk.registerConfigCallback(()-> loadAd());
    }

    @Override
    public void hide() {
        // Posted to the UI thread because callers may be on another thread; the loaded banner view
        // is kept.
        mActivity.runOnUiThread(() -> mAdContainer.setVisibility(View.INVISIBLE));
    }

    private void loadAd() {
        mAd = new TTBannerViewAd(mActivity, adPosId);
        mAd.setRefreshTime(30);
        mAd.setAllowShowCloseBtn(false);
        mAd.setTTAdBannerListener(this);
        // 广告宽度取屏幕短边（dp），高度为宽度的四分之一
        int orientation = GameEngineHelper.getGameActivity().getResources().getConfiguration().orientation;

        // Portrait uses the width and other orientations use the height, taking the shorter side
        // either way; e.g. a 1080 px wide portrait screen at density 3 gives 360 dp wide and 90 dp
        // high.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            adWidth = KUtils.px2dip(mActivity,mActivity.getResources().getDisplayMetrics().widthPixels);
        }else {
            adWidth = KUtils.px2dip(mActivity,mActivity.getResources().getDisplayMetrics().heightPixels);
        }

        // Integer division, so a 375 dp width gives 93 dp.
        adHeight = adWidth / 4;
        AdSlot adSlot = new AdSlot.Builder()
                .setAdStyleType(1)
                .setBannerSize(6)

                .setImageAdSize(adWidth,adHeight)

                .build();

        mAd.loadAd(adSlot, new TTAdBannerLoadCallBack(){

            @Override
            public void onAdFailedToLoad(AdError adError) {
                onError(adError.code, adError.message);
                // Retries with no limit after AdRetryInterval seconds, default 10, so 10000 ms;
                // each retry builds a new TTBannerViewAd.
                new Handler(Looper.getMainLooper()).postDelayed(()-> loadAd(),KConfig.getMMKV().getInt("AdRetryInterval",10) * 1000);
            }

            @Override
            public void onAdLoaded() {
                sendOnLoadEvent();
                // Earlier children are removed first so the container holds at most one banner.
                mAdContainer.removeAllViews();
                mAdView = mAd.getBannerView();
                if (mAdView != null) {
                    int gravity = Gravity.BOTTOM;
                    FrameLayout.LayoutParams mLayoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    mLayoutParams.gravity = gravity | Gravity.CENTER_HORIZONTAL;
                    mAdView.setLayoutParams(mLayoutParams);
                    mAdContainer.addView(mAdView);
                }
            }
        });
    }

    /**
     * x, y, width and height are in pixels, and width and height are converted to dp to compare
     * with the ad size. The call does nothing until a banner view has loaded.
     */
    @Override
    public void show(int x, int y, int width, int height) {
        if(mAdView != null) {
            mActivity.runOnUiThread(() -> {

                mAdContainer.setVisibility(View.VISIBLE);
                // Scale starts at 1 and can only shrink, e.g. a 180 dp wide box for a 360 dp
                // banner gives 0.5; a width or height of zero or less adds no limit.
                float scale = 1.f;
                if(width > 0) {
                    scale = Math.min(scale,(1.0f * KUtils.px2dip(mActivity , width))/adWidth);
                }
                if(height > 0) {
                    scale = Math.min(scale,(1.0f * KUtils.px2dip(mActivity , height))/adHeight);
                }
                mAdView.setScaleX(scale);
                mAdView.setScaleY(scale);
                mAdView.setTranslationX(x);
                // Android scales about the view's centre by default, so for a view adHeight tall
                // this moves the shrunken banner down by half its lost height to keep it on the
                // bottom edge, then y lifts it up; e.g. 90 dp at density 3 is 270 px, and scale
                // 0.5 shifts it 67.5 px down.
                mAdView.setTranslationY(KUtils.dip2px(mActivity,adHeight) * (1 - scale) / 2 - y);
                // Raises the container above views added to the content after it.
                mAdContainer.bringToFront();
            });
        }
    }
}
