/*
 * Static helpers that decide whether ads show, build Google Mobile Ads requests, load banner and
 * native ads into given containers, and forward consent answers to third-party ad SDKs.
 * isAdVisible gates ads on two subscriptions. requestBannerAd and requestNativeAd both build their
 * request through getAdmobRequest, which adds the user's location and a Madvertise custom-event
 * extras bundle chosen by an AD_* format code. Native ads get their unit id from
 * getNativeAdUnitId, keyed by a layout id and a position number, and are rendered by
 * populateNativeAdView into a freshly inflated layout. Across calls, state lives in the containers
 * passed in, the activity's nativeAd field and one banner listener shared by all banners.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.madvertise.MadvertiseCustomEventBanner;
import com.madvertise.MadvertiseCustomEventInterstitial;
import com.madvertise.MadvertiseCustomEventNativead;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.unity3d.ads.metadata.MetaData;

import java.util.Objects;

public class AdvertisingUtils {

    /**
     * Format codes understood by getAdmobRequest; any other value yields a request without a
     * custom-event extras bundle.
     */
    public static final int AD_BANNER = 1;
    public static final int AD_INTERSTITIAL = 2;
    public static final int AD_NATIVE = 3;

    //Ogury vendor ids
    public static final int OGURY_APPLOVIN_VENDOR_ID = 5;
    /**
     * Matched against the vendorSdk argument of passConsentToVendorSdk.
     */
    public static final int OGURY_MOPUB_VENDOR_ID = 12;
    public static final int OGURY_UNITY_VENDOR_ID = 16;
    /**
     * No case in passConsentToVendorSdk handles this id, so passing it there has no effect.
     */
    public static final int OGURY_FACEBOOK_VENDOR_ID = 9;

    /**
     * Checks if current user can see the ads
     */
    public static boolean isAdVisible(Manager subscriptions) {
        // Returns false as soon as either subscription is active, so holding just one of the two
        // hides ads.
        return !subscriptions.isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID))
                && !subscriptions.isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));
    }


    /**
     * Request a new admob banner ad
     */
    public static void requestBannerAd(Activity activity, Manager subscriptions, ViewGroup adFrameLayout) {
        // An empty banner unit id skips the request entirely; no subscription check is made in
        // this method.
        if (!TextUtils.isEmpty(ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_BANNER))) {
            // Posting defers the view changes to the frame's message queue, so they run on the UI
            // thread and after any pending layout pass.
            adFrameLayout.post(new Runnable() {
                @Override
                public void run() {
                    AdView mAdView = new AdView(activity);
                    mAdView.setAdUnitId(ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_BANNER));
                    // Clearing first keeps at most one banner in the frame when this is called
                    // again; the banner it held is destroyed, not only detached.
                    for (int i = 0; i < adFrameLayout.getChildCount(); i++) {
                        if (adFrameLayout.getChildAt(i) instanceof AdView) {
                            ((AdView) adFrameLayout.getChildAt(i)).destroy();
                        }
                    }
                    adFrameLayout.removeAllViews();
                    adFrameLayout.addView(mAdView);
                    // The size is set after the view is attached and before loadAd, since an
                    // AdView needs a size before it loads.
                    mAdView.setAdSize(getAdSize(activity));
                    mAdView.setAdListener(adListenerOnAdmobBanner);
                    mAdView.loadAd(getAdmobRequest(subscriptions, AD_BANNER));
                }
            });
        }
    }

    /**
     * Ad Listeners for Admob Banner ad
     */
    private static final AdListener adListenerOnAdmobBanner = new AdListener() {

        @Override
        public void onAdLoaded() {
        }

        // Only load failures produce output, because the other callbacks are empty. This one
        // listener instance is shared by every banner this class loads.
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError adRequestError) {
            String errorLog = String.format(
                    "Admob Banner onAdFailedToLoad: '%s', '%s', '%s', '%s'",
                    adRequestError.getDomain(), adRequestError.getCode(), adRequestError.getMessage(), adRequestError.getCause());
            Log.e("AdvertisingUtils", errorLog);
        }

        @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
        }
    };

    /**
     * Get the size of the admob ads
     */
    private static AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to density-independent pixels, truncating. For
        // example, 1080 px at density 2.625 gives 411 dp, which becomes the anchored adaptive
        // banner width for the current orientation.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Returns an admob request based on user informations and the ad format
     */
    public static AdRequest getAdmobRequest(Manager subscriptions, int adformat) {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // A null manager or user simply leaves the request without a location.
        if (subscriptions != null) {
            User user = subscriptions.getUser();
            if (user != null) {
                if (user.isGpsCoordinate()) {
                    Location location = new Location("UserLocation");
                    // Latitude and longitude are stored as strings. Double.parseDouble throws
                    // NumberFormatException on non-numeric text and NullPointerException on null,
                    // and either exception propagates out of this method.
                    location.setLatitude(Double.parseDouble(user.getLatitude()));
                    location.setLongitude(Double.parseDouble(user.getLongitude()));
                    adRequestBuilder.setLocation(location);
                }
            }
        }

        //Consent flag bundle for the Madvertise custom events
        Bundle extras = new Bundle();
        // The same fixed value is sent for every format and every user.
        extras.putString("consentFlag", "2");

        // The bundle is keyed by the custom-event class of the requested format, so only that
        // format's adapter receives it. Unknown formats fall through with no bundle added.
        switch (adformat) {
            case AD_BANNER:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventBanner.class, extras);
                break;
            case AD_INTERSTITIAL:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventInterstitial.class, extras);
                break;
            case AD_NATIVE:
                adRequestBuilder.addCustomEventExtrasBundle(MadvertiseCustomEventNativead.class, extras);
                break;
        }

        return adRequestBuilder.build();
    }

    /**
     * Request native ad for specific layout and number
     */
    public static void requestNativeAd(final MenuActivity activity, Manager subscriptions, int layoutId, int number) {
        String adunitId = getNativeAdUnitId(layoutId, number);
        // Return if ads ID is not set or if ads are disable (hide ads user subscription set to true)
        if (TextUtils.isEmpty(adunitId) || !isAdVisible(subscriptions)) {
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(activity, adunitId);
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {

                // The native ad the activity held before is destroyed before it is replaced, so at
                // most one stays referenced and its SDK resources are released.
                if (activity.nativeAd != null) {
                    activity.nativeAd.destroy();
                }
                activity.nativeAd = nativeAd;

                FrameLayout frameLayout =
                        activity.findViewById(R.id.frameLayoutNativeAd);
                // Inflated without a parent, so the layout's root must be a NativeAdView for the
                // cast to succeed.
                NativeAdView adView = (NativeAdView) activity.getLayoutInflater().inflate(R.layout.ad_native, null);
                populateNativeAdView(nativeAd, adView);

                // If the activity's layout has no frameLayoutNativeAd, the ad is still kept in
                // activity.nativeAd but never shown.
                if (frameLayout != null) {
                    frameLayout.removeAllViews();
                    frameLayout.addView(adView);
                }
            }

        });

        // Video creatives start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        // Failures are only logged; no retry is made, and the frame keeps whatever it showed
        // before.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adRequestError) {
                String errorLog = String.format(
                        "Admob Native onAdFailedToLoad: '%s', '%s', '%s', '%s'",
                        adRequestError.getDomain(),
                        adRequestError.getCode(),
                        adRequestError.getMessage(),
                        adRequestError.getCause());
                Log.e("Advertising utils", errorLog);
            }
        }).build();
        // Each call builds a new AdLoader, which loads a single ad.
        adLoader.loadAd(getAdmobRequest(subscriptions, AD_NATIVE));
    }

    /**
     * Populates a {@link NativeAdView} object with data from a given
     * {@link NativeAd}.
     *
     * @param nativeAd               the object containing the ad's assets
     * @param adView the view to be populated
     */
    private static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Each asset view must be registered with the NativeAdView before its getter is used
        // below. A layout missing one of these ids makes the matching requireNonNull throw
        // NullPointerException.
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));


        // The headline is guaranteed to be in every NativeAd.
        ((TextView) Objects.requireNonNull(adView.getHeadlineView())).setText(nativeAd.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        Objects.requireNonNull(adView.getMediaView()).setMediaContent(nativeAd.getMediaContent());

        // The same pattern repeats for every optional asset below: the view is GONE when the ad
        // lacks that asset, otherwise it is VISIBLE with the value set.
        if (nativeAd.getBody() == null) {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            Objects.requireNonNull(adView.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(adView.getIconView())).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getPriceView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(adView.getStoreView()).setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            Objects.requireNonNull(adView.getStarRatingView()).setVisibility(View.GONE);
        } else {
            ((RatingBar) Objects.requireNonNull(adView.getStarRatingView()))
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            Objects.requireNonNull(adView.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(adView.getAdvertiserView())).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Tells the Google Mobile Ads SDK that the native ad view is populated with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Get native ads unit id based on fragment or layout position
     */
    public static String getNativeAdUnitId(int layoutId, int number) {
        // Returns null when the layout id or position has no mapping, and requestNativeAd then
        // skips the request.
        String adId = null;
        switch (layoutId) {
            //Conversation fragment
            case 7:
                // Only positions 3 and 9 get an ad in this layout; any other number leaves adId
                // null.
                switch (number) {
                    case 3:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_CONVERSATIONS);
                        break;
                    case 9:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_CONVERSATIONS);
                        break;
                }
                break;
            //New messages Fragment
            case 6:
                switch (number) {
                    case 3:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_NEWMESSAGES);
                        break;
                    case 9:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_NEWMESSAGES);
                        break;
                }
                break;
            //Searched Users fragment
            case 5:
                // Any number up to 2, including zero and negatives, maps to the first slot, while
                // 17 and 32 map to the second and third. For example, number 10 returns null.
                if (number <= 2) {
                    adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_SEARCHEDUSERS);
                } else if (number == 17) {
                    adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_SEARCHEDUSERS);
                } else if (number == 32) {
                    adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE3_SEARCHEDUSERS);
                }
                break;
            //Matches/favorites fragment
            case 0:
            // Layout ids 0, 1 and 2 share one set of unit ids, placed at exactly positions 2, 17
            // and 32.
            case 1:
            case 2:
                switch (number) {
                    case 2:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE1_USERS);
                        break;
                    case 17:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE2_USERS);
                        break;
                    case 32:
                        adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE3_USERS);
                        break;
                }
                break;
            //Account Settings fragment
            case 122:
                // The account-settings, settings and about layouts ignore number and return the
                // same unit id for any position.
                adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_SETTINGS_ACCOUNT);
                break;
            //Settings fragment
            case 12:
                adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_SETTINGS);
                break;
            //About Fragment
            case 14:
                adId = ChatApplication.getInstance().getResources().getString(R.string.ADMOB_ADS_ID_NATIVE_ABOUT);
                break;
        }
        return adId;
    }

    /**
     * Pass the user answer about consent to third party sdk
     */
    public static void passConsentToVendorSdk(Activity activity, int vendorSdk, boolean consent) {
        // Vendor ids without a case, including OGURY_FACEBOOK_VENDOR_ID, are silently ignored.
        switch (vendorSdk) {
            case AdvertisingUtils.OGURY_MOPUB_VENDOR_ID:
                PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
                // When no manager is available, the consent answer is not forwarded to MoPub.
                if (personalInformationManager != null) {
                    if (consent) {
                        personalInformationManager.grantConsent();
                    } else {
                        personalInformationManager.revokeConsent();
                    }
                }
                break;
            case AdvertisingUtils.OGURY_APPLOVIN_VENDOR_ID:
                AppLovinPrivacySettings.setHasUserConsent(consent, activity);
                break;
            case AdvertisingUtils.OGURY_UNITY_VENDOR_ID:
                MetaData gdprMetaData = new MetaData(activity);
                // The value is stored only once commit is called on the metadata object.
                gdprMetaData.set("gdpr.consent", consent);
                gdprMetaData.commit();
                break;
        }
    }
}
