/*
 * Stand-in for the chat web service (see ChatServer): its state in memory.
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * State of the stand-in chat web service, in memory: the settings read from the data files and
 * everything the requests create. The server handles each request while holding the lock of this
 * object; a test that changes the state while requests may run does the same.
 */
public class ChatState {

    /** Profile states. */
    public static final int ACTIVE = 0, NOT_ACTIVATED = 1, DELETED = 2, DELETED_BY_MODERATION = 3;

    /** Configuration values (data/configuration.properties). */
    public final Properties config = new Properties();
    /** Blocked caller addresses (data/blocked-addresses.txt). */
    public final Set<String> blockedAddresses = new HashSet<>();
    /** ISO alpha-3 codes of the countries the application may be used from (data/allowed-countries.txt). */
    public final Set<String> allowedCountries = new HashSet<>();
    /** Countries: code, English label, French label (data/countries.txt). */
    public final List<String[]> countries = new ArrayList<>();
    /** Departments: country code, id, English label, French label (data/departments.txt). */
    public final List<String[]> departments = new ArrayList<>();
    /** Boxes: country code, subdivision id or empty for the country, min/max latitude, min/max longitude (data/areas.txt). */
    public final List<String[]> areas = new ArrayList<>();

    public final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    /** Sessions by session id. */
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<Long, Content> contents = new HashMap<>();
    /** The mails the server "sent". */
    public final List<Mail> outbox = new ArrayList<>();
    /** The reports to the moderation. */
    public final List<Report> reports = new ArrayList<>();

    private int nextProfileId = 1;
    private long nextId = 1;

    public static class Profile {
        public int id;
        public String nickname, password, email, country, department;
        public String description = "";
        public Integer sex;
        /** Birth date in milliseconds since the epoch, null when unknown. */
        public Long birthDate;
        public int state = ACTIVE;
        public int reminderCount;
        public int serviceType, height, weight, datingSex = -1, datingType;
        public boolean fromSns, pictureInModeration, pictureCensored;
        public Integer media;
        /** Id of the content that is the profile picture. */
        public Long picture;
        /** Album contents: content id to album status (1 public, 2 private). */
        public final Map<Long, Integer> album = new LinkedHashMap<>();
        public final List<String> interests = new ArrayList<>();
        /** Contact lists, by profile id. */
        public final Set<Integer> buddies = new LinkedHashSet<>(), blackList = new LinkedHashSet<>();
        public int newFollowers;
        public final List<String> purchaseTokens = new ArrayList<>();
        /** Last RTDN notification type by store product. */
        public final Map<String, Integer> rtdnStates = new HashMap<>();

        public String persistentId() {
            return "P" + id;
        }

        public int age() {
            if (birthDate == null) {
                return 0;
            }
            Calendar birth = Calendar.getInstance();
            birth.setTimeInMillis(birthDate);
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
            return now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR) ? age - 1 : age;
        }
    }

    public static class Session {
        public String id;
        public int profileId;
        /** Id of the live session, null until the user connects to the live. */
        public String volatileId;
        public String latitude, longitude;
    }

    public static class Message {
        public long id, date;
        public int from, to, priority;
        public String text;
        public Long content;
        public boolean read, automatic;
        /** Profiles that deleted the dialog since. */
        public final Set<Integer> hiddenFor = new HashSet<>();
    }

    public static class Content {
        public long id;
        public int owner, type;
        public String mimeType;
        public byte[] data;
    }

    public static class Mail {
        public final String from, to, subject, body;

        public Mail(String from, String to, String subject, String body) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    public static class Report {
        public final int reporter;
        public final String reported;
        public final Long contentId, messageId;

        public Report(int reporter, String reported, Long contentId, Long messageId) {
            this.reporter = reporter;
            this.reported = reported;
            this.contentId = contentId;
            this.messageId = messageId;
        }
    }

    public ChatState() throws IOException {
        config.load(new StringReader(String.join("\n", readData("configuration.properties"))));
        blockedAddresses.addAll(readData("blocked-addresses.txt"));
        allowedCountries.addAll(readData("allowed-countries.txt"));
        for (String line : readData("countries.txt")) {
            countries.add(line.split(";"));
        }
        for (String line : readData("departments.txt")) {
            departments.add(line.split(";"));
        }
        for (String line : readData("areas.txt")) {
            areas.add(line.split(";", -1));
        }
    }

    /**
     * The lines of a data file, without blank lines and # comments: from the class path
     * (chatserver/data/) when it is there, else from stubs/server/chatserver/data/ under the working
     * directory (the project root).
     */
    static List<String> readData(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        InputStream in = ChatState.class.getResourceAsStream("data/" + name);
        if (in == null) {
            in = Files.newInputStream(Paths.get("stubs", "server", "chatserver", "data", name));
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /**
     * Creates an active profile.
     */
    public Profile addProfile(String nickname, String password, String email) {
        Profile profile = new Profile();
        profile.id = nextProfileId++;
        profile.nickname = nickname;
        profile.password = password;
        profile.email = email;
        profiles.put(profile.id, profile);
        return profile;
    }

    public long nextId() {
        return nextId++;
    }

    public Profile findByNickname(String nickname) {
        for (Profile profile : profiles.values()) {
            if (profile.nickname.equalsIgnoreCase(nickname)) {
                return profile;
            }
        }
        return null;
    }

    public Profile findByEmail(String email) {
        for (Profile profile : profiles.values()) {
            if (profile.email != null && profile.email.equalsIgnoreCase(email) && profile.state < DELETED) {
                return profile;
            }
        }
        return null;
    }

    /**
     * @return the profile of a persistent id ("P" and the profile id), null if none
     */
    public Profile findByPersistentId(String persistentId) {
        try {
            return persistentId.startsWith("P") ? profiles.get(Integer.valueOf(persistentId.substring(1))) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the session of the profile that is connected to the live, null when it is offline
     */
    public Session liveSession(int profileId) {
        for (Session session : sessions.values()) {
            if (session.profileId == profileId && session.volatileId != null) {
                return session;
            }
        }
        return null;
    }

    public Session findByVolatileId(String volatileId) {
        for (Session session : sessions.values()) {
            if (volatileId != null && volatileId.equals(session.volatileId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * @return the country code and the subdivision id (null when none) of a position, null when
     *         no country box holds it; the first box that holds it wins
     */
    public String[] locate(double latitude, double longitude) {
        for (String[] area : areas) {
            if (area[1].isEmpty() && holds(area, latitude, longitude)) {
                for (String[] subdivision : areas) {
                    if (subdivision[0].equals(area[0]) && !subdivision[1].isEmpty() && holds(subdivision, latitude, longitude)) {
                        return new String[] { area[0], subdivision[1] };
                    }
                }
                return new String[] { area[0], null };
            }
        }
        return null;
    }

    private static boolean holds(String[] area, double latitude, double longitude) {
        return latitude >= Double.parseDouble(area[2]) && latitude <= Double.parseDouble(area[3])
                && longitude >= Double.parseDouble(area[4]) && longitude <= Double.parseDouble(area[5]);
    }
}
