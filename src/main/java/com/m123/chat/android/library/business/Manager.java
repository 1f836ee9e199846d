/*
 * Keeps the signed-in user's session state and local caches: the user bean, session identifier,
 * buddy and blocked lists, dialogs, countries and billing SKU details. Each app action becomes a
 * request object from the http packages, built with the configuration id and, where needed, the
 * session id, then sent synchronously or asynchronously. login must run first, because it sets the
 * session identifier, the user and the contact lists that almost every later call reads or
 * updates; connectToLive then stores the user's volatile id. Replies come back as error codes,
 * with 0 meaning success throughout, and are merged into the cached state; for example,
 * updateDialogs folds incoming messages into the dialog table that the counters and ordered lists
 * later walk. The sign-in and configuration methods wrap these blocking calls in RxJava Singles,
 * so callers choose the thread they run on.
 */
package com.m123.chat.android.library.business;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.selector.SelectorDialog;
import com.m123.chat.android.library.http.GetConfiguration;
import com.m123.chat.android.library.http.GetCountries;
import com.m123.chat.android.library.http.GetDepartments;
import com.m123.chat.android.library.http.IsAllowedToConnect;
import com.m123.chat.android.library.http.IsIPAddressBlocked;
import com.m123.chat.android.library.http.Localization;
import com.m123.chat.android.library.http.SendMailHotline;
import com.m123.chat.android.library.http.contact.AddContact;
import com.m123.chat.android.library.http.contact.DeleteContact;
import com.m123.chat.android.library.http.contact.GetContacts;
import com.m123.chat.android.library.http.live.ConnectToLive;
import com.m123.chat.android.library.http.live.DeleteDescriptionProfile;
import com.m123.chat.android.library.http.live.GetUserToLive;
import com.m123.chat.android.library.http.live.GetUsersAndBotsWithCriteriaToLive;
import com.m123.chat.android.library.http.live.GetUsersCounterWithCriteriaToLive;
import com.m123.chat.android.library.http.live.UpdateGPSCoordinatesToLive;
import com.m123.chat.android.library.http.live.message.DeleteDialog;
import com.m123.chat.android.library.http.live.message.GetMessages;
import com.m123.chat.android.library.http.live.message.GetNewMessagesCounter;
import com.m123.chat.android.library.http.live.message.MarkMessageAsRead;
import com.m123.chat.android.library.http.live.message.ReportAbuseMessageToModeration;
import com.m123.chat.android.library.http.live.message.SendMessage;
import com.m123.chat.android.library.http.profile.ActivationProfileReminderCount;
import com.m123.chat.android.library.http.profile.CheckDnsForEmail;
import com.m123.chat.android.library.http.profile.CreateProfile;
import com.m123.chat.android.library.http.profile.DeletePictureProfile;
import com.m123.chat.android.library.http.profile.DeleteProfile;
import com.m123.chat.android.library.http.profile.GetPicureProfileCensored;
import com.m123.chat.android.library.http.profile.GetProfile;
import com.m123.chat.android.library.http.profile.GetProfileIdentifiers;
import com.m123.chat.android.library.http.profile.GetProfileState;
import com.m123.chat.android.library.http.profile.IsEmailDomainValid;
import com.m123.chat.android.library.http.profile.LoginProfile;
import com.m123.chat.android.library.http.profile.LogoutProfile;
import com.m123.chat.android.library.http.profile.ReportAbuseToModeration;
import com.m123.chat.android.library.http.profile.SendIdentifiersProfile;
import com.m123.chat.android.library.http.profile.UpdatePersonalInformationsProfile;
import com.m123.chat.android.library.http.profile.UpdateProfile;
import com.m123.chat.android.library.http.profile.UploadContent;
import com.m123.chat.android.library.http.profile.album.DeclareContentToPictureProfile;
import com.m123.chat.android.library.http.profile.album.DeleteContentAlbum;
import com.m123.chat.android.library.http.profile.album.MoveContentAlbum;
import com.m123.chat.android.library.http.rtdn.GetLastRTDNProductsState;
import com.m123.chat.android.library.http.rtdn.SetRTDNPurchaseToken;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.GPSUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Ignored;
import com.m123.chat.android.library.view.PictureLoader;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Manager holds the data (beans...) for the communication with the server
 */
public class Manager {
    /**
     * The signed-in user, replaced on every login; profile update methods change it only after the
     * server answers 0, so it mirrors the server's last accepted state.
     */
    private User user;
    /**
     * Country list cached by getCountries; it is fetched again only while null or empty, and
     * buildUser and updateCountryLabelUser read it to fill missing country labels.
     */
    private ArrayList<Country> countries;
    /**
     * Departments of the last country passed to getDepartments; every call replaces this list.
     */
    private ArrayList<Department> departments;
    /**
     * Null until login stores the server's session id; every session-bound request reads it, and
     * logout and getNewMessagesCounter skip their request while it is empty.
     */
    private String sessionIdentifier = null;
    private Configuration configuration;
    /**
     * Sum of unread messages over the dialogs accepted by the selector, recomputed from zero by
     * each call to getDialogsFilteredWithNewMessages.
     */
    private int nbNewMessagesFiltered = 0;
    /**
     * Contents returned by the last upload or declaration; each upload resets it to null before
     * sending, so it never holds results from an earlier upload.
     */
    private List<Content> contentsUploaded = null;
    /**
     * Set by updateDialogs to whether the dialog that matches currentDialog still has unread
     * messages; it keeps its last value when no such dialog is connected.
     */
    private boolean newMsgInCurrentDialog = false;
    private int nbNewFollowers = 0;

    /**
     * Persistent ids of the user's buddies; login, getContacts and addContact rebuild or extend
     * it, and isBuddy checks membership by string equality.
     */
    private final ArrayList<String> buddies = new ArrayList<>();
    /**
     * Persistent ids of blocked users, kept like buddies; addContact removes an id from one list
     * before adding it to the other, so an id is moved between the two rather than placed in both.
     */
    private final ArrayList<String> blockedUsers = new ArrayList<>();

    /**
     * Dialog shown on screen; sendMessage(Handler, String, Content) sends only to its other user,
     * and updateDialogs leaves its unread messages out of the global count.
     */
    private Dialog currentDialog = null;
    private String configurationId;

    /**
     * Subscription SKU details keyed by product id; isSubscribed and updateSubscribed read and
     * write the subscribed flag of its entries.
     */
    private LinkedHashMap<String, BillingSkuDetails> billingSkusDetails;
    private boolean userFromSns = false;

    /**
     * Users from the last successful page of the live search; each page replaces the list instead
     * of appending to it.
     */
    private ArrayList<User> usersWithCriteriaToLive;

    /**
     * Last location read by refreshLocation; getLatitude, getLongitude, getUrlRedirectIfNotAllowed
     * and getCountryAndSubdivision all read it, so it should be refreshed before those are used.
     */
    private UserLocation userLocation;

    /**
     * Dialogs keyed by the other user's persistent id; Hashtable methods are synchronized on the
     * table, and deleteDialog also locks the table explicitly around its removal.
     */
    private final Hashtable<String, Dialog> dialogs = new Hashtable<>();

    /**
     * The configuration id is fixed for the manager's lifetime and is sent with every request; the
     * SKU details are loaded once here, because setBillingSkusDetails only fills the map while it
     * is null.
     */
    public Manager(String configurationId) {
        this.configurationId = configurationId;
        setBillingSkusDetails();
    }

    /**
     * Runs two blocking checks in order: the DNS check comes first and the domain check is sent
     * only when it passes, so a failed DNS check returns false without a second request.
     */
    public boolean checkDnsAndDomainEmailValid(String email) {
        CheckDnsForEmail checkDnsForEmail = new CheckDnsForEmail(configurationId, email);
        checkDnsForEmail.synchronousSend();
        if (checkDnsForEmail.isDnsValid()) {
            IsEmailDomainValid isEmailDomainValid = new IsEmailDomainValid(configurationId, email);
            isEmailDomainValid.synchronousSend();
            return isEmailDomainValid.isDomainValid();
        }
        return false;
    }

    /**
     * Sends the creation request synchronously and returns the request object itself, so the
     * caller reads the error code and any returned data from it; no manager state is changed.
     */
    public CreateProfile createProfile(String nickNameProfile, String passwordProfile, String emailProfile, int sex, Date birthDate, String countryIso3, String departmentId, boolean hasAcceptedEmail, int searchSex, int searchType, int datingType, boolean userFromSns) {
        CreateProfile createProfile = new CreateProfile(configurationId, nickNameProfile, passwordProfile, emailProfile, sex, birthDate, countryIso3, departmentId, hasAcceptedEmail, searchSex, searchType, datingType, userFromSns);
        createProfile.synchronousSend();
        return createProfile;
    }

    /**
     * Fetches the configuration first, and only when that succeeds tries to log in with the stored
     * credentials. A failed configuration result is passed through unchanged. An auto-login call
     * whose preference is off ends with result 4002. Missing or empty stored nickname or password
     * ends with CallResult.empty(). Otherwise the work is delegated to the identifier overload.
     * Nothing runs until the returned Single is subscribed.
     */
    public Single<CallResult> signInUser(final AppPreferences appPreferences, final Resources res, final boolean autologin) {
        return getConfigurationApplicationSingle().flatMap(new Function<CallResult, SingleSource<CallResult>>() {
            @Override
            public SingleSource<CallResult> apply(CallResult callResult) throws Exception {
                if(callResult.isSuccess()) {
                    if(autologin && !appPreferences.getBooleanPrefs("PREFERENCES_AUTO_LOGIN")) {
                        return Single.just(CallResult.withResult(4002));
                    }

                    String nickname = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
                    String password = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
                    if(!TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(password)) {
                        UserIdentifiers ui = new UserIdentifiers(nickname, password);
                        return signInUser(ui, res);
                    }

                    return Single.just(CallResult.empty());
                }
                return Single.just(callResult);
            }
        });
    }

    /**
     * Login and live connection run inside fromCallable, so they block whichever scheduler
     * subscribes. A login error code other than 0 is returned as is. Any exception, including one
     * thrown while connecting, becomes result 1.
     */
    public Single<CallResult> signInUser(final UserIdentifiers userIdentifiers, final Resources res) {
        return Single.fromCallable(new Callable<CallResult>() {
            @Override
            public CallResult call() throws Exception {
                try {
                    int result = login(userIdentifiers.getNickname(), userIdentifiers.getPassword());

                    if(result == 0) {
                        return connectUser();
                    } else {
                        return CallResult.withResult(result);
                    }
                } catch (Exception e) {
                    return CallResult.withResult(1);
                }
            }
        });
    }

    /**
     * Connects with the last refreshed location, or null coordinates when refreshLocation never
     * ran; any non-zero error code from the live connection is reduced to result 1, so callers
     * can't tell connection errors apart.
     */
    private CallResult connectUser() {
        int result = connectToLive(getLatitude(), getLongitude());

        if(result == 0) {
            return CallResult.success();
        }
        return CallResult.withResult(1);
    }

    /**
     * Loads the configuration when subscribed; even when the request reports 0, a missing
     * configuration forces result 2, so success always means getConfiguration() is non-null
     * afterwards.
     */
    public Single<CallResult> getConfigurationApplicationSingle() {
        return Single.fromCallable(new Callable<CallResult>() {
            @Override
            public CallResult call() throws Exception {
                int result = getConfigurationApplication();

                if(getConfiguration() == null) {
                    result = 2;
                }

                return CallResult.withResult(result);
            }
        });
    }

    /*
     * Identification methods : login, logout, create profile, delete/update profile, get/send identifiers, ...
     */
    public int login(String nickNameProfile, String passwordProfile) {
        // One blocking request returns the user, contact lists, follower count and session id
        // together.
        LoginProfile loginProfile = new LoginProfile(configurationId, nickNameProfile, passwordProfile);
        loginProfile.synchronousSend();
        // buildUser reads the user field being replaced, so on a first login, while that field is
        // null, the server's user is stored unchanged; on a later login the distance and country
        // label are computed against the previous user.
        user = buildUser(loginProfile.getUser());

        ArrayList<User> buddyList = loginProfile.getBuddyList();
        // Both contact lists are cleared before refilling, so a login that returns no list leaves
        // them empty instead of keeping the previous session's ids.
        buddies.clear();
        if(buddyList != null && buddyList.size() > 0) {
            for (User buddy : buddyList) {
                buddies.add(buddy.getPersistentId());
            }
        }

        ArrayList<User> blackList = loginProfile.getBlackList();
        blockedUsers.clear();
        if(blackList != null && blackList.size() > 0) {
            for (User blocked : blackList) {
                blockedUsers.add(blocked.getPersistentId());
            }
        }

        nbNewFollowers = loginProfile.getNbNewFollowers();

        sessionIdentifier = loginProfile.getSessionIdentifier();

        // The session id is also saved in preferences, under PREFERENCES_SESSION_ID, alongside the
        // stored login and password.
        AppPreferences app = new AppPreferences(ChatApplication.getContext());
        app.setStringPrefs("PREFERENCES_SESSION_ID", sessionIdentifier);

        // The state above is overwritten whatever the error code is, so callers must check the
        // returned code before trusting user or sessionIdentifier.
        return loginProfile.getErrorCode();
    }

    public void refreshLocation(LocationManager locationManager) {
        this.userLocation = UserLocation.getLocation(locationManager);
    }

    /**
     * A null count from the server is read as 0 reminders.
     */
    public int getActivationProfileReminderCount() {
        ActivationProfileReminderCount apr = new ActivationProfileReminderCount(configurationId, sessionIdentifier);
        apr.synchronousSend();
        return (apr.getCount() != null) ? apr.getCount().intValue() : 0;
    }

    public int uploadPictureProfile(Bitmap bitmap) {
        // Cleared before the upload so that, whatever happens, the list afterwards holds only this
        // request's returned contents.
        contentsUploaded = null;
        UploadContent uploadPictureProfile = new UploadContent(configurationId, sessionIdentifier);
        uploadPictureProfile.uploadContent(bitmap, 0);

        contentsUploaded = uploadPictureProfile.getContents();
        return uploadPictureProfile.getErrorCode();
    }

    public int deleteProfilePicture() {
        DeletePictureProfile dpp = new DeletePictureProfile(configurationId, sessionIdentifier);
        dpp.synchronousSend();
        return dpp.getErrorCode();
    }

    public int updateDescriptionProfile(String description) {
        // Passes -1 for sex and null for the other account fields, with only the description set;
        // the cached comment is changed only when the server answers 0.
        UpdateProfile updateDescriptionProfile = new UpdateProfile(configurationId, sessionIdentifier, -1, null, null, null, null, description);
        updateDescriptionProfile.synchronousSend();

        int result = updateDescriptionProfile.getErrorCode();
        if(result == 0) {
            user.setComment(description);
        }

        return result;
    }

    public int deleteDescription() {
        DeleteDescriptionProfile ddp = new DeleteDescriptionProfile(configurationId, sessionIdentifier);
        ddp.synchronousSend();

        int result = ddp.getErrorCode();
        if(result == 0) {
            // On success the cached comment becomes an empty string rather than null, so later
            // code that reads it does not need a null check.
            user.setComment("");
        }

        return result;
    }

    public int updatePersonalInformationsProfile(int serviceType, int profileType, int sexPartener, int weight, int height) {
        UpdatePersonalInformationsProfile updateInfoPerso = new UpdatePersonalInformationsProfile(configurationId, sessionIdentifier, serviceType, profileType, sexPartener, weight, height);
        updateInfoPerso.synchronousSend();

        int result = updateInfoPerso.getErrorCode();
        if(result == 0) {
            user.setServiceType(serviceType);

            // A new DatingInformations replaces the old one, so fields other than partner sex and
            // type on the previous object are not kept.
            DatingInformations infos = new DatingInformations();
            infos.setSex(sexPartener);
            infos.setType(profileType);
            user.setDatingInformations(infos);

            user.setHeight(height);
            user.setWeight(weight);
        }

        return result;
    }

    public int updateSettingsAccount(int sex, Date birthDate, String country, String department, String password, String countryLabel, String departmentLabel) {
        // Reuses UpdateProfile with a null description; the labels are not sent and are only
        // copied into the cached user, so callers must pass labels that match the codes they send.
        UpdateProfile updateAccount = new UpdateProfile(configurationId, sessionIdentifier, sex, birthDate, country, department, password, null);
        updateAccount.synchronousSend();

        int result = updateAccount.getErrorCode();
        if(result == 0) {
            user.setSex(sex);
            user.setBirthDate(birthDate);
            user.setCountry(country);
            user.setCountryLabel(countryLabel);
            user.setDepartment(department);
            user.setDepartmentLabel(departmentLabel);
        }

        return result;
    }

    /**
     * Sends logout only while a session id exists; the session id and cached user are left as they
     * are, which is why destroy clears the lists itself.
     */
    public void logout() {
        if (!TextUtils.isEmpty(sessionIdentifier)) {
            LogoutProfile logout = new LogoutProfile(configurationId, sessionIdentifier);
            logout.synchronousSend();
        }
    }

    public int sendIdentifiers(String emailProfile) {
        SendIdentifiersProfile sendIdentifiers = new SendIdentifiersProfile(configurationId, emailProfile);
        sendIdentifiers.synchronousSend();

        return sendIdentifiers.getErrorCode();
    }

    public int deleteProfile() {
        DeleteProfile deleteProfile = new DeleteProfile(configurationId, sessionIdentifier);
        deleteProfile.synchronousSend();

        return deleteProfile.getErrorCode();
    }

    /**
     * Returns 0 without any request when no user or profile id is known, so 0 is also what callers
     * see before login.
     */
    public int getMyProfileState() {
        int profileState = 0;
        if(user != null && user.getProfileId() != null) {
            GetProfileState gps = new GetProfileState(configurationId, sessionIdentifier, user.getProfileId());
            gps.synchronousSend();
            profileState = gps.getState();
        }
        return profileState;
    }

    public boolean isProfilePictureCensored() {
        GetPicureProfileCensored gppc = new GetPicureProfileCensored(configurationId, sessionIdentifier);
        gppc.synchronousSend();
        return gppc.getCensored();
    }

    /*
     * Display methods : getUser,
     */
    public User getUserData(User selectedUser) {
        // Persistent ids that carry a positive profile id, as parsed by UserUtils, go to the VIP
        // profile lookup; all others go to the live user lookup. An empty persistent id returns
        // null without any request.
        User userData = null;

        if(!TextUtils.isEmpty(selectedUser.getPersistentId())) {
            if(UserUtils.getProfileId(selectedUser.getPersistentId()) > 0) {
                userData = getProfileVIPUser(selectedUser);
                userData = buildUser(userData);
            } else {
                userData = getUserToLive(selectedUser.getPersistentId());
                userData = buildUser(userData);
            }
        }

        return userData;
    }

    /*
     * Display methods : getUser,
     */
    public User getProfileVIPUser(User selectedUser) {
        // Fills the fetched fields into the passed user and returns that same object, not the
        // fetched one. It returns the argument untouched when its profile id is null or not
        // positive, or when the server returns no user.
        User user = null;

        if(selectedUser.getProfileId() != null) {
            if(selectedUser.getProfileId() > 0) {
                GetProfile getProfile = new GetProfile(configurationId, sessionIdentifier, selectedUser.getProfileId(), true, true, false);
                getProfile.synchronousSend();

                user = getProfile.getUser();
                if(user != null) {
                    selectedUser.setConnected(user.getConnected());
                    selectedUser.setInterests(user.getInterests());
                    selectedUser.setWithImagesInAlbums(user.getWithImagesInAlbums());
                    selectedUser.setContent(user.getContent());

                    // Album data is copied only when the freshly copied flag says albums have
                    // images, so the previous albums stay on the object otherwise.
                    if(selectedUser.getWithImagesInAlbums()) {
                        selectedUser.setShowPrivateAlbum(user.getShowPrivateAlbum());
                        selectedUser.setAlbums(user.getAlbums());
                    }

                    // When the fetched profile equals the signed-in user, the same fields are
                    // mirrored into the cached user so that both copies agree.
                    if(this.user.equals(user)) {
                        this.user.setConnected(user.getConnected());
                        this.user.setInterests(user.getInterests());
                        this.user.setWithImagesInAlbums(user.getWithImagesInAlbums());
                        this.user.setContent(user.getContent());

                        if(this.user.getWithImagesInAlbums()) {
                            this.user.setShowPrivateAlbum(user.getShowPrivateAlbum());
                            this.user.setAlbums(user.getAlbums());
                        }
                    }
                }
            }
        }

        return selectedUser;
    }

    /**
     * Returns null unless the request reports a correct code; otherwise it returns the pseudo and
     * password the server sent back for that email.
     */
    public UserIdentifiers getProfileIdentifiers(String emailProfile) {
        UserIdentifiers userIdentifiers = null;
        GetProfileIdentifiers getProfileIdentifiers = new GetProfileIdentifiers(configurationId, emailProfile);
        getProfileIdentifiers.synchronousSend();
        if(getProfileIdentifiers.isCodeOk()) {
            userIdentifiers = new UserIdentifiers(getProfileIdentifiers.getPseudo(), getProfileIdentifiers.getPassword());
        }
        return userIdentifiers;
    }

    public void moveContentAlbum(Content contentToMove, int albumStatusId) {
        // The local album is updated before the blocking request and is not rolled back if the
        // server rejects the move; the content type is sent incremented by one.
        user.moveContentAlbum(contentToMove, albumStatusId);
        MoveContentAlbum move = new MoveContentAlbum(configurationId, sessionIdentifier, user.getProfileId(), contentToMove.getDatabaseId(), albumStatusId, contentToMove.getType() + 1);
        move.synchronousSend();
    }

    public void removeContentAlbum(Content contentToRemove) {
        // The delete request is sent asynchronously and the content is removed from the local
        // album at once, without waiting for the server's answer.
        final DeleteContentAlbum delete = new DeleteContentAlbum(configurationId, sessionIdentifier, contentToRemove.getDatabaseId());
        delete.asynchronousSend();
        user.removeContentAlbum(contentToRemove);
    }

    public int declareContentToPictureProfile(Content contentToDeclare) {
        DeclareContentToPictureProfile declareContentToPictureProfile = new DeclareContentToPictureProfile(configurationId, sessionIdentifier, contentToDeclare);
        // The content returned by the request is inserted at index 0 of contentsUploaded whatever
        // the error code is, creating the list when it is null.
        declareContentToPictureProfile.synchronousSend();
        if(contentsUploaded == null) contentsUploaded = new ArrayList<>();
        contentsUploaded.add(0, declareContentToPictureProfile.getContent());
        return declareContentToPictureProfile.getErrorCode();
    }

    /**
     * Same flow as uploadPictureProfile, but targets the given album of the signed-in user with
     * the given display status.
     */
    public int uploadAlbumImage(Bitmap bitmap, int albumId, int displayStatusId) {
        contentsUploaded = null;

        UploadContent uploadAlbumImage = new UploadContent(configurationId, sessionIdentifier, user.getProfileId(), albumId, displayStatusId);
        uploadAlbumImage.uploadContent(bitmap, 0);

        contentsUploaded = uploadAlbumImage.getContents();
        return uploadAlbumImage.getErrorCode();
    }

    /**
     * Uploads from a stream with a file name rather than a bitmap; contentsUploaded is reset
     * first, as in the other uploads.
     */
    public int uploadSound(InputStream inputStream, String filename) {
        contentsUploaded = null;

        UploadContent uploadSound = new UploadContent(configurationId, sessionIdentifier, 2);
        uploadSound.uploadContent(inputStream, filename);

        contentsUploaded = uploadSound.getContents();
        return uploadSound.getErrorCode();
    }

    /*
     * Live methods : update user location, get online users
     */
    private int connectToLive() {
        // Reuses the coordinates already stored on the user, so a reconnect keeps the last known
        // position; without a user both coordinates are null.
        if(user != null) {
            return connectToLive(user.getLatitude(), user.getLongitude());
        }
        return connectToLive(null, null);
    }

    /**
     * Each coordinate overwrites the cached user's value only when it is non-null, so a null keeps
     * the old position locally while null is still sent to the server.
     */
    public int connectToLive(String latitude, String longitude) {
        if(latitude != null && user != null) {
            user.setLatitude(latitude);
        }
        if(longitude != null && user != null) {
            user.setLongitude(longitude);
        }
        ConnectToLive connect = new ConnectToLive(configurationId, sessionIdentifier, latitude,longitude, MobileUtils.getMobileIdentifier());
        connect.synchronousSend();

        // The volatile id issued by the live connection is stored on the user; send methods pass
        // it to identify the other party.
        this.user.setVolatileId(connect.getVolatileId());

        return connect.getErrorCode();
    }

    /**
     * Builds a semicolon-separated pair from the two doubles, for example 48.5 and 2.25 give
     * "48.5;2.25"; the cached user's coordinates are not changed here.
     */
    public void updateUserGPSCoordinate(double latitude, double longitude) {
        // GPS coordinate as "latitude;longitude".
        String coordinate = latitude + ";" + longitude;

        // Make the request
        UpdateGPSCoordinatesToLive updateGPSCoordinatesToLive = new UpdateGPSCoordinatesToLive(configurationId, sessionIdentifier, coordinate);
        updateGPSCoordinatesToLive.synchronousSend();

    }

    /**
     * Returns whatever user the live lookup produced, which may be null; no country label or
     * distance is added here.
     */
    public User getUserToLive(String persistendIdentification) {
        GetUserToLive userToLive = new GetUserToLive(configurationId, sessionIdentifier, persistendIdentification);
        userToLive.synchronousSend();
        return userToLive.getUser();
    }

    /**
     * Page 0 starts a new search and clears the current list even when the request then fails. On
     * success, if the current list is already larger than criteriaUser.getMax(), -100 is returned
     * and the list is kept. Otherwise the new page, with country labels filled in, replaces the
     * list, and an empty page sets it to null.
     */
    public int getUsersAndBotsWithCriteriaToLive(int page, CriteriaUser criteriaUser) {
        ArrayList<User> loadedUsersToLive;
        GetUsersAndBotsWithCriteriaToLive getUsersToLive = new GetUsersAndBotsWithCriteriaToLive(configurationId, sessionIdentifier, page, criteriaUser);
        getUsersToLive.synchronousSend();

        int errorCode = getUsersToLive.getErrorCode();
        if(page == 0) {
            if(usersWithCriteriaToLive != null && usersWithCriteriaToLive.size() > 0) {
                usersWithCriteriaToLive.clear();
            }
        }

        if(errorCode == 0) {
            loadedUsersToLive = getUsersToLive.getUsers();

            if(usersWithCriteriaToLive != null && usersWithCriteriaToLive.size() > criteriaUser.getMax()) {
                return -100;
            } else {
                if(loadedUsersToLive != null && loadedUsersToLive.size() > 0) {
                    for (int i=0; i<loadedUsersToLive.size(); i++) {
                        User user = loadedUsersToLive.get(i);
                        // updateCountryLabelUser may block on a countries request the first time
                        // it finds a missing label.
                        user = updateCountryLabelUser(user);
                        loadedUsersToLive.set(i, user);
                    }
                    usersWithCriteriaToLive = loadedUsersToLive;
                } else {
                    usersWithCriteriaToLive = null;
                }
            }
        }

        // Any error code other than 0 leaves the list as the page-0 rule left it.
        return getUsersToLive.getErrorCode();
    }

    public int getUsersWithCriteriaToLiveCounter(int profileStatusId) {
        GetUsersCounterWithCriteriaToLive getUsersCounter = new GetUsersCounterWithCriteriaToLive(configurationId, sessionIdentifier, profileStatusId);
        getUsersCounter.synchronousSend();
        // -1 marks a failed request, so a real count of 0 stays distinguishable from an error.
        return (getUsersCounter.getErrorCode() == 0) ? getUsersCounter.getCount().intValue() : -1;
    }

    /**
     * Logs in again with the stored credentials and reconnects to live with the user's stored
     * coordinates. When either step fails, the manager is torn down, the picture loader is shut
     * down if present, and the activity is finished, so callers must not use the manager
     * afterwards.
     */
    public void reconnectUser(Activity activity, PictureLoader pictureLoader) {
        AppPreferences app = new AppPreferences(ChatApplication.getContext());
        int errorCode = login(app.getStringPrefs("PREFERENCES_LOGIN"), app.getStringPrefs("PREFERENCES_PASSWORD"));
        if(errorCode == 0) {
            errorCode = connectToLive();
        }
        if(errorCode != 0) {
            destroy();
            if(pictureLoader != null) {
                pictureLoader.shutdown();
            }
            activity.finish();
        }
    }

    /**
     * Without a session id nothing is sent and the shared Ignored result is returned, so callers
     * can tell a skipped poll from a real count.
     */
    public ChatResult<Integer> getNewMessagesCounter() {
        if(!TextUtils.isEmpty(sessionIdentifier)) {
            GetNewMessagesCounter getNewMessagesCounter = new GetNewMessagesCounter(configurationId, sessionIdentifier);
            getNewMessagesCounter.synchronousSend();

            return getNewMessagesCounter.getResult();
        }

        return Ignored.instance;
    }

    /**
     * Returns the server's dialogs wrapped in a ChatResult; merging them into the table is left to
     * updateDialogs.
     */
    public ChatResult<ArrayList<Dialog>> getNewMessages() {
        // should only be send if connected and if there is connectivity.
        if (ConnectivityUtils.isConnectedAndAvailable()) {
            GetMessages getMessages = new GetMessages(configurationId, sessionIdentifier);
            getMessages.synchronousSend();
            return getMessages.getResult();
        }
        return Ignored.instance;
    }

    public void sendMessage(Handler handler, String message, Content content) {
        // Sends only to the other user of the current dialog and does nothing when there is no
        // current dialog.
        if (this.currentDialog == null || this.currentDialog.getOtherUser() == null) {
            return;
        }
        User selectedUser = this.currentDialog.getOtherUser();
        if(selectedUser != null) {
            List<Message> messages = this.currentDialog.getMessages();
            // The id of the last message in the current dialog is sent along; it stays 0 when the
            // dialog is empty or the last message has no id yet.
            long lastMessageId = 0;
            if (messages != null && messages.size() > 0) {
                Message lastMessage = messages.get(messages.size()-1);
                if (lastMessage != null && lastMessage.getId() != null) {
                    lastMessageId = lastMessage.getId();
                }
            }

            // The flag sent with the message is 1 when either the PP or the TM subscription is
            // active, and 0 otherwise.
            boolean sendingMessageToCreator = false;
            boolean isSubscribedPP = isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
            boolean isSubscribedTM = isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
            if (isSubscribedPP || isSubscribedTM) {
                sendingMessageToCreator = true;
            }

            SendMessage sendMessage = new SendMessage(configurationId, handler, sessionIdentifier, selectedUser.getVolatileId(), selectedUser.getPersistentId(), message, lastMessageId, content, selectedUser.getNickname(), (short) (sendingMessageToCreator ? 1 : 0));
            // Sent asynchronously; the result goes to the handler, and the local dialog is not
            // changed here.
            sendMessage.asynchronousSend();
        }
    }

    /**
     * Looks the dialog up in the table instead of using currentDialog, and takes the last message
     * id only when it is positive.
     */
    public void sendMessage(Handler handler, String message, User selectedUser) {
        if(selectedUser != null) {
            long lastMessageId = 0;
            Dialog dialog = getDialog(selectedUser.getPersistentId());
            if (dialog != null) {
                List<Message> messages = dialog.getMessages();
                if (messages != null && messages.size() > 0) {
                    Message lastMessage = messages.get(messages.size()-1);
                    if (lastMessage != null) {
                        if (lastMessage.getId() != null) {
                            if(lastMessage.getId() > 0)
                                lastMessageId = lastMessage.getId();
                        }
                    }
                }
            }
            // This overload sends a null target persistent id, the signed-in user's own nickname
            // and persistent id, and flag 0.
            SendMessage sendMessage = new SendMessage(configurationId, handler, sessionIdentifier, selectedUser.getVolatileId(), null, message, lastMessageId, null, user.getNickname(), (short) 0, user.getPersistentId());
            sendMessage.asynchronousSend();
        }
    }

    public void markMessageAsRead(long messageId) {
        // Fire-and-forget; local read flags are refreshed only when a later updateDialogs brings
        // the server's state back.
        final MarkMessageAsRead markMessageAsRead = new MarkMessageAsRead(configurationId, sessionIdentifier, messageId);
        markMessageAsRead.asynchronousSend();
    }

    /**
     * Merges incoming dialogs into the table. Unknown users get their dialog stored as received.
     * For known users each message is appended when the stored list does not contain it, or else
     * has its read fields copied onto the stored copy found with equals. It then returns the
     * unread count over connected users, leaving out the current dialog.
     */
    public int updateDialogs(List<Dialog> dialogs) {
        if(dialogs != null && dialogs.size() > 0) {
            for(Dialog dialog : dialogs) {
                // buildUser adds the distance and country label before the dialog is stored; a
                // null other user skips the whole dialog.
                User selectedUser = buildUser(dialog.getOtherUser());
                if (selectedUser != null) {
                    Dialog dialogCurrent = getDialog(selectedUser.getPersistentId());
                    if (dialogCurrent == null) {
                        dialog.setOtherUser(selectedUser);
                        dialog.setMessagesReadStatus();
                        addDialog(selectedUser.getPersistentId(), dialog);
                    } else {
                        for (Message message : dialog.getMessages()) {
                            if (!dialogCurrent.getMessages().contains(message)) {
                                dialogCurrent.getMessages().add(message);
                            } else {
                                int index = dialogCurrent.getMessages().indexOf(message);
                                if (index >= 0) {
                                    dialogCurrent.getMessages().get(index).setPropertyMessageStateRead(message.getPropertyMessageStateRead());
                                    dialogCurrent.getMessages().get(index).setIsRead(message.getIsRead());
                                }
                            }
                        }
                        dialogCurrent.setMessagesReadStatus();
                        // Putting the same dialog back under its key only replaces the entry with
                        // itself; the messages were already changed in place.
                        addDialog(selectedUser.getPersistentId(), dialogCurrent);
                    }
                }
            }
        }
        int nbNewMessages = 0;
        // The count is rebuilt from the whole table on every call, not only from the dialogs just
        // received. For example, unread counts of 2 and 3 with connected users, where neither is
        // the current dialog, give 5.
        if(this.dialogs.size() > 0) {
            Iterator<String> it = this.dialogs.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Dialog dialog = getDialog(key);
                if(dialog != null) {
                    User selectedUser = dialog.getOtherUser();
                    if(selectedUser != null && selectedUser.getConnected()) {
                        if(this.currentDialog == null || this.currentDialog.getOtherUser() == null || !this.currentDialog.getOtherUser().getPersistentId().equals(selectedUser.getPersistentId()))
                            nbNewMessages += dialog.getNumberOfUnreadMessage(user);
                        if(this.currentDialog != null && this.currentDialog.getOtherUser() != null && this.currentDialog.getOtherUser().getPersistentId().equals(selectedUser.getPersistentId())) {
                            // Only the dialog that matches the current one decides this flag; its
                            // unread messages never add to the returned total.
                            newMsgInCurrentDialog = (dialog.getNumberOfUnreadMessage(user) > 0);
                        }
                    }
                }
            }
        }
        if(nbNewMessages < 0)
            nbNewMessages = 0;
        return nbNewMessages;
    }

    /**
     * Returns the stored dialog for the user or a new empty one bound to that user; the new dialog
     * is not added to the table, so callers must call addDialog to keep it.
     */
    public Dialog getDialog(User selectedUser) {
        Dialog dialog = null;

        if(selectedUser != null) {
            dialog = getDialog(selectedUser.getPersistentId());
        }

        if(dialog == null) {
            dialog = new Dialog();
            dialog.setOtherUser(selectedUser);
        }

        return dialog;
    }

    /**
     * Removes the dialog locally first, then asks the server to delete it asynchronously, and
     * posts message code 999009 carrying the removed dialog when a handler is given; an unknown or
     * empty key does nothing.
     */
    public void deleteDialog(User selectedUser, Handler handler) {
        String key = selectedUser.getPersistentId();
        if(key != null && key.length() > 0) {
            Dialog dialog = this.dialogs.get(key);
            if(dialog != null) {
                synchronized (this.dialogs) {
                    this.dialogs.remove(key);
                }

                List<String> profilePersistentIds = new ArrayList<>();
                profilePersistentIds.add(key);
                final DeleteDialog delete = new DeleteDialog(configurationId, sessionIdentifier, profilePersistentIds);
                delete.asynchronousSend();

                if(handler != null) {
                    final android.os.Message message = new android.os.Message();
                    message.what = 999009;
                    message.obj = dialog;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * Collects dialogs with unread messages from connected users, putting dialogs whose last
     * message is priority at the front; Hashtable key order is unspecified, so order within each
     * group is not stable. Returns null when none qualify.
     */
    private ArrayList<Dialog> getDialogsWithNewMessages() {
        ArrayList<Dialog> dialogsListWithNewMessages = null;
        if (this.dialogs.size()>0) {
            Iterator<String> it = this.dialogs.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Dialog dialog = getDialog(key);

                if ((dialog.getNumberOfUnreadMessage(user) > 0) && dialog.getOtherUser().getConnected()) {
                    if (dialogsListWithNewMessages == null) dialogsListWithNewMessages = new ArrayList<>();
                    if (dialog.isLastMessageIsPriority()) {
                        dialogsListWithNewMessages.add(0, dialog);
                    } else {
                        dialogsListWithNewMessages.add(dialog);
                    }
                }
            }
        }
        return dialogsListWithNewMessages;
    }

    /**
     * Filters the dialogs with new messages through SelectorDialog and recomputes
     * nbNewMessagesFiltered from zero, so the counter always matches the list returned; the list
     * is null when nothing is accepted.
     */
    public ArrayList<Dialog> getDialogsFilteredWithNewMessages()  {
        ArrayList<Dialog> dialogsWithNewMessages = getDialogsWithNewMessages();
        ArrayList<Dialog> dialogsFilteredWithNewMessages = null;
        nbNewMessagesFiltered = 0;

        if (dialogsWithNewMessages != null && dialogsWithNewMessages.size() > 0) {
            // Use of the selector.
            SelectorDialog selectorDialog = new SelectorDialog();
            for(Dialog dialog : dialogsWithNewMessages) {
                if(selectorDialog.accept(dialog)) {
                    if(dialogsFilteredWithNewMessages == null) {
                        dialogsFilteredWithNewMessages = new ArrayList<>();
                    }
                    dialogsFilteredWithNewMessages.add(dialog);
                }
            }
        }

        if (dialogsFilteredWithNewMessages != null && dialogsFilteredWithNewMessages.size() > 0) {
            for(Dialog dialog : dialogsFilteredWithNewMessages) {
                nbNewMessagesFiltered += dialog.getNumberOfUnreadMessage(user);
            }
        }
        return dialogsFilteredWithNewMessages;
    }

    /**
     * Counts dialogs where the signed-in user has sent at least one message and the other user is
     * still connected.
     */
    public int getDialogsCounter() {
        int dialogsInProgressCounter = 0;
        if (this.dialogs.size()>0) {
            Iterator<String> it = this.dialogs.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Dialog dialog = getDialog(key);

                if (dialog != null && dialog.getOtherUser() != null && dialog.isAtLeastOneMessageSent(user) && dialog.getOtherUser().getConnected()) {
                    dialogsInProgressCounter ++;
                }
            }
        }
        return dialogsInProgressCounter;
    }

    /**
     * First keeps dialogs the user has written in with a connected other user, then moves those
     * with unread messages to the front. Each is inserted at index 0, so their order is reversed:
     * in-progress A with unread, B without and C with unread give C, A, B.
     */
    public ArrayList<Dialog> getDialogsInProgressOrderedByNewMessages() {
        ArrayList<Dialog> dialogsInProgress = null;
        if (this.dialogs.size()>0) {
            dialogsInProgress = new ArrayList<>();
            Iterator<String> it = this.dialogs.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Dialog dialog = getDialog(key);

                if (dialog.isAtLeastOneMessageSent(user) && dialog.getOtherUser().getConnected()) {
                    dialogsInProgress.add(dialog);
                }
            }
        }
        // Null when the table is empty or no dialog is in progress, never an empty list.
        ArrayList<Dialog> dialogsInProgressOrderedByNewMessages = null;
        if (dialogsInProgress != null && dialogsInProgress.size() > 0) {
            dialogsInProgressOrderedByNewMessages = new ArrayList<>();
            Iterator<Dialog> it = dialogsInProgress.iterator();
            while (it.hasNext()) {
                Dialog dialog = it.next();
                if (dialog.getNumberOfUnreadMessage(user) > 0) {
                    dialogsInProgressOrderedByNewMessages.add(0, dialog);
                } else {
                    dialogsInProgressOrderedByNewMessages.add(dialog);
                }
            }
        }

        return dialogsInProgressOrderedByNewMessages;
    }

    public void reportAbuseMessageToModeration(Message selectedMessage, String text) {
        // After sending the report asynchronously, the sender is blocked locally, dropped from the
        // buddies and their dialog is removed, without waiting for the server and without a
        // contact request.
        final ReportAbuseMessageToModeration reportAbuseMessageToModeration = new ReportAbuseMessageToModeration(configurationId, sessionIdentifier, selectedMessage.getId(), text);
        reportAbuseMessageToModeration.asynchronousSend();
        String persistentId = selectedMessage.getSenderPersistentIdentification();
        if(!isBlocked(persistentId)) {
            blockedUsers.add(persistentId);
        }
        if(isBuddy(persistentId)) {
            buddies.remove(persistentId);
        }
        if(getDialog(persistentId) != null) {
            dialogs.remove(persistentId);
        }
    }

    public void reportAbuseToModeration(User selectedUser, Content selectedContent) {
        // Sends the signed-in user's persistent id with the reported user and content,
        // asynchronously.
        final ReportAbuseToModeration reportAbuseToModeration = new ReportAbuseToModeration(configurationId, sessionIdentifier, user.getPersistentId(), selectedUser, selectedContent);
        reportAbuseToModeration.asynchronousSend();
    }

    /*
     * Contact methods : add, remove and get blacklist and buddylist
     */
    public ArrayList<User> getContacts(int list) {
        ArrayList<User> contactList;
        GetContacts getContacts = new GetContacts(configurationId, sessionIdentifier, list);
        getContacts.synchronousSend();

        if(getContacts.isCodeOk()) {
            contactList = getContacts.getUsers();
            if(contactList != null && contactList.size() > 0) {
                for (int i=0; i<contactList.size(); i++) {
                    User user = contactList.get(i);
                    user = updateCountryLabelUser(user);
                    contactList.set(i, user);
                }
            } else {
                contactList = null;
            }
        } else {
            contactList = null;
        }
        if(contactList != null) {
            if(list == 1) {
                if(blockedUsers.size() > 0) {
                    blockedUsers.clear();
                }
                for (User user : contactList) {
                    blockedUsers.add(user.getPersistentId());
                }
            } else if(list == 0) {
                if(buddies.size() > 0) {
                    buddies.clear();
                }
                for (User user : contactList) {
                    buddies.add(user.getPersistentId());
                }
            }
        }
        return contactList;
    }

    /**
     * Removes the user from the opposite local list first, which also sends a server delete for
     * VIP users. It then adds them with the profile id when known, or profile id 0 with the
     * volatile id otherwise. The local list is extended only when the server confirms.
     */
    public void addContact(int list, User selectedUser) {
        switch (list) {
            case 1:
                //Remove user from buddy list if exists
                if(isBuddy(selectedUser.getPersistentId())) {
                    removeContact(0, selectedUser, null, 0);
                }
                break;
            case 0:
                //Remove user from black list if exists
                if(isBlocked(selectedUser.getPersistentId())) {
                    removeContact(1, selectedUser, null, 0);
                }
                break;
        }
        AddContact addContact;
        if(selectedUser.getProfileId() != null) {
            addContact = new AddContact(configurationId, sessionIdentifier, list, selectedUser.getProfileId(), selectedUser.getVolatileId()); // Profile Id first.
        } else {
            addContact = new AddContact(configurationId, sessionIdentifier, list, 0, selectedUser.getVolatileId()); // Volatile id second.
        }
        addContact.synchronousSend();
        if(addContact.isCodeOk()) {
            switch (list) {
                case 1:
                    blockedUsers.add(selectedUser.getPersistentId());
                    break;
                case 0:
                    buddies.add(selectedUser.getPersistentId());
                    break;
            }
        }
    }

    /**
     * The local list entry is removed whether or not the server later agrees. The handler, when
     * given, receives eventType with the user as its object. The server is asked to delete only
     * for VIP users, using the profile id parsed from the persistent id.
     */
    public void removeContact(int list, User selectedUser, Handler handler, int eventType) {
        if(selectedUser != null && !TextUtils.isEmpty(selectedUser.getPersistentId())) {
            switch (list) {
                case 1:
                    if(blockedUsers.size() > 0) {
                        synchronized (blockedUsers) {
                            blockedUsers.remove(selectedUser.getPersistentId());
                        }
                    }
                    break;
                case 0:
                    if(buddies.size() > 0) {
                        synchronized (buddies) {
                            buddies.remove(selectedUser.getPersistentId());
                        }
                    }
                    break;
            }
        }

        if(handler != null) {
            final android.os.Message message = new android.os.Message();
            message.what = eventType;
            message.obj = selectedUser;
            handler.sendMessage(message);
        }

        if(selectedUser != null && selectedUser.isVip()) {
            final DeleteContact delete = new DeleteContact(configurationId, sessionIdentifier, list, UserUtils.getProfileId(selectedUser.getPersistentId()));
            delete.asynchronousSend();
        }
    }

    /**
     * Loads the SKU details from BillingUtils only while the map is null, so a map set through the
     * public setter is never overwritten here.
     */
    private void setBillingSkusDetails() {
        if (billingSkusDetails == null ) {
            billingSkusDetails = BillingUtils.getSubscriptionBillingSkusDetails();
        }
    }

    /**
     * True when the PP subscription product id string resource is non-empty, meaning the app
     * defines that product.
     */
    public boolean isAdvantageAvailableOnApp() {
        return !TextUtils.isEmpty(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));
    }

    /**
     * This method return if the user is subscribed to advantage product in parameter.
     * @param purchaseItem the item we want to know if the user is subscribed to
     * @return true if the user is subscribed to the item in parameter.
     */
    public boolean isSubscribed(String purchaseItem) {
        // A product id that is absent from the map, or a map not yet loaded, reads as not
        // subscribed.
        if (billingSkusDetails != null && billingSkusDetails.containsKey(purchaseItem)) {
            Objects.requireNonNull(this.billingSkusDetails.get(purchaseItem));
            return this.billingSkusDetails.get(purchaseItem).isSubscribed();
        }
        return false;
    }

    /**
     * Only changes existing entries; an unknown product id is ignored rather than added.
     */
    public void updateSubscribed(String purchaseItem, boolean isSubscribed) {
        if (this.billingSkusDetails != null && this.billingSkusDetails.containsKey(purchaseItem)) {
            Objects.requireNonNull(this.billingSkusDetails.get(purchaseItem));
            this.billingSkusDetails.get(purchaseItem).setSubscribed(isSubscribed);
        }
    }

    /**
     * This method return if the user is subscribed to all simple advantages available. Those simple advantages are the VOICE, TM and NA subscriptions.
     *
     * @return true if the user has subscribed to all simple advantages available.
     */
    public boolean isAllSimpleAdvantagesSubscribed() {
        // The checks short-circuit, so the later lookups run only while every earlier subscription
        // is active.
        boolean isAllSimpleAdvantagesSubscribed = isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));
        isAllSimpleAdvantagesSubscribed = isAllSimpleAdvantagesSubscribed && isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
        isAllSimpleAdvantagesSubscribed = isAllSimpleAdvantagesSubscribed && isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));

        return isAllSimpleAdvantagesSubscribed;
    }

    /**
     * This method return if the user is subscribed to at less one advantage.
     *
     * @return true if at least on advantage was subscribed.
     */
    public boolean isAtLeastOneAdvantageSubscribed() {
        // True when PP is active or any of VOICE, TM and NA is active.
        boolean isAtLeastOneAdvantageSubscribed = isSubscribed(ChatApplication.getInstance().getString(R.string.PP_SUBSCRIPTION_ID));

        isAtLeastOneAdvantageSubscribed = isAtLeastOneAdvantageSubscribed || isAtLeastOneSimpleAdvantageSubscribed();

        return isAtLeastOneAdvantageSubscribed;
    }

    /**
     * This method return if the user is subscribed to at less one simple advantage.
     *
     * @return true if at least on simple advantage was subscribed.
     */
    public boolean isAtLeastOneSimpleAdvantageSubscribed() {
        boolean isAtLeastOneSimpleAdvantageSubscrided = isSubscribed(ChatApplication.getInstance().getString(R.string.VOICE_SUBSCRIPTION_ID));

        isAtLeastOneSimpleAdvantageSubscrided = isAtLeastOneSimpleAdvantageSubscrided || isSubscribed(ChatApplication.getInstance().getString(R.string.TM_SUBSCRIPTION_ID));
        isAtLeastOneSimpleAdvantageSubscrided = isAtLeastOneSimpleAdvantageSubscrided || isSubscribed(ChatApplication.getInstance().getString(R.string.NA_SUBSCRIPTION_ID));

        return isAtLeastOneSimpleAdvantageSubscrided;
    }

    public LinkedHashMap<String, BillingSkuDetails> getBillingSkusDetails() {
        return billingSkusDetails;
    }

    public void setBillingSkusDetails(LinkedHashMap<String, BillingSkuDetails> billingSkusDetails) {
        this.billingSkusDetails = billingSkusDetails;
    }

    public void setRTDNPurchaseToken(String purchaseToken) {
        // Reads the profile id of the signed-in user, so it must be called after login.
        SetRTDNPurchaseToken setRTDNPurchaseToken = new SetRTDNPurchaseToken(configurationId, user.getProfileId(), purchaseToken);
        setRTDNPurchaseToken.synchronousSend();
    }

    /**
     * Asks for the last state of every subscription SKU; returns null when no SKUs are defined or
     * the request fails.
     */
    public ArrayList<LastRTDNProductState> getLastRTDNProductsState() {
        ArrayList<LastRTDNProductState> productStates = null;

        List<String> productIds = BillingUtils.getSubscriptionSkus();
        if(productIds != null && productIds.size() > 0) {
            String[] productIdsArray = productIds.toArray(new String[productIds.size()]);

            GetLastRTDNProductsState getLastRTDNProductsState = new GetLastRTDNProductsState(configurationId, user.getProfileId(), productIdsArray);
            getLastRTDNProductsState.synchronousSend();
            if(getLastRTDNProductsState.isCodeOk()) {
                productStates = getLastRTDNProductsState.getLastRTDNProductsState();
            }
        }

        return productStates;
    }

    /**
     * Overwrites the cached configuration with whatever the request produced, which may be null on
     * failure, and returns the raw error code.
     */
    public int getConfigurationApplication() {
        GetConfiguration applicationConfiguration = new GetConfiguration(configurationId);
        applicationConfiguration.synchronousSend();
        this.configuration = applicationConfiguration.getConfiguration();
        return applicationConfiguration.getErrorCode();
    }

    /**
     * A failed request is read as not blocked.
     */
    public boolean isIPAddressBlocked() {
        boolean isIPAddressBlocked = false;
        IsIPAddressBlocked request = new IsIPAddressBlocked(configurationId);
        request.synchronousSend();
        if(request.isCodeOk()) {
            isIPAddressBlocked = request.isBlocked();
        }
        return isIPAddressBlocked;
    }

    /**
     * Returns the name at index 0 and the URL at index 1 only when the server answers correctly
     * and says the device is not allowed; a failed request or an allowed device gives null.
     */
    public String[] getUrlRedirectIfNotAllowed() {
        String[] nameUrl = null;
        IsAllowedToConnect isAllowedToConnect = new IsAllowedToConnect(configurationId, MobileUtils.getMobileIdentifier(), userLocation);
        isAllowedToConnect.postSynchronousSend();
        if(isAllowedToConnect.isCodeOk()) {
            if(!isAllowedToConnect.isAllowed()) {
                nameUrl = new String[2];
                nameUrl[0] = isAllowedToConnect.getName();
                nameUrl[1] = isAllowedToConnect.getUrl();
            }
        }
        return nameUrl;
    }

    /**
     * Country code at index 0 and subdivision id at index 1, or null when the localization request
     * fails.
     */
    public String[] getCountryAndSubdivision() {
        String[] countryAndSubdivision = null;
        Localization localization = new Localization(configurationId, userLocation);
        localization.synchronousSend();
        if(localization.getErrorCode() == 0) {
            countryAndSubdivision = new String[2];
            countryAndSubdivision[0] = localization.getCountryCode();
            countryAndSubdivision[1] = localization.getSubdivisionId();
        }
        return countryAndSubdivision;
    }

    /**
     * Fetches the list in the device language only once; later calls return without a request
     * while the list is non-empty.
     */
    public void getCountries() {
        if(countries == null || countries.size() == 0) {
            GetCountries getCountries = new GetCountries(configurationId, MobileUtils.getLanguage());
            getCountries.synchronousSend();
            countries = getCountries.getCountries();
        }
    }

    /**
     * Always sends a new request and replaces the list, even when the country has not changed.
     */
    public void getDepartments(String country) {
        GetDepartments getDepartments = new GetDepartments(configurationId, country);
        getDepartments.synchronousSend();
        departments = getDepartments.getDepartments();
    }


    public void sendMailHotline(String senderAddressMail, String hotlineAddressMail, String title, String message,
                                String appName, String appVersion, String mobileIdentifier, String mobileResolutionScreen,
                                String mobileDensityScreen, String sdkVersion, String mobileModel, String mobileConnectionType) {
        // The sender's persistent id is included only when a user with a non-empty id is signed
        // in; the request is sent asynchronously.
        SendMailHotline request = new SendMailHotline(configurationId, sessionIdentifier,
                                                      (user != null && !TextUtils.isEmpty(user.getPersistentId())) ? user.getPersistentId() : null,
                                                      senderAddressMail, hotlineAddressMail, title, message,
                                                      appName, appVersion, mobileIdentifier, mobileResolutionScreen,
                                                      mobileDensityScreen, sdkVersion, mobileModel, mobileConnectionType);
        request.asynchronousSend();
    }

    /**
     * VIP users are those with a positive profile id; volatile-only users have a null profile id.
     */
    public boolean isVIPUser(User user) {
        return (user != null && user.getProfileId() != null && user.getProfileId() > 0);
    }

    /**
     * A bot is recognised by media 105, a non-empty pseudo and no profile id; all four must hold.
     */
    public boolean isVIPBot(User user) {
        return (user != null && user.getMedia() != null
                             && user.getMedia() == 105
                             && !TextUtils.isEmpty(user.getTchatchePassPseudo())
                             && user.getProfileId() == null);
    }

    /**
     * Fills a missing country label by matching the user's country code, case-insensitively,
     * against each country's ISO alpha-3 code; it may trigger a blocking countries request and
     * returns the same object it was given.
     */
    private User updateCountryLabelUser(User selectedUser) {
        // Update the Country Label of the user with the list of the country if possible.
        if(TextUtils.isEmpty(selectedUser.getCountryLabel())) {
            if(countries == null || countries.size() <= 0) {
                getCountries();
            }
            if (countries != null && countries.size()>0 && !TextUtils.isEmpty(selectedUser.getCountry())) {
                for (Country country : countries) {
                    if(country.getIsoApha3Code().equalsIgnoreCase(selectedUser.getCountry())) {
                        selectedUser.setCountryLabel(country.getLabel());
                        break;
                    }
                }
            }
        }
        return selectedUser;
    }

    /*
     * Use of user connected (user) and a VIP user to update the distance
     */
    private User buildUser(User selectedUser) {
        // Does nothing without a signed-in user, so users built before login keep no distance or
        // label.
        if (user != null && selectedUser != null) {
            if (user.isGpsCoordinate() && selectedUser.isGpsCoordinate()) {
                // Compute the distance between user and selectedUser.
                float distance = GPSUtils.getDistance(user.getLatitude(), user.getLongitude(), selectedUser.getLatitude(), selectedUser.getLongitude());
                // Distance in km: 0 below 1000, otherwise rounded up.
                if(distance < 1000) {
                    selectedUser.setDistanceFromCurrentUser(Integer.toString(0));
                } else {
                    // For example, a distance of 2500 gives 2500 / 1000 truncated to 2, plus 1, so
                    // "3"; 999 gives "0".
                    selectedUser.setDistanceFromCurrentUser(Integer.toString(((int) (distance / 1000)) + 1));
                }
            }
            // Update the Country Label of the user with the list of the country if possible.
            if(selectedUser.getCountryLabel() == null || selectedUser.getCountryLabel().length() <= 0) {
                if (countries == null || countries.size() <= 0) {
                    getCountries();
                }
                if (countries != null && countries.size()>0 && selectedUser.getCountry() != null && selectedUser.getCountry().length() > 0) {
                    for (Country country : countries) {
                        if(country.getIsoApha3Code().equalsIgnoreCase(selectedUser.getCountry())) {
                            selectedUser.setCountryLabel(country.getLabel());
                            break;
                        }
                    }
                }
            }

        }
        return selectedUser;
    }

    /**
     * Logs out on the server and empties the dialog and contact caches; the user, session id,
     * configuration and countries stay set.
     */
    public void destroy() {
        logout();
        dialogs.clear();
        buddies.clear();
        blockedUsers.clear();
    }

    public boolean isAppOnlyForMan() {
        // Compares the configuration id, ignoring case, with a single fixed identifier.
        return configurationId.equalsIgnoreCase("cybermen-123MM-android");
    }

    public boolean isAppOnlyLGBT() {
        // True for either of two fixed configuration identifiers, compared ignoring case.
        return configurationId.equalsIgnoreCase("ogay-123MM-android")
                || configurationId.equalsIgnoreCase("urbangay-123MM-android");
    }

    public ArrayList<Country> getCountryList() {
        return countries;
    }

    public ArrayList<Department> getDepartmentList() {
        return departments;
    }

    public boolean isBuddy(String persistentId) {
        return buddies.contains(persistentId);
    }
    public boolean isBlocked(String persistentId) {
        return blockedUsers.contains(persistentId);
    }

    public int getNbNewFollowers() {
        return nbNewFollowers;
    }

    public void setNbNewFollowers(int nbNewFollowers) {
        this.nbNewFollowers = nbNewFollowers;
    }

    public ArrayList<User> getUsersWithCriteriaToLiveList() {
        return usersWithCriteriaToLive;
    }

    /**
     * Direct table lookup that returns null for unknown keys, unlike getDialog(User), which builds
     * a new dialog.
     */
    public Dialog getDialog(String key) {
        return dialogs.get(key);
    }

    /**
     * Replaces any dialog already stored under the key.
     */
    public void addDialog(String key, Dialog dialog) {
        this.dialogs.put(key, dialog);
    }

    public Dialog getCurrentDialog() {
        return currentDialog;
    }

    public void setCurrentDialog(Dialog currentDialog) {
        this.currentDialog = currentDialog;
    }

    public User getUser() {
        return user;
    }

    /**
     * Returns the live table itself, so callers that change it change the manager's state.
     */
    public Hashtable<String, Dialog> getDialogs() {
        return dialogs;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public List<Content> getContentsUploaded() {
        return contentsUploaded;
    }

    public void setContentsUploaded(List<Content> contents) {
        this.contentsUploaded = contents;
    }

    public String getConfigurationId() {
        return configurationId;
    }

    public boolean isUserFromSns() {
        return userFromSns;
    }

    public void setUserFromSns(boolean userFromSns) {
        this.userFromSns = userFromSns;
    }

    public int getNbNewMessagesFiltered() {
        return nbNewMessagesFiltered;
    }

    public boolean isNewMsgInCurrentDialog() {
        return newMsgInCurrentDialog;
    }

    /**
     * The stored location as a decimal string, or null before refreshLocation, which connectUser
     * then sends as a null coordinate.
     */
    public String getLatitude() {
        return userLocation != null ? Double.toString(userLocation.getLatitude()) : null;
    }

    public String getLongitude() {
        return userLocation != null ? Double.toString(userLocation.getLongitude()) : null;
    }

    /**
     * Lets callers set a session id without login, for example one saved in preferences; the user
     * and contact lists are not loaded by this.
     */
    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }
}
