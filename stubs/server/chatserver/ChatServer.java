/*
 * Stand-in for the chat web service: a small HTTP server answering the app's requests (see below).
 */
package chatserver;

import chatserver.ChatState.Content;
import chatserver.ChatState.Mail;
import chatserver.ChatState.Message;
import chatserver.ChatState.Profile;
import chatserver.ChatState.Report;
import chatserver.ChatState.Session;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the chat web service: a small HTTP server (the JDK's com.sun.net.httpserver) on the
 * loopback interface that answers the app's requests from its state in memory (ChatState): profiles
 * with passwords and sessions, live users, dialogs and messages, contacts, albums and uploaded
 * contents (served back at content/ID), RTDN purchase states, an outbox for the mails it "sends",
 * reports, and the settings of its data files (data/). Every reply is
 * &lt;reply&gt;&lt;errorCode&gt;CODE&lt;/errorCode&gt;...&lt;/reply&gt;, computed from the request
 * and the state; the leaf names are those the app's SAX handlers read.
 * <p>
 * Start: {@code mvn exec:java -Dexec.mainClass=chatserver.ChatServer [-Dexec.args=PORT]} (port 8080
 * by default), or {@link #start(int)} and {@link #stop()} in a test, which reads and changes the
 * state through {@link #getState()}.
 */
public class ChatServer {

    /** Error codes; the app gives 2007, 2011, 2033, 2095, 2096, 2098, 2004, 2016, 142, 4003, 4004 and 3908 their meanings. */
    static final int NICKNAME_TAKEN = 2001, EMAIL_TAKEN = 2002, EMAIL_INVALID = 2004, BAD_FIELD = 2005,
            WRONG_PASSWORD = 2007, UNKNOWN_LOGIN = 2011, EMAIL_UNKNOWN = 2016, UNKNOWN_SESSION = 2033,
            PROFILE_DELETED = 2095, PROFILE_DELETED_BY_MODERATION = 2096, NOT_ACTIVATED = 2098, UNKNOWN_POSITION = 2200,
            UNKNOWN_USER = 3901, UNKNOWN_MESSAGE = 3902, UNKNOWN_CONTENT = 3903, SENDER_BLOCKED = 3908,
            SAME_PICTURE = 142, PICTURE_IN_MODERATION = 4003, ALBUM_FULL = 4004, NO_PICTURE = 4005;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@((?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,})");

    /**
     * The one state of the server, and also the lock under which every request reads and changes
     * it.
     */
    private final ChatState state;
    private final HttpServer server;
    /**
     * The cached pool lets several exchanges run at once, which is why dispatch and the content
     * lookup lock the state.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Binds to the loopback address only, so other hosts cannot reach it; a backlog of 0 leaves
     * the queue length to the system. The server is already running when the constructor returns,
     * and the single context "/" sends every path to handle.
     */
    private ChatServer(int port) throws IOException {
        state = new ChatState();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        // A first argument that is not a number throws NumberFormatException before anything
        // starts.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("Chat web service stand-in listening on port " + port);
    }

    public static ChatServer start(int port) throws IOException {
        return new ChatServer(port);
    }

    /**
     * Stops the server before shutting the pool down, so no exchange is handed to a pool that is
     * gone; stop(0) does not wait for running exchanges, and shutdownNow interrupts their threads.
     */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * This is the live state, not a copy. Request handlers lock on it, so a test that changes it
     * while requests are running needs the same lock.
     */
    public ChatState getState() {
        return state;
    }

    /** The arguments of a request, the file of an upload and where the request comes from. */
    private static class Call {
        /**
         * A name can come several times (persistentId in live/dialog/delete, storeProductName in
         * rtdn/user/get), so each name keeps a list in arrival order: query string first, then the
         * body.
         */
        final Map<String, List<String>> args = new HashMap<>();
        /**
         * Holds one file per call: a later file part replaces an earlier one.
         */
        byte[] file;
        String fileType;
        /** The URL of the server as the caller reaches it, ending with "/". */
        String base;
        String remoteAddress;

        /**
         * The first value, or null when the name is absent. The lists are never empty, since
         * parseQuery and parseMultipart only create a list in order to add to it.
         */
        String get(String name) {
            List<String> values = args.get(name);
            return values != null ? values.get(0) : null;
        }

        List<String> all(String name) {
            return args.getOrDefault(name, Collections.emptyList());
        }

        /**
         * An absent name gives Integer.parseInt(null), which throws NumberFormatException like any
         * text that is not a number, so both give byDefault: "sex=abc" or no sex at all both give
         * the default.
         */
        int getInt(String name, int byDefault) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return byDefault;
            }
        }

        /**
         * Null stands for "not given" here: absent or not a number, since Long.valueOf(null) also
         * throws NumberFormatException.
         */
        Long getLong(String name) {
            try {
                return Long.valueOf(get(name));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Only "true", in any case, counts; "1", "yes" or an absent name give false.
         */
        boolean getBool(String name) {
            return "true".equalsIgnoreCase(get(name));
        }
    }

    /** The elements of a reply. */
    private static class Xml {
        private final StringBuilder sb = new StringBuilder();

        /**
         * Names are written as given, unescaped, so they must be plain tag names; every caller
         * passes a constant.
         */
        Xml open(String name) {
            sb.append('<').append(name).append('>');
            return this;
        }

        Xml close(String name) {
            sb.append("</").append(name).append('>');
            return this;
        }

        /** A leaf; none for a null value. */
        Xml leaf(String name, Object value) {
            // A null value writes nothing, so optional fields disappear from the reply instead of
            // showing up empty. An empty string still gives an element.
            if (value != null) {
                open(name);
                // "&" is replaced first so that the "&" of the entities added after it is not
                // escaped again: "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are,
                // since no attribute is ever written.
                sb.append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                close(name);
            }
            return this;
        }

        @Override
        public String toString() {
            return sb.toString();
        }
    }

    /**
     * Contents are served first, as raw bytes without a session. Any other path is parsed,
     * dispatched under the state lock and wrapped in the reply element; the exchange is closed on
     * every path.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Drops the leading slash: "/profile/get" gives "profile/get", the key the switches in
            // dispatch use.
            String path = exchange.getRequestURI().getPath().substring(1);
            if (path.startsWith("content/")) {
                serveContent(exchange, path.substring("content/".length()));
                return;
            }
            // Parsing, which reads the whole body, happens before the lock is taken, so a slow
            // upload does not hold back other requests.
            Call call = parse(exchange);
            Xml xml = new Xml();
            Integer code;
            synchronized (state) {
                code = dispatch(path, call, xml);
            }
            // Null from dispatch means no function has that path, answered with a plain 404
            // instead of an XML reply.
            if (code == null) {
                reply(exchange, 404, "text/plain", ("unknown function " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            // The error code always comes first. Leaves a function wrote before it returned an
            // error are still sent: live/message/send keeps the recipient's leaves on 3908.
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><reply><errorCode>" + code + "</errorCode>" + xml + "</reply>";
            reply(exchange, 200, "text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * @return the error code of the reply, null for an unknown function
     */
    private Integer dispatch(String path, Call c, Xml x) {
        // The session and its profile are looked up before the path is known. Both are null when
        // sessionId is absent or unknown, and me is also null when the session's profile is gone.
        Session s = state.sessions.get(c.get("sessionId"));
        Profile me = s != null ? state.profiles.get(s.profileId) : null;
        // These functions need no session; "access/blocked" and "profile/email/dns" answer inline.
        switch (path) {
            case "configuration/get": return configuration(x);
            case "country/list": return countries(c, x);
            case "department/list": return departments(c, x);
            case "access/allowed": return allowed(c, x);
            case "access/blocked": x.leaf("blocked", state.blockedAddresses.contains(c.remoteAddress)); return 0;
            case "access/localization": return localization(c, x);
            case "mail/hotline": return hotline(c);
            case "profile/create": return createProfile(c, x);
            case "profile/login": return login(c, x);
            case "profile/email/dns": x.leaf("dnsValid", validEmail(c.get("email"))); return 0;
            case "profile/email/domain": return emailDomain(c, x);
            case "profile/identifiers/get": return identifiers(c, x, false);
            case "profile/identifiers/send": return identifiers(c, x, true);
            case "rtdn/token/set": return setPurchaseToken(c);
            case "rtdn/user/get": return lastRTDNStates(c, x);
            default: break;
        }
        // Other prefixes are refused before the session check: "rtdn/other" gives 404 even without
        // a session. "profile/xyz" without a session gives 2033, not 404, because the check below
        // comes before the second switch.
        if (!path.startsWith("profile/") && !path.startsWith("live/") && !path.startsWith("contact/")) {
            return null;
        }
        // Every function in the second switch needs a valid session.
        if (me == null) {
            return UNKNOWN_SESSION;
        }
        switch (path) {
            // Only this session ends; the profile's data stays as it is.
            case "profile/logout": state.sessions.remove(s.id); return 0;
            case "profile/get": return getProfile(c, me, x);
            case "profile/state": return profileState(c, x);
            case "profile/update": return updateProfile(c, me);
            case "profile/personal/update": return updatePersonal(c, me);
            case "profile/delete": return deleteProfile(me);
            // The count is only given for a profile that is not activated; any other profile gets
            // 0 whatever its count.
            case "profile/reminder/count": x.leaf("count", me.state == ChatState.NOT_ACTIVATED ? me.reminderCount : 0); return 0;
            case "profile/picture/censored": x.leaf("censored", me.pictureCensored); return 0;
            case "profile/picture/delete": return deletePicture(me);
            case "profile/content/upload": return upload(c, me, x);
            case "profile/album/declare": return declarePicture(c, me, x);
            case "profile/album/move": return moveAlbumContent(c, me);
            case "profile/album/delete": return deleteAlbumContent(c, me);
            case "profile/report": return report(c, me);
            case "live/connect": return connect(c, s, x);
            case "live/gps/update": return updatePosition(c, s);
            case "live/description/delete": me.description = ""; return 0;
            case "live/user/get": return liveUser(c, me, x);
            case "live/user/search": return search(c, me, x);
            case "live/user/count": return count(c, me, x);
            case "live/message/send": return send(c, me, x);
            case "live/message/list": return dialogs(c, me, x);
            case "live/message/count": return unreadCount(me, x);
            case "live/message/read": return markRead(c, me);
            case "live/message/report": return reportMessage(c, me);
            case "live/dialog/delete": return deleteDialogs(c, me);
            case "contact/add": return addContact(c, me);
            case "contact/delete": return deleteContact(c, me);
            case "contact/list": return contacts(c, me, x);
            default: return null;
        }
    }

    private String config(String name) {
        // A missing setting becomes "", so leaves built from it show up empty rather than being
        // left out.
        return state.config.getProperty(name, "").trim();
    }

    private int configInt(String name) {
        // An empty or non-numeric setting throws NumberFormatException, which handle turns into a
        // 500: a login of a profile that is not activated fails that way when
        // activationReminderLimit is not set.
        return Integer.parseInt(config(name));
    }

    private static boolean validEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    private static boolean isEmpty(String value) {
        // A value of only spaces counts as empty.
        return value == null || value.trim().isEmpty();
    }

    /*
     * Writing users, contents and messages.
     */

    /**
     * Opens a user element with the leaves of the profile, its profile picture (when asked) and
     * what it looks for; the caller closes it. The mail and birth date are only given to their owner.
     */
    private Xml openUser(Xml x, String tag, Profile p, boolean self, boolean withPicture, Call c) {
        // The profile's live session supplies the volatile id, the coordinates and "connected", so
        // all of them are missing or false for a profile with no live session. The mail and the
        // birth date are only written when self is true. The user element is left open so that
        // callers such as getProfile can append leaves before closing it.
        Session live = state.liveSession(p.id);
        x.open(tag).leaf("persistentId", p.persistentId()).leaf("profileId", p.id)
                .leaf("volatileId", live != null ? live.volatileId : null).leaf("nickname", p.nickname)
                .leaf("mail", self ? p.email : null).leaf("sex", p.sex).leaf("age", p.age())
                .leaf("birthDate", self ? p.birthDate : null).leaf("connected", live != null).leaf("comment", p.description)
                .leaf("serviceType", p.serviceType).leaf("height", p.height).leaf("weight", p.weight)
                .leaf("country", p.country).leaf("department", p.department)
                .leaf("latitude", live != null ? live.latitude : null).leaf("longitude", live != null ? live.longitude : null)
                .leaf("media", p.media).leaf("withImagesInAlbums", !p.album.isEmpty());
        // The picture goes inside the user element as a contents child, and only when the caller
        // asks for it.
        if (withPicture && p.picture != null) {
            content(x, state.contents.get(p.picture), c);
        }
        return x.open("datingInformations").leaf("datingSex", p.datingSex).leaf("datingType", p.datingType)
                .close("datingInformations");
    }

    /** Users of a list of profile ids, without the deleted ones. */
    private void users(Xml x, String tag, Collection<Integer> profileIds, Call c) {
        for (int id : profileIds) {
            Profile p = state.profiles.get(id);
            // Profiles whose state is DELETED or any greater value are skipped, and so are ids
            // with no profile, so a page or a contact list can hold fewer users than ids.
            if (p != null && p.state < ChatState.DELETED) {
                openUser(x, tag, p, false, true, c).close(tag);
            }
        }
    }

    private void content(Xml x, Content content, Call c) {
        // The URL is built from the Host the caller used, so the app fetches the file through
        // serveContent at the same address it already reaches.
        x.open("contents").leaf("databaseId", content.id).leaf("contentType", content.type)
                .leaf("url", c.base + "content/" + content.id).close("contents");
    }

    private void message(Xml x, Message m, Call c) {
        // messageType is always 0, and isRead and stateRead always carry the same value.
        x.open("messages").leaf("messageId", m.id).leaf("messageType", 0).leaf("senderId", "P" + m.from)
                .leaf("recipientId", "P" + m.to).leaf("text", m.text).leaf("sentDate", m.date).leaf("isRead", m.read)
                .leaf("stateRead", m.read).leaf("sendAuto", m.automatic).leaf("priority", m.priority);
        // An attachment whose content has since been removed is simply left out of the message.
        if (m.content != null && state.contents.containsKey(m.content)) {
            content(x, state.contents.get(m.content), c);
        }
        x.close("messages");
    }

    /*
     * Settings and access.
     */

    private int configuration(Xml x) {
        // Every value is written as a string from the settings, and a missing setting gives an
        // empty element.
        x.open("configuration").leaf("interstitielRefreshTimerAdmob", config("interstitielRefreshTimerAdmob"))
                .leaf("interstitielRefreshAction", config("interstitielRefreshAction"))
                .leaf("allowConnectiontimeOut", config("allowConnectiontimeOut")).open("lastVersionConfiguration")
                .leaf("lastVersionCode", config("lastVersionCode")).leaf("lastVersionName", config("lastVersionName"))
                .leaf("forceUpdate", config("forceUpdate")).leaf("updateUrl", config("updateUrl"))
                .close("lastVersionConfiguration").close("configuration");
        return 0;
    }

    private int countries(Call c, Xml x) {
        // Each country is {isoCode, first label, French label}: "fr" picks index 2 and any other
        // language index 1.
        int label = "fr".equals(c.get("language")) ? 2 : 1;
        List<String[]> countries = new ArrayList<>(state.countries);
        // Sorting a copy keeps state.countries in its stored order. compareTo is case-sensitive,
        // so upper-case labels sort before lower-case ones.
        countries.sort((a, b) -> a[label].compareTo(b[label]));
        for (String[] country : countries) {
            x.open("countries").leaf("isoCode", country[0]).leaf("label", country[label]).close("countries");
        }
        return 0;
    }

    private int departments(Call c, Xml x) {
        // Each department is {country, id, first label, French label}; they are listed in stored
        // order, unsorted.
        int label = "fr".equals(c.get("language")) ? 3 : 2;
        for (String[] department : state.departments) {
            // An absent country argument never matches, since equalsIgnoreCase(null) is false, so
            // the reply has no departments.
            if (department[0].equalsIgnoreCase(c.get("country"))) {
                x.open("departments").leaf("departmentId", department[1]).leaf("label", department[label]).close("departments");
            }
        }
        return 0;
    }

    /** The country and subdivision of the posted coordinates, null when unknown. */
    private String[] position(Call c) {
        try {
            // An absent coordinate makes parseDouble throw NullPointerException, caught like bad
            // text; the result is {country code, subdivision id}.
            return state.locate(Double.parseDouble(c.get("latitude")), Double.parseDouble(c.get("longitude")));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** A device may connect unless its position is in a country that is not allowed. */
    private int allowed(Call c, Xml x) {
        String[] position = position(c);
        // A device whose position is unknown is let in: no latitude, or latitude "abc", gives
        // allowed true.
        boolean allowed = position == null || state.allowedCountries.contains(position[0]);
        x.leaf("allowed", allowed);
        if (!allowed) {
            // The app to redirect to is only sent along with a refusal.
            x.leaf("appName", config("redirectAppName")).leaf("appUrl", config("redirectAppUrl"));
        }
        return 0;
    }

    private int localization(Call c, Xml x) {
        String[] position = position(c);
        if (position == null) {
            return UNKNOWN_POSITION;
        }
        x.leaf("countryCode", position[0]).leaf("subdivisionId", position[1]);
        return 0;
    }

    /**
     * Only hotlineMail is checked, and the sender is taken as given. The mail is queued in the
     * outbox and nothing is sent over the network.
     */
    private int hotline(Call c) {
        if (!validEmail(c.get("hotlineMail"))) {
            return EMAIL_INVALID;
        }
        // The body is the message, a blank line, then one "name: value" line per device field. An
        // absent message or field prints as "null", because String.valueOf and append turn null
        // into that text.
        StringBuilder body = new StringBuilder(String.valueOf(c.get("message"))).append("\n");
        for (String name : Arrays.asList("persistentId", "appName", "appVersion", "mobileIdentifier", "screenResolution",
                "screenDensity", "sdkVersion", "mobileModel", "connectionType")) {
            body.append('\n').append(name).append(": ").append(c.get(name));
        }
        state.outbox.add(new Mail(c.get("senderMail"), c.get("hotlineMail"), c.get("title"), body.toString()));
        return 0;
    }

    /*
     * Profiles.
     */

    /**
     * A profile created from a social account is active; any other gets an activation mail. The
     * search sex and type are what the profile looks for, the dating type its service type.
     */
    private int createProfile(Call c, Xml x) {
        // The checks run in this order, and the first one that fails gives the code: a taken
        // nickname with an invalid address gives 2004, not 2001.
        String nickname = c.get("nickname"), password = c.get("password"), email = c.get("email");
        if (isEmpty(nickname) || isEmpty(password)) {
            return BAD_FIELD;
        }
        if (!validEmail(email)) {
            return EMAIL_INVALID;
        }
        if (state.findByNickname(nickname) != null) {
            return NICKNAME_TAKEN;
        }
        if (state.findByEmail(email) != null) {
            return EMAIL_TAKEN;
        }
        // The nickname is stored trimmed, while the password and address are stored exactly as
        // sent.
        Profile p = state.addProfile(nickname.trim(), password, email);
        p.sex = c.getInt("sex", 0);
        p.birthDate = c.getLong("birthDate");
        p.country = c.get("country");
        p.department = c.get("department");
        p.fromSns = c.getBool("fromSns");
        // -1 is the default search sex, the value search reads as both sexes.
        p.datingSex = c.getInt("searchSex", -1);
        p.datingType = c.getInt("searchType", 0);
        p.serviceType = c.getInt("datingType", 0);
        // Only a profile that does not come from a social account is left unactivated, and only
        // that profile gets the activation mail in the outbox.
        if (!p.fromSns) {
            p.state = ChatState.NOT_ACTIVATED;
            state.outbox.add(new Mail(config("mailSender"), email, "Activate your profile", "Hello " + p.nickname
                    + ",\nyour profile " + p.persistentId() + " waits for its activation."));
        }
        // The reply gives only the new id and opens no session, so the app has to log in after
        // creating the profile.
        x.leaf("profileId", p.id);
        return 0;
    }

    /**
     * Opens a session (closing the profile's older ones). A profile not activated counts one more
     * reminder at each login, and is refused once it has had them all.
     */
    private int login(Call c, Xml x) {
        // The checks run in order: nickname, password, deletion, activation. A wrong password on a
        // deleted profile therefore gives 2007, not 2095.
        Profile p = state.findByNickname(c.get("nickname"));
        if (p == null) {
            return UNKNOWN_LOGIN;
        }
        if (!p.password.equals(c.get("password"))) {
            return WRONG_PASSWORD;
        }
        if (p.state == ChatState.DELETED) {
            return PROFILE_DELETED;
        }
        if (p.state == ChatState.DELETED_BY_MODERATION) {
            return PROFILE_DELETED_BY_MODERATION;
        }
        if (p.state == ChatState.NOT_ACTIVATED) {
            // With a limit of 3, a profile at count 2 gets in and goes to 3, and its next login is
            // refused with 2098. Activated profiles are never counted.
            if (p.reminderCount >= configInt("activationReminderLimit")) {
                return NOT_ACTIVATED;
            }
            p.reminderCount++;
        }
        // Only one session is kept per profile: the older sessions go, so another device gets 2033
        // on its next call.
        state.sessions.values().removeIf(old -> old.profileId == p.id);
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.profileId = p.id;
        state.sessions.put(s.id, s);
        // New followers are reported once and then reset, so the next login reports only those
        // added since.
        x.leaf("sessionIdentifier", s.id).leaf("nbNewFollowers", p.newFollowers);
        p.newFollowers = 0;
        // self is true here, so the owner gets back their own mail and birth date.
        openUser(x, "user", p, true, true, c).close("user");
        users(x, "buddyList", p.buddies, c);
        users(x, "blackList", p.blackList, c);
        return 0;
    }

    private int emailDomain(Call c, Xml x) {
        // An absent address becomes "null", which fails the pattern, so domainValid is false.
        Matcher matcher = EMAIL.matcher(String.valueOf(c.get("email")));
        x.leaf("domainValid", matcher.matches()
                && !Arrays.asList(config("forbiddenEmailDomains").toLowerCase().split("\\s+")).contains(matcher.group(1).toLowerCase()));
        return 0;
    }

    /** Gives the identifiers of the profile of an e-mail address, or mails them to it. */
    private int identifiers(Call c, Xml x, boolean mail) {
        String email = c.get("email");
        if (!validEmail(email)) {
            return EMAIL_INVALID;
        }
        // Any profile is found whatever its state, deleted ones included.
        Profile p = state.findByEmail(email);
        if (p == null) {
            return EMAIL_UNKNOWN;
        }
        if (mail) {
            // With mail set, the identifiers are queued in the outbox to the profile's address and
            // the reply carries nothing but the code; without it, they come back in the reply.
            state.outbox.add(new Mail(config("mailSender"), p.email, "Your identifiers",
                    "Nickname: " + p.nickname + "\nPassword: " + p.password));
        } else {
            x.leaf("pseudo", p.nickname).leaf("password", p.password);
        }
        return 0;
    }

    /** The private album is shown to its owner and to the owner's buddies. */
    private int getProfile(Call c, Profile me, Xml x) {
        // A missing profileId gives 0, and deleted profiles answer like unknown ones.
        Profile p = state.profiles.get(c.getInt("profileId", 0));
        if (p == null || p.state >= ChatState.DELETED) {
            return UNKNOWN_USER;
        }
        // The private album is shown when the viewed profile has the caller among its buddies, not
        // when the caller lists the viewed profile.
        boolean showPrivate = p.id == me.id || p.buddies.contains(me.id);
        openUser(x, "user", p, p.id == me.id, c.getBool("withPicture"), c);
        if (c.getBool("withAlbums")) {
            // The TreeSet gives each status once, in ascending order, and each status gets one
            // contentsAlbums element. An album {10→1, 11→2, 12→1} gives status 1 with 10 and 12,
            // then status 2 with 11 if private albums are shown.
            for (int status : new TreeSet<>(p.album.values())) {
                if (status != 2 || showPrivate) {
                    x.open("contentsAlbums").leaf("albumStatus", status);
                    for (Map.Entry<Long, Integer> entry : p.album.entrySet()) {
                        if (entry.getValue() == status) {
                            content(x, state.contents.get(entry.getKey()), c);
                        }
                    }
                    x.close("contentsAlbums");
                }
            }
        }
        if (c.getBool("withInterests")) {
            for (String interest : p.interests) {
                x.leaf("interests", interest);
            }
        }
        // Closes the user element that openUser left open.
        x.leaf("showPrivateAlbums", showPrivate).close("user");
        return 0;
    }

    private int profileState(Call c, Xml x) {
        // Unlike profile/get, any state is reported, deleted included, and the caller may ask
        // about any profile.
        Profile p = state.profiles.get(c.getInt("profileId", 0));
        if (p == null) {
            return UNKNOWN_USER;
        }
        x.leaf("state", p.state);
        return 0;
    }

    /** Only the fields sent change; the country must be known and the password not empty. */
    private int updateProfile(Call c, Profile me) {
        String country = c.get("country"), password = c.get("password");
        // Every check runs before the first change, so a refused update changes nothing. A known
        // country is matched without case and stored in upper case.
        if (country != null && state.countries.stream().noneMatch(known -> known[0].equalsIgnoreCase(country))) {
            return BAD_FIELD;
        }
        if (password != null && isEmpty(password)) {
            return BAD_FIELD;
        }
        if (c.get("sex") != null) {
            // A sex that is not a number is stored as 0, and a birth date that is not a number as
            // null.
            me.sex = c.getInt("sex", 0);
        }
        if (c.get("birthDate") != null) {
            me.birthDate = c.getLong("birthDate");
        }
        if (country != null) {
            me.country = country.toUpperCase();
        }
        if (c.get("department") != null) {
            me.department = c.get("department");
        }
        if (password != null) {
            me.password = password;
        }
        // A description sent empty clears it; only absent fields are left as they are.
        if (c.get("description") != null) {
            me.description = c.get("description");
        }
        return 0;
    }

    private int updatePersonal(Call c, Profile me) {
        // Each current value is the default, so a field that is absent or not a number keeps its
        // value.
        me.serviceType = c.getInt("serviceType", me.serviceType);
        me.datingType = c.getInt("datingType", me.datingType);
        me.datingSex = c.getInt("datingSex", me.datingSex);
        me.weight = c.getInt("weight", me.weight);
        me.height = c.getInt("height", me.height);
        return 0;
    }

    private int deleteProfile(Profile me) {
        // Every session of the profile is closed, the caller's included. The data stays, and a
        // later login that gets past the password check answers 2095.
        me.state = ChatState.DELETED;
        state.sessions.values().removeIf(s -> s.profileId == me.id);
        return 0;
    }

    private int deletePicture(Profile me) {
        if (me.picture == null) {
            return NO_PICTURE;
        }
        // The content is removed from the store too, so its URL then answers 404.
        state.contents.remove(me.picture);
        me.picture = null;
        return 0;
    }

    /**
     * Stores the file: in the album given, as a sound (content type 2), or as the profile picture.
     * A picture the profile already has is refused (142), as is a profile picture while the last one
     * is in moderation (4003) and an album picture past the album limit (4004).
     */
    private int upload(Call c, Profile me, Xml x) {
        // The checks run in order: file, duplicate, album limit, moderation. A refused upload
        // stores nothing.
        if (c.file == null) {
            return BAD_FIELD;
        }
        int type = c.getInt("contentType", 0);
        boolean toAlbum = c.get("albumId") != null;
        for (Content existing : state.contents.values()) {
            // Only a picture (type 0) is compared, byte for byte, and only against the caller's
            // own pictures, profile and album ones alike.
            if (type == 0 && existing.owner == me.id && existing.type == 0 && Arrays.equals(existing.data, c.file)) {
                return SAME_PICTURE;
            }
        }
        // Every album content counts toward the limit, whatever its status or type: with a limit
        // of 5 and 5 contents, the sixth gives 4004.
        if (toAlbum && me.album.size() >= configInt("maxAlbumContents")) {
            return ALBUM_FULL;
        }
        // Moderation only holds back a new profile picture; album uploads still go through.
        if (!toAlbum && type == 0 && me.pictureInModeration) {
            return PICTURE_IN_MODERATION;
        }
        Content content = new Content();
        content.id = state.nextId();
        content.owner = me.id;
        content.type = type;
        content.mimeType = c.fileType;
        content.data = c.file;
        state.contents.put(content.id, content);
        if (toAlbum) {
            // An albumId that is not a number files the content under status 1.
            me.album.put(content.id, c.getInt("albumId", 1));
        } else if (type == 0) {
            me.picture = content.id;
        }
        content(x, content, c);
        return 0;
    }

    private int declarePicture(Call c, Profile me, Xml x) {
        Long id = c.getLong("databaseId");
        // The content leaves the album to become the profile picture. The former picture is no
        // longer linked to the profile but stays in the store.
        if (me.album.remove(id) == null) {
            return UNKNOWN_CONTENT;
        }
        me.picture = id;
        content(x, state.contents.get(id), c);
        return 0;
    }

    private int moveAlbumContent(Call c, Profile me) {
        Long id = c.getLong("databaseId");
        if (!me.album.containsKey(id)) {
            return UNKNOWN_CONTENT;
        }
        // A missing or non-numeric albumId moves the content to status 1.
        me.album.put(id, c.getInt("albumId", 1));
        return 0;
    }

    private int deleteAlbumContent(Call c, Profile me) {
        Long id = c.getLong("databaseId");
        if (me.album.remove(id) == null) {
            return UNKNOWN_CONTENT;
        }
        // The content is dropped from the store as well as from the album.
        state.contents.remove(id);
        return 0;
    }

    private int report(Call c, Profile me) {
        // Any profile with that persistent id can be reported, whatever its state.
        if (state.findByPersistentId(String.valueOf(c.get("reportedId"))) == null) {
            return UNKNOWN_USER;
        }
        // A report on a profile carries no message id; the content id is null when it is absent.
        state.reports.add(new Report(me.id, c.get("reportedId"), c.getLong("contentId"), null));
        return 0;
    }

    /*
     * Live.
     */

    /** Each connection to the live gets a new volatile id. */
    private int connect(Call c, Session s, Xml x) {
        // Every connect replaces the volatile id, so an earlier one no longer finds this session.
        // A session with a volatile id is what search and count treat as live.
        s.volatileId = "V" + state.nextId();
        // The coordinates are stored as sent, unchecked and possibly null.
        s.latitude = c.get("latitude");
        s.longitude = c.get("longitude");
        x.leaf("volatileId", s.volatileId);
        return 0;
    }

    /** The coordinate is "latitude;longitude". */
    private int updatePosition(Call c, Session s) {
        // "48.85;2.35" is stored as those two strings. "48.85" gives 2200 through the missing
        // index, and an absent coordinate gives 2200 too, since it becomes the text "null".
        String[] coordinate = String.valueOf(c.get("coordinate")).split(";");
        try {
            Double.parseDouble(coordinate[0]);
            Double.parseDouble(coordinate[1]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return UNKNOWN_POSITION;
        }
        s.latitude = coordinate[0];
        s.longitude = coordinate[1];
        return 0;
    }

    private int liveUser(Call c, Profile me, Xml x) {
        // The user is found by persistent id whether or not they are live at the moment.
        Profile p = state.findByPersistentId(String.valueOf(c.get("persistentId")));
        if (p == null || p.state >= ChatState.DELETED) {
            return UNKNOWN_USER;
        }
        openUser(x, "user", p, p.id == me.id, true, c).close("user");
        return 0;
    }

    /**
     * The live users (not the caller, nor those it blocked) of the sex (-1 both), age range, country
     * and picture asked for; page by page, up to max users in all.
     */
    private int search(Call c, Profile me, Xml x) {
        // Absent filters take their widest values: both sexes, ages 0 to Integer.MAX_VALUE, any
        // country.
        int sex = c.getInt("sex", -1), ageMin = c.getInt("ageMin", 0), ageMax = c.getInt("ageMax", Integer.MAX_VALUE);
        String country = c.get("country");
        boolean withPicture = c.getBool("withPicture");
        List<Integer> found = new ArrayList<>();
        for (Session s : state.sessions.values()) {
            Profile p = state.profiles.get(s.profileId);
            // Users are found in the order the sessions map gives.
            if (s.volatileId != null && p.id != me.id && !me.blackList.contains(p.id)
                    && (sex < 0 || Integer.valueOf(sex).equals(p.sex)) && p.age() >= ageMin && p.age() <= ageMax
                    && (country == null || country.equalsIgnoreCase(p.country)) && (!withPicture || p.picture != null)) {
                found.add(p.id);
            }
        }
        // max caps the total across pages, not each page. With a page size of 10, 40 users found
        // and max 25: page 2 gives from 20 and to min(30, 25, 40) = 25, so 5 users; page 3 gives
        // from 30 past to, so none.
        int size = configInt("usersPageSize"), from = c.getInt("page", 0) * size;
        int to = Math.min(Math.min(from + size, c.getInt("max", Integer.MAX_VALUE)), found.size());
        // users() then drops deleted profiles, so a page can be shorter than the size.
        users(x, "users", from < to ? found.subList(from, to) : Collections.emptyList(), c);
        return 0;
    }

    /** Live users but the caller: status 0 all, 1 with a profile (all here), 2 without (none here). */
    private int count(Call c, Profile me, Xml x) {
        int count = 0;
        // Status 2 always gives 0, since every live user here has a profile.
        if (c.getInt("profileStatus", 0) != 2) {
            for (Session s : state.sessions.values()) {
                if (s.volatileId != null && s.profileId != me.id) {
                    count++;
                }
            }
        }
        x.leaf("count", count);
        return 0;
    }

    /*
     * Messages.
     */

    /**
     * The recipient is given by persistent id, else by volatile id. A recipient that blocked the
     * sender refuses the message (3908). The reply tells whether the recipient is online.
     */
    private int send(Call c, Profile me, Xml x) {
        Profile to;
        // The volatile id is only used when no persistent id is sent.
        if (c.get("persistentId") != null) {
            to = state.findByPersistentId(c.get("persistentId"));
        } else {
            Session live = state.findByVolatileId(c.get("volatileId"));
            to = live != null ? state.profiles.get(live.profileId) : null;
        }
        if (to == null || to.state >= ChatState.DELETED) {
            return UNKNOWN_USER;
        }
        // These leaves are written before the block check, so a 3908 reply still names the
        // recipient.
        x.leaf("recipientId", to.persistentId()).leaf("recipientNickname", to.nickname);
        if (to.blackList.contains(me.id)) {
            return SENDER_BLOCKED;
        }
        Long contentId = c.getLong("contentId");
        // The attachment can be any stored content, not only one the sender owns.
        if (contentId != null && !state.contents.containsKey(contentId)) {
            return UNKNOWN_CONTENT;
        }
        Message m = new Message();
        m.id = state.nextId();
        // Milliseconds since the epoch.
        m.date = System.currentTimeMillis();
        m.from = me.id;
        m.to = to.id;
        m.text = c.get("text");
        m.content = contentId;
        m.priority = c.getInt("priority", 0);
        // Any senderPersistentId marks the message as automatic, whatever its value.
        m.automatic = c.get("senderPersistentId") != null;
        state.messages.add(m);
        x.leaf("messageId", m.id).leaf("connected", state.liveSession(to.id) != null);
        return 0;
    }

    /** One dialog per other user, with the messages the caller has not deleted. */
    private int dialogs(Call c, Profile me, Xml x) {
        // The LinkedHashMap keeps dialogs in the order of each other user's first message:
        // messages with A, B, then A give the dialog with A, then the one with B.
        Map<Integer, List<Message>> dialogs = new LinkedHashMap<>();
        for (Message m : state.messages) {
            if ((m.from == me.id || m.to == me.id) && !m.hiddenFor.contains(me.id)) {
                dialogs.computeIfAbsent(m.from == me.id ? m.to : m.from, other -> new ArrayList<>()).add(m);
            }
        }
        for (Map.Entry<Integer, List<Message>> dialog : dialogs.entrySet()) {
            x.open("dialogs");
            openUser(x, "otheruser", state.profiles.get(dialog.getKey()), false, true, c).close("otheruser");
            for (Message m : dialog.getValue()) {
                message(x, m, c);
            }
            x.close("dialogs");
        }
        return 0;
    }

    private int unreadCount(Profile me, Xml x) {
        int count = 0;
        for (Message m : state.messages) {
            if (m.to == me.id && !m.read && !m.hiddenFor.contains(me.id)) {
                count++;
            }
        }
        x.leaf("count", count);
        return 0;
    }

    /** A message received by the caller. */
    private Message received(Call c, Profile me) {
        // Only a message addressed to the caller is found; one the caller sent, or a missing id,
        // gives null and then 3902.
        Long id = c.getLong("messageId");
        for (Message m : state.messages) {
            if (id != null && m.id == id && m.to == me.id) {
                return m;
            }
        }
        return null;
    }

    private int markRead(Call c, Profile me) {
        Message m = received(c, me);
        if (m == null) {
            return UNKNOWN_MESSAGE;
        }
        m.read = true;
        return 0;
    }

    /** The report is kept and the sender goes to the caller's black list. */
    private int reportMessage(Call c, Profile me) {
        Message m = received(c, me);
        if (m == null) {
            return UNKNOWN_MESSAGE;
        }
        // The report names the sender as "P" followed by the sender's profile id, with no content
        // id.
        state.reports.add(new Report(me.id, "P" + m.from, null, m.id));
        me.buddies.remove(m.from);
        // Once blacklisted, the sender's further messages to the caller are refused with 3908 by
        // send.
        me.blackList.add(m.from);
        return 0;
    }

    private int deleteDialogs(Call c, Profile me) {
        // Hiding is only for the caller; the other user still sees the messages. Processing stops
        // at the first unknown id with 3901, and the ids before it stay hidden. No id at all
        // changes nothing.
        for (String persistentId : c.all("persistentId")) {
            Profile other = state.findByPersistentId(persistentId);
            if (other == null) {
                return UNKNOWN_USER;
            }
            for (Message m : state.messages) {
                if ((m.from == me.id && m.to == other.id) || (m.from == other.id && m.to == me.id)) {
                    m.hiddenFor.add(me.id);
                }
            }
        }
        return 0;
    }

    /*
     * Contacts: list 0 the buddies, 1 the black list.
     */

    /** A profile goes to one list only; being added to a buddy list makes a new follower. */
    private int addContact(Call c, Profile me) {
        int profileId = c.getInt("profileId", 0);
        // A missing profileId, or one of 0 or less, falls back to the volatile id of a live user.
        if (profileId <= 0) {
            Session live = state.findByVolatileId(c.get("volatileId"));
            profileId = live != null ? live.profileId : 0;
        }
        Profile other = state.profiles.get(profileId);
        if (other == null || other.id == me.id) {
            return UNKNOWN_USER;
        }
        // List 1 is the black list. Adding a profile to one list takes it off the other.
        if (c.getInt("list", 0) == 1) {
            me.buddies.remove(other.id);
            me.blackList.add(other.id);
        } else {
            me.blackList.remove(other.id);
            // The other profile gains a follower only when add returns true, and the count is
            // reported at that profile's next login.
            if (me.buddies.add(other.id)) {
                other.newFollowers++;
            }
        }
        return 0;
    }

    private int deleteContact(Call c, Profile me) {
        // profileId is boxed so that remove(Object) removes the value; an int would pick
        // List.remove(int), which removes by position.
        Integer profileId = c.getInt("profileId", 0);
        if (!(c.getInt("list", 0) == 1 ? me.blackList : me.buddies).remove(profileId)) {
            return UNKNOWN_USER;
        }
        return 0;
    }

    private int contacts(Call c, Profile me, Xml x) {
        users(x, "users", c.getInt("list", 0) == 1 ? me.blackList : me.buddies, c);
        return 0;
    }

    /*
     * Purchases.
     */

    private int setPurchaseToken(Call c) {
        // userId is a profile id taken from the request, with no session needed; tokens pile up,
        // repeats included.
        Profile p = state.profiles.get(c.getInt("userId", 0));
        if (p == null) {
            return UNKNOWN_USER;
        }
        if (isEmpty(c.get("purchaseToken"))) {
            return BAD_FIELD;
        }
        p.purchaseTokens.add(c.get("purchaseToken"));
        return 0;
    }

    /** The last RTDN state of each product asked for that has one. */
    private int lastRTDNStates(Call c, Xml x) {
        Profile p = state.profiles.get(c.getInt("userId", 0));
        if (p == null) {
            return UNKNOWN_USER;
        }
        for (String product : c.all("storeProductName")) {
            // A product with no state is left out of the reply. No request here sets these states;
            // only a change through getState does.
            if (p.rtdnStates.containsKey(product)) {
                x.open("results").leaf("sku", product).leaf("state", p.rtdnStates.get(product)).close("results");
            }
        }
        return 0;
    }

    /*
     * HTTP.
     */

    private void serveContent(HttpExchange exchange, String id) throws IOException {
        Content content;
        // Only the lookup runs under the lock; the bytes are written after it is released. An id
        // that is not a number answers 404 like an unknown one.
        synchronized (state) {
            try {
                content = state.contents.get(Long.valueOf(id));
            } catch (NumberFormatException e) {
                content = null;
            }
        }
        if (content == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            reply(exchange, 200, content.mimeType != null ? content.mimeType : "application/octet-stream", content.data);
        }
    }

    /** The arguments of the query string and of a form or multipart POST. */
    private static Call parse(HttpExchange exchange) throws IOException {
        Call call = new Call();
        // The base URL repeats the Host header, so content links use the same host and port as the
        // request.
        call.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        call.remoteAddress = exchange.getRemoteAddress().getAddress().getHostAddress();
        parseQuery(exchange.getRequestURI().getRawQuery(), call);
        if ("POST".equals(exchange.getRequestMethod())) {
            // The whole body is read into memory before parsing.
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                // The boundary is taken as everything after "boundary=" up to the end of the
                // header.
                parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), call);
            } else {
                // Any POST that is not multipart is read as a URL-encoded form.
                parseQuery(new String(body, StandardCharsets.UTF_8), call);
            }
        }
        return call;
    }

    private static void parseQuery(String query, Call call) {
        if (query == null || query.isEmpty()) {
            return;
        }
        // "a=1&b&a=2" gives a: ["1", "2"] and b: [""]; URLDecoder also turns "+" into a space.
        for (String pair : query.split("&")) {
            int equal = pair.indexOf('=');
            String name = URLDecoder.decode(equal < 0 ? pair : pair.substring(0, equal), StandardCharsets.UTF_8);
            String value = equal < 0 ? "" : URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.UTF_8);
            call.args.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
        }
    }

    /** Text parts become arguments; the part with a file name is the file. */
    private static void parseMultipart(byte[] body, String boundary, Call call) {
        // ISO-8859-1 maps each character to one byte, so the delimiters are compared byte for byte
        // against the raw body.
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        for (int start = indexOf(body, delimiter, 0); start >= 0;) {
            // Skips the delimiter and the CRLF after it.
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            int dataStart = indexOf(body, headersEnd, partStart);
            // The closing "--boundary--" has no delimiter after it, so next is -1 there and the
            // loop ends.
            if (next < 0 || dataStart < 0) {
                break;
            }
            String headers = new String(body, partStart, dataStart - partStart, StandardCharsets.UTF_8);
            // The data ends 2 bytes before the next delimiter, which drops the CRLF in front of
            // it; it is copied as bytes, so binary files arrive intact.
            byte[] data = Arrays.copyOfRange(body, dataStart + headersEnd.length, next - 2);
            // The ";" or space before name= keeps the name from being taken out of filename="...".
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            if (headers.contains("filename=")) {
                call.file = data;
                call.fileType = type.find() ? type.group(1) : null;
            } else if (name.find()) {
                call.args.computeIfAbsent(name.group(1), n -> new ArrayList<>()).add(new String(data, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    /**
     * A plain byte-by-byte search: -1 when the pattern is absent or longer than what is left of
     * the data.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        // The type has to be set before sendResponseHeaders, since headers cannot change once they
        // are sent.
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, whereas 0 would mean chunked output,
        // so empty bodies are sent with -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
