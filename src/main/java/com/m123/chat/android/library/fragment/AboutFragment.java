/*
 * Shows the app's About screen inside MenuActivity: static texts rendered from HTML string
 * resources, the installed version, and links that open web pages or a customer care contact
 * dialog. onCreateView builds the views, requests ads and wires click handlers in that order,
 * because the handlers attach to view fields filled by initComponents. onResume refreshes the
 * title, analytics and the host's rating, banner and interstitial handling each time the fragment
 * comes back. The host activity is cast to MenuActivity throughout, so any other host fails with a
 * ClassCastException.
 */
package com.m123.chat.android.library.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ContactHotlineDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class AboutFragment extends Fragment {

    /**
     * Application-wide manager, fetched again on every resume and passed to the native ad request.
     */
    private Manager manager;

    /**
     * Unlike the other texts, these are kept as fields because onClickListener attaches handlers
     * to them.
     */
    TextView textCustomerCareContact;
    TextView textPrivacyStatement;
    TextView textLegalNotice;
    TextView textCGU;
    TextView textCommunityCharter;

    ImageView imageViewFacebook;
    ImageView imageViewTwitter;
    ImageView imageViewInstagram;

    /**
     * Constructor
     */
    public static AboutFragment newInstance() {
        // Takes no arguments, so the fragment keeps nothing in its argument bundle.
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);

        // Needed so this fragment takes part in the options menu and onPrepareOptionsMenu is
        // called.
        setHasOptionsMenu(true);

        initComponents(root);

        //for advertising
        loadAds();

        // Must follow initComponents, which sets the fields these listeners are attached to.
        onClickListener();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read on resume so the field points to the manager the application currently holds.
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            // Records a screen view named About, with this class name as the screen class, on
            // every resume.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "About", getClass().getSimpleName());
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().
                    getString(R.string.aboutMenu)));

            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disables the activity's overflow menu item while this screen is shown.
        if (getActivity() != null)
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Init component
     */
    private void initComponents(ViewGroup root) {
        TextView textService = root.findViewById(R.id.textService);
        TextView textCustomerCareTitle = root.findViewById(R.id.textCustomerCare);
        TextView textCustomerCareAddress = root.findViewById(R.id.textCustomerCareAddress);
        textCustomerCareContact = root.findViewById(R.id.textCustomerCareContact);
        textPrivacyStatement = root.findViewById(R.id.textPrivacyStatement);
        textLegalNotice = root.findViewById(R.id.textLegalNotice);
        textCGU = root.findViewById(R.id.textCGU);
        textCommunityCharter = root.findViewById(R.id.textCommunityCharter);
        TextView textAboutApVersion = root.findViewById(R.id.textAboutApVersion);

        imageViewFacebook = root.findViewById(R.id.buttonFacebook);
        imageViewTwitter = root.findViewById(R.id.buttonTwitter);
        imageViewInstagram = root.findViewById(R.id.buttonInstagram);

        // Html.fromHtml renders any HTML markup in these string resources as styled text.
        textService.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutService)));
        textCustomerCareTitle.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutCustomerCare)));
        textCustomerCareContact.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutCustomerCareContact)));
        textPrivacyStatement.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutPrivacyStatement)));
        textLegalNotice.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutLegalNotice)));
        textCGU.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutCGU)));
        textCommunityCharter.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.aboutCommunityCharter)));

        PackageInfo pInfo = null;
        try {
            // getActivity() is not null-checked here; this runs from onCreateView, while
            // the fragment is attached.
            pInfo = ChatApplication.getInstance().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package hides the version line; the null check below hides it as well.
            pInfo = null;
            textAboutApVersion.setVisibility(View.GONE);
        }
        if (pInfo != null) {
            String version = "Version: " + pInfo.versionName;
            textAboutApVersion.setText(version);
        } else {
            textAboutApVersion.setVisibility(View.GONE);
        }

        // All nine texts, including the address and version lines that get no listener, receive
        // the app's typeface. The temporary list is cleared once the typeface is applied.
        final ArrayList<TextView> textViews = new ArrayList<TextView>(Arrays.asList(textService, textCustomerCareTitle,
                textCustomerCareAddress, textCustomerCareContact, textPrivacyStatement, textLegalNotice, textCGU,
                textCommunityCharter, textAboutApVersion));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
    }

    /**
     * Load advertising
     */
    private void loadAds() {
        // Only runs while the fragment is attached, since both calls need the MenuActivity host.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            AdvertisingUtils.requestNativeAd((MenuActivity) getActivity(), manager, 14, -1);
        }
    }

    /**
     * onClickListener
     */
    private void onClickListener() {

        textPrivacyStatement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each link opens in whichever app handles ACTION_VIEW for the parsed URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyStatement_link)));
                startActivity(browserIntent);
            }
        });

        textLegalNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.legalNotice_link)));
                startActivity(browserIntent);
            }
        });

        textCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The {app_name} placeholder in the terms link is replaced with the app_name
                // string before the URL is parsed.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cgu_link).replace("{app_name}", getString(R.string.app_name))));
                startActivity(browserIntent);
            }
        });

        textCommunityCharter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.communityCharter_link)));
                startActivity(browserIntent);
            }
        });

        textCustomerCareContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked because a tap can arrive after the fragment has been detached.
                if (getActivity() != null) {

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    try {
                        ContactHotlineDialogFragment contactCustomerCareDialogFragment = ContactHotlineDialogFragment.newInstance();
                        // Any exception from creating or showing the dialog, for instance showing
                        // it after state is saved, is swallowed, so the tap then does nothing.
                        contactCustomerCareDialogFragment.show(fragmentManager, "fragment_about");
                    } catch (Exception e) {
                        // do nothing
                    }
                }
            }
        });

        imageViewFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The social network URLs come straight from string resources, with no placeholder
                // substitution.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.facebookLink)));
                startActivity(browserIntent);
            }
        });

        imageViewTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.twitterLink)));
                startActivity(browserIntent);
            }
        });

        imageViewInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ChatApplication.getInstance().getString(R.string.instagramLink)));
                startActivity(browserIntent);
            }
        });
    }


}
