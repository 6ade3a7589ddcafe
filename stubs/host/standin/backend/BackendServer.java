// Stand-in for the app's backend server (service.example, api.example, api-server.example) and the
// music API it calls (v2.alapi.cn): one JDK HttpsServer on 127.0.0.1:443 that answers every endpoint
// the app calls from the state it keeps (Store), started from stubs/data/backend. The app's host
// names reach it through -Djdk.net.hosts.file=stubs/data/hosts; its key (made by
// build/server-key.sh) is also the JVM's trust store (-Djavax.net.ssl.trustStore/-Password).
// Tests and the start use the static accessors below.
package standin.backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    private static HttpsServer server;
    private static ExecutorService executor;
    private static Store store;
    private static Map<String, Api.Endpoint> routes;

    private BackendServer() {
    }

    /** Data directory: -Dstandin.data, else stubs/data (the project directory is the working directory). */
    public static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    /** Where the sent email codes are written, one line each: time, address, type, code. */
    public static File mailboxFile() {
        return new File(System.getProperty("standin.mailbox", "target/backend-mailbox.txt"));
    }

    /**
     * Starts the server once (later calls do nothing). Its key is the keystore named by
     * javax.net.ssl.trustStore / trustStorePassword (build/server-key.sh makes it).
     */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            if (store == null) {
                load();
            }
            String keystore = System.getProperty("javax.net.ssl.trustStore");
            String password = System.getProperty("javax.net.ssl.trustStorePassword", "");
            if (keystore == null) {
                throw new IllegalStateException("backend stand-in: -Djavax.net.ssl.trustStore (made by build/server-key.sh) is not set");
            }
            KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(keystore)) {
                keys.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            int port = Integer.getInteger("standin.backend.port", 443);
            // listens where the hosts file (-Djdk.net.hosts.file) points the app's hosts: 127.0.0.1
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("service.example"), port), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", BackendServer::handle);
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            https.setExecutor(executor);
            // started from a daemon thread, so its dispatcher thread is a daemon too and does not
            // keep the JVM alive after the tests or the start end
            Thread starter = new Thread(https::start, "backend-stand-in-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Back to the start data: every account, code, model, order and feedback made since is dropped. */
    public static synchronized void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in data: " + e, e);
        }
    }

    private static void load() throws Exception {
        Store fresh = new Store(dataDir());
        Map<String, Api.Endpoint> table = new HashMap<>();
        new Accounts(fresh).register(table);
        new Community(fresh).register(table);
        new Shell(fresh).register(table);
        new Music(fresh).register(table);
        store = fresh;
        routes = table;
        writeMailbox(fresh.mailbox);
    }

    private static void handle(com.sun.net.httpserver.HttpExchange exchange) throws IOException {
        Call call = null;
        try {
            call = new Call(exchange);
            Store current;
            Map<String, Api.Endpoint> table;
            synchronized (BackendServer.class) {
                current = store;
                table = routes;
            }
            Api.Endpoint endpoint = table.get(call.path);
            if (endpoint == null && call.path.startsWith(Music.FILES)) {
                endpoint = table.get(Music.FILES);
            }
            if (endpoint == null) {
                byte[] body = Call.object("code", 404, "msg", current.message(call.zh, "not_found"))
                        .toString().getBytes(StandardCharsets.UTF_8);
                call.send(404, "application/json;charset=UTF-8", body);
                return;
            }
            JSONObject answer;
            synchronized (current) {
                answer = endpoint.answer(call);
            }
            if (answer != null) {
                call.sendJson(answer);
            }
        } catch (Exception e) {
            System.err.println("backend stand-in: " + exchange.getRequestURI() + ": " + e);
            byte[] body = ("{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
            if (call != null) {
                call.send(500, "application/json;charset=UTF-8", body);
            } else {
                exchange.close();
            }
        }
    }

    static void writeMailbox(List<String[]> mails) {
        File file = mailboxFile();
        StringBuilder text = new StringBuilder();
        for (String[] mail : mails) {
            text.append(mail[0]).append('\t').append(mail[1]).append('\t').append(mail[2]).append('\t').append(mail[3]).append('\n');
        }
        try {
            if (file.getAbsoluteFile().getParentFile() != null) {
                file.getAbsoluteFile().getParentFile().mkdirs();
            }
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("backend stand-in: mailbox " + file + ": " + e);
        }
    }

    private static Store store() {
        synchronized (BackendServer.class) {
            if (store == null) {
                reset();
            }
            return store;
        }
    }

    // ---- accessors for the tests and the start

    /** The newest code mailed to email (any type), or null. */
    public static String lastCode(String email) {
        Store s = store();
        synchronized (s) {
            for (int i = s.mailbox.size() - 1; i >= 0; i--) {
                if (s.mailbox.get(i)[1].equalsIgnoreCase(email)) {
                    return s.mailbox.get(i)[3];
                }
            }
            return null;
        }
    }

    /** The first account of users.json as {userName, email, plain password}: the one the start logs in with. */
    public static String[] firstUser() {
        try {
            File file = new File(dataDir(), "backend/users.json");
            JSONObject first = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("users").getJSONObject(0);
            return new String[]{first.getString("userName"), first.getString("email"), first.getString("password")};
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in data: " + e, e);
        }
    }

    /** Creates an account directly (test set-up); the password is plain text. Returns its userId. */
    public static String registerUser(String userName, String email, String password) {
        Store s = store();
        synchronized (s) {
            if (s.findUser(userName) != null || s.findUser(email) != null) {
                throw new IllegalArgumentException("backend stand-in: account exists: " + userName + " / " + email);
            }
            Store.User user = new Store.User();
            user.userName = userName;
            user.email = email;
            user.passwordMd5 = Store.md5(password);
            return s.addUser(user).userId;
        }
    }

    /** userId of the account with this user name or email, or null. */
    public static String userIdOf(String nameOrEmail) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.findUser(nameOrEmail);
            return user == null ? null : user.userId;
        }
    }

    /** The token the server gives this account at login (also its IM token), or null. */
    public static String tokenOf(String userId) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.users.get(userId);
            return user == null ? null : user.token;
        }
    }

    /** userId of the account a token belongs to, or null. */
    public static String userIdOfToken(String token) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.userOfToken(token);
            return user == null ? null : user.userId;
        }
    }

    /**
     * Plays WeChat's authorisation: returns a one-time auth code for the WeChat user openId that
     * wxLogin accepts (a new openId gets an account named after nickname).
     */
    public static String issueWechatCode(String openId, String nickname) {
        Store s = store();
        synchronized (s) {
            String code = s.randomHex(16);
            s.wechatCodes.put(code, new String[]{openId, nickname});
            return code;
        }
    }

    /** Uploads and shares a model for an account directly (test set-up). Returns its smid. */
    public static String shareModel(String userId, String modelName, int modelLength, String fileName, byte[] file,
                                     boolean anonymous) {
        Store s = store();
        synchronized (s) {
            if (!s.users.containsKey(userId)) {
                throw new IllegalArgumentException("backend stand-in: no account " + userId);
            }
            Store.Model model = new Store.Model();
            model.umid = s.newModelId();
            model.userId = userId;
            model.modelName = modelName;
            model.modelLength = modelLength;
            model.fileName = fileName;
            model.bytes = file.clone();
            model.createTime = Store.now();
            Store.Share share = new Store.Share();
            share.smid = s.newShareId();
            share.content = "";
            share.anonymous = anonymous;
            share.createTime = model.createTime;
            model.share = share;
            s.models.put(model.umid, model);
            return share.smid;
        }
    }

    /** How often the shared model smid was downloaded, or -1 if there is none. */
    public static int downloadCount(String smid) {
        Store s = store();
        synchronized (s) {
            Store.Model model = s.modelOfShare(smid);
            return model == null ? -1 : model.share.downloadCount;
        }
    }

    /** The account's coin balance, or -1 if there is none. */
    public static int coins(String userId) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.users.get(userId);
            return user == null ? -1 : user.shellCoin;
        }
    }

    /** The avatar URL the server keeps for the account (updateUserHead), or null. */
    public static String headUrlOf(String userId) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.users.get(userId);
            return user == null ? null : user.headUrl;
        }
    }

    /** The videos the account said no to buying (notBuyVideo), lowest id first. */
    public static List<Integer> declinedVideos(String userId) {
        Store s = store();
        synchronized (s) {
            Store.User user = s.users.get(userId);
            return user == null ? new ArrayList<>() : new ArrayList<>(user.declinedVideos);
        }
    }

    /** The newest WeChat Pay order of the account (paid or not), or null. */
    public static String lastPayOrderId(String userId) {
        Store s = store();
        synchronized (s) {
            for (int i = s.orders.size() - 1; i >= 0; i--) {
                if (s.orders.get(i).userId.equals(userId)) {
                    return s.orders.get(i).payOrderId;
                }
            }
            return null;
        }
    }

    /**
     * Test hook, package-private on purpose: confirms an order's payment as WeChat Pay's
     * notification would. Only code among the tests calls it; nothing in stubs/ does, so the
     * stand-in itself never reports an order paid.
     */
    static boolean confirmPayment(String payOrderId) {
        Store s = store();
        synchronized (s) {
            return Shell.confirmPayment(s, payOrderId);
        }
    }

    /** The feedback received, oldest first: userId, content, imageUrls, osType, appVersion, createTime. */
    public static List<Map<String, String>> feedbacks() {
        Store s = store();
        synchronized (s) {
            List<Map<String, String>> copy = new ArrayList<>();
            for (Map<String, String> f : s.feedbacks) {
                copy.add(new HashMap<>(f));
            }
            return copy;
        }
    }

    /** Sets the Android version getAndroidVersionInfo announces (updateType 0 never prompt, 2 forced). */
    public static void setAndroidVersion(int versionCode, int updateType) {
        Store s = store();
        synchronized (s) {
            try {
                s.version.put("versionCode", versionCode);
                s.version.put("updateType", updateType);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
