// Stand-in for the app's backend server (and the music API it calls): the state it keeps, started
// from the data files in stubs/data/backend (accounts, models and shares, prices, videos, version,
// music catalogue, message texts) and changed only by the requests it answers and the test hooks.
package standin.backend;

import com.netease.nimlib.standin.ImServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class Store {

    static final class User {
        String userId;
        String userName;
        String email;
        String passwordMd5;
        String token;
        String headUrl;
        String wechatOpenId;
        int shellCoin;
        final Set<Integer> boughtVideos = new TreeSet<>();
        /** Videos the user said no to buying (notBuyVideo). */
        final Set<Integer> declinedVideos = new TreeSet<>();
    }

    static final class Model {
        String umid;
        String userId;
        String modelName;
        int modelLength;
        String fileName;
        byte[] bytes;
        String createTime;
        Share share;
    }

    static final class Share {
        String smid;
        String content;
        boolean anonymous;
        String createTime;
        int downloadCount;
        int playCount;
        /** userId of each account that collected the model, with a number that grows with each collect. */
        final Map<String, Long> marks = new LinkedHashMap<>();
    }

    static final class Order {
        String payOrderId;
        String userId;
        int spId;
        int money;
        int coinCount;
        boolean paid;
        String createTime;
    }

    static final class Record {
        int scrId;
        String userId;
        int shellCoin;
        /** 1 recharge, 2 spent on a video. */
        int type;
        int status;
        String createTime;
        String finishTime;
    }

    static final class Song {
        long id;
        String name;
        String album;
        String artist;
        String fileName;
        byte[] bytes;
        int durationMs;
    }

    static final class Code {
        String email;
        String type;
        String code;
        long expiresAt;
    }

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    final File dataDir;
    final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final List<Code> codes = new ArrayList<>();
    final Map<String, Code> codeIds = new HashMap<>();
    /** WeChat auth codes handed out by the (test-side) WeChat authorisation: code to {openId, nickname}. */
    final Map<String, String[]> wechatCodes = new HashMap<>();
    final Map<String, Model> models = new LinkedHashMap<>();
    final List<Order> orders = new ArrayList<>();
    final List<Record> records = new ArrayList<>();
    final List<Map<String, String>> feedbacks = new ArrayList<>();
    final List<String[]> mailbox = new ArrayList<>();
    final Map<Integer, int[]> prices = new LinkedHashMap<>();
    final Map<Integer, Integer> videos = new LinkedHashMap<>();
    /** Files the video pages link, by file name. */
    final Map<String, byte[]> videoFiles = new LinkedHashMap<>();
    final List<Song> songs = new ArrayList<>();
    int miniProgramUsers;
    JSONObject version;
    JSONObject wechatPay;
    JSONObject messages;

    private long nextUserId = 10001;
    private long nextModelId = 2001;
    private long nextShareId = 3001;
    private int nextRecordId = 1;
    private int nextOrder = 1;
    long nextMark = 1;

    Store(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        File dir = new File(dataDir, "backend");
        messages = read(dir, "messages.json");
        JSONObject app = read(dir, "app.json");
        version = app.getJSONObject("version");
        wechatPay = app.getJSONObject("wechatPay");
        miniProgramUsers = read(dir, "miniprogram-users.json").getJSONArray("users").length();

        JSONArray userList = read(dir, "users.json").getJSONArray("users");
        for (int i = 0; i < userList.length(); i++) {
            JSONObject u = userList.getJSONObject(i);
            User user = new User();
            user.userId = u.getString("userId");
            user.userName = u.getString("userName");
            user.email = u.getString("email");
            user.passwordMd5 = md5(u.getString("password"));
            user.shellCoin = u.optInt("shellCoin");
            addUser(user);
            JSONArray history = u.optJSONArray("coinRecords");
            for (int j = 0; history != null && j < history.length(); j++) {
                JSONObject r = history.getJSONObject(j);
                addRecord(user.userId, r.getInt("shellCoin"), r.getInt("type"), r.getString("createTime"),
                        r.getString("finishTime"));
            }
        }

        JSONArray modelList = read(dir, "models.json").getJSONArray("models");
        for (int i = 0; i < modelList.length(); i++) {
            JSONObject m = modelList.getJSONObject(i);
            Model model = new Model();
            model.umid = m.getString("umid");
            model.userId = m.getString("userId");
            model.modelName = m.getString("modelName");
            model.modelLength = m.getInt("modelLength");
            File file = new File(dir, m.getString("file"));
            model.fileName = file.getName();
            model.bytes = Files.readAllBytes(file.toPath());
            model.createTime = m.getString("createTime");
            models.put(model.umid, model);
            nextModelId = Math.max(nextModelId, Long.parseLong(model.umid) + 1);
            JSONObject s = m.optJSONObject("share");
            if (s != null) {
                Share share = new Share();
                share.smid = s.getString("smid");
                share.anonymous = s.optBoolean("isAnonymous");
                share.content = s.optString("content");
                share.createTime = s.getString("createTime");
                share.downloadCount = s.optInt("downloadCount");
                share.playCount = s.optInt("playCount");
                JSONArray markedBy = s.optJSONArray("markedBy");
                for (int j = 0; markedBy != null && j < markedBy.length(); j++) {
                    share.marks.put(markedBy.getString(j), nextMark++);
                }
                model.share = share;
                nextShareId = Math.max(nextShareId, Long.parseLong(share.smid) + 1);
            }
        }

        JSONArray priceList = read(dir, "prices.json").getJSONArray("prices");
        for (int i = 0; i < priceList.length(); i++) {
            JSONObject p = priceList.getJSONObject(i);
            prices.put(p.getInt("spId"), new int[]{p.getInt("money"), p.getInt("coinCount")});
        }
        JSONObject videoData = read(dir, "videos.json");
        JSONArray videoList = videoData.getJSONArray("videos");
        for (int i = 0; i < videoList.length(); i++) {
            JSONObject v = videoList.getJSONObject(i);
            videos.put(v.getInt("videoId"), v.getInt("price"));
        }
        JSONArray videoFileList = videoData.optJSONArray("files");
        for (int i = 0; videoFileList != null && i < videoFileList.length(); i++) {
            File file = new File(dir, videoFileList.getString(i));
            videoFiles.put(file.getName(), Files.readAllBytes(file.toPath()));
        }

        JSONArray songList = read(dir, "music.json").getJSONArray("songs");
        for (int i = 0; i < songList.length(); i++) {
            JSONObject s = songList.getJSONObject(i);
            Song song = new Song();
            song.id = s.getLong("id");
            song.name = s.getString("name");
            song.album = s.getString("album");
            song.artist = s.getString("artist");
            File file = new File(dir, s.getString("file"));
            song.fileName = file.getName();
            song.bytes = Files.readAllBytes(file.toPath());
            song.durationMs = wavDurationMs(song.bytes);
            songs.add(song);
        }
    }

    private static JSONObject read(File dir, String name) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
    }

    // ---- accounts

    User addUser(User user) {
        if (user.userId == null) {
            user.userId = String.valueOf(nextUserId);
        }
        nextUserId = Math.max(nextUserId, Long.parseLong(user.userId) + 1);
        user.token = randomHex(16);
        users.put(user.userId, user);
        tokens.put(user.token, user.userId);
        // the server gives each of its accounts an IM account with the same id and token
        ImServer.get().createAccount(user.userId, user.token, user.userName, user.headUrl, user.email);
        return user;
    }

    void removeUser(User user) {
        users.remove(user.userId);
        tokens.remove(user.token);
        models.values().removeIf(m -> m.userId.equals(user.userId));
        for (Model m : models.values()) {
            if (m.share != null) {
                m.share.marks.remove(user.userId);
            }
        }
        orders.removeIf(o -> o.userId.equals(user.userId));
        records.removeIf(r -> r.userId.equals(user.userId));
    }

    User userOfToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    /** By user name or email, ignoring case. */
    User findUser(String nameOrEmail) {
        if (nameOrEmail == null) {
            return null;
        }
        String key = nameOrEmail.trim();
        for (User user : users.values()) {
            if (user.userName.equalsIgnoreCase(key) || (!user.email.isEmpty() && user.email.equalsIgnoreCase(key))) {
                return user;
            }
        }
        return null;
    }

    String sendCode(String email, String type) {
        Code code = new Code();
        code.email = email.toLowerCase(Locale.ROOT);
        code.type = type;
        code.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        code.expiresAt = System.currentTimeMillis() + CODE_LIFETIME_MS;
        codes.removeIf(c -> c.email.equals(code.email) && c.type.equals(type));
        codes.add(code);
        mailbox.add(new String[]{now(), email, type, code.code});
        BackendServer.writeMailbox(mailbox);
        return code.code;
    }

    /** Uses up a matching unexpired code; true if there was one. */
    boolean takeCode(String email, String type, String value) {
        long now = System.currentTimeMillis();
        String key = email.toLowerCase(Locale.ROOT);
        for (Code c : codes) {
            if (c.email.equals(key) && c.type.equals(type) && c.code.equals(value.trim()) && c.expiresAt > now) {
                codes.remove(c);
                return true;
            }
        }
        return false;
    }

    // ---- models and coins

    String newModelId() {
        return String.valueOf(nextModelId++);
    }

    String newShareId() {
        return String.valueOf(nextShareId++);
    }

    Model modelOfShare(String smid) {
        for (Model m : models.values()) {
            if (m.share != null && m.share.smid.equals(smid)) {
                return m;
            }
        }
        return null;
    }

    Record addRecord(String userId, int shellCoin, int type, String createTime, String finishTime) {
        Record record = new Record();
        record.scrId = nextRecordId++;
        record.userId = userId;
        record.shellCoin = shellCoin;
        record.type = type;
        record.status = 1;
        record.createTime = createTime;
        record.finishTime = finishTime;
        records.add(record);
        return record;
    }

    String newOrderId() {
        return "WX" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format(Locale.ROOT, "%04d", nextOrder++);
    }

    Order order(String payOrderId) {
        for (Order o : orders) {
            if (o.payOrderId.equals(payOrderId)) {
                return o;
            }
        }
        return null;
    }

    // ---- helpers

    String message(boolean zh, String key, Object... args) {
        JSONObject texts = messages.optJSONObject(key);
        String text = texts == null ? key : texts.optString(zh ? "zh" : "en", key);
        return args.length == 0 ? text : String.format(text, args);
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Duration of a RIFF/WAVE file from its fmt and data chunks. */
    static int wavDurationMs(byte[] wav) {
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = 0;
        int at = 12;
        while (at + 8 <= wav.length) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = buf.getInt(at + 4);
            if (id.equals("fmt ")) {
                byteRate = buf.getInt(at + 8 + 8);
            } else if (id.equals("data") && byteRate > 0) {
                return (int) (Math.min(size, wav.length - at - 8) * 1000L / byteRate);
            }
            at += 8 + size + (size & 1);
        }
        return 0;
    }
}
