// Stand-in for the app's backend server: accounts (login, WeChat login, register, email codes,
// password reset and change, account cancellation), user search and profile, feedback, the user
// counts and the Android version info.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

final class Accounts extends Api {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern MD5_HEX = Pattern.compile("[0-9a-fA-F]{32}");

    Accounts(Store store) {
        super(store);
    }

    @Override
    void register(Map<String, Endpoint> routes) {
        routes.put("/rejo-api/app/login", this::login);
        routes.put("/rejo-api/app/wxLogin", this::wxLogin);
        routes.put("/rejo-api/app/common/register", this::registerUser);
        routes.put("/rejo-api/app/common/sendCode", this::sendCode);
        routes.put("/rejo-api/app/common/check/code", this::checkCode);
        routes.put("/rejo-api/app/common/resetPassword", this::resetPassword);
        routes.put("/rejo-api/app/user/updatePassword", this::updatePassword);
        routes.put("/rejo-api/app/user/vanishAccount", this::vanishAccount);
        routes.put("/rejo-api/app/user/getUserInfo", this::searchUsers);
        routes.put("/rejo-api/app/user/getUser", this::getUser);
        routes.put("/rejo-api/app/user/updateUserHead", this::updateUserHead);
        routes.put("/rejo-api/app/opinoin/add", this::feedback);
        routes.put("/rejo-api/app/common/getUserCount",
                call -> ok(call, "data", Call.object("allUserCount", store.users.size())));
        routes.put("/service-api/app/common/getUserCount",
                call -> ok(call, "data", Call.object("allUserCount", store.miniProgramUsers)));
        routes.put("/rejo-api/app/common/getAndroidVersionInfo",
                call -> ok(call, "data", new JSONObject(store.version.toString())));
    }

    /** The password as kept: the md5 hex the app sends, or the md5 of a plain one. */
    static String passwordHash(String password) {
        String p = password.trim();
        return MD5_HEX.matcher(p).matches() ? p.toLowerCase(Locale.ROOT) : Store.md5(p);
    }

    static JSONObject userInfo(Store.User user, boolean withToken) {
        return Call.object("userName", user.userName, "userId", user.userId, "email", user.email,
                "token", withToken ? user.token : null, "headUrl", user.headUrl);
    }

    private JSONObject loggedIn(Call call, Store.User user) throws JSONException {
        call.exchange.getResponseHeaders().add("Set-Cookie",
                "JSESSIONID=" + store.randomHex(16).toUpperCase(Locale.ROOT) + "; Path=/rejo-api; HttpOnly");
        return ok(call, "data", userInfo(user, true));
    }

    private JSONObject login(Call call) throws JSONException {
        JSONObject missing = require(call, "username", "password");
        if (missing != null) {
            return missing;
        }
        Store.User user = store.findUser(call.param("username"));
        if (user == null || user.passwordMd5 == null || !user.passwordMd5.equals(passwordHash(call.param("password")))) {
            return fail(call, FAILED, "login_failed");
        }
        return loggedIn(call, user);
    }

    /** The code is one the WeChat authorisation handed out (BackendServer.issueWechatCode); used once. */
    private JSONObject wxLogin(Call call) throws JSONException {
        JSONObject missing = require(call, "code");
        if (missing != null) {
            return missing;
        }
        String[] wechatUser = store.wechatCodes.remove(call.param("code"));
        if (wechatUser == null) {
            return fail(call, FAILED, "wechat_failed");
        }
        for (Store.User user : store.users.values()) {
            if (wechatUser[0].equals(user.wechatOpenId)) {
                return loggedIn(call, user);
            }
        }
        Store.User user = new Store.User();
        user.userName = freeName(wechatUser[1]);
        user.email = "";
        user.wechatOpenId = wechatUser[0];
        return loggedIn(call, store.addUser(user));
    }

    private String freeName(String wanted) {
        String name = wanted;
        for (int i = 2; store.findUser(name) != null; i++) {
            name = wanted + i;
        }
        return name;
    }

    /** username (or userName), email, password (md5 as login sends it); code if the screen asked for one (sendCode type 1). */
    private JSONObject registerUser(Call call) {
        String name = call.param("username") != null ? call.param("username") : call.param("userName");
        if (name == null || name.trim().isEmpty()) {
            return fail(call, BAD_REQUEST, "missing_param", "username");
        }
        JSONObject missing = require(call, "email", "password");
        if (missing != null) {
            return missing;
        }
        String email = call.param("email").trim();
        if (!EMAIL.matcher(email).matches()) {
            return fail(call, BAD_REQUEST, "email_invalid");
        }
        if (store.findUser(name) != null) {
            return fail(call, FAILED, "name_taken");
        }
        if (store.findUser(email) != null) {
            return fail(call, FAILED, "email_taken");
        }
        String code = call.param("code");
        if (code != null && !store.takeCode(email, "1", code)) {
            return fail(call, FAILED, "code_wrong");
        }
        Store.User user = new Store.User();
        user.userName = name.trim();
        user.email = email;
        user.passwordMd5 = passwordHash(call.param("password"));
        store.addUser(user);
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** type 1: code for registering (the email must be free); type 2: for a password reset (it must be registered). */
    private JSONObject sendCode(Call call) {
        JSONObject missing = require(call, "email", "type");
        if (missing != null) {
            return missing;
        }
        String email = call.param("email").trim();
        String type = call.param("type").trim();
        if (!EMAIL.matcher(email).matches()) {
            return fail(call, BAD_REQUEST, "email_invalid");
        }
        boolean registered = store.findUser(email) != null;
        if (type.equals("1") && registered) {
            return fail(call, FAILED, "email_taken");
        }
        if (type.equals("2") && !registered) {
            return fail(call, FAILED, "email_unknown");
        }
        store.sendCode(email, type);
        return Call.object("code", OK, "msg", store.message(call.zh, "code_sent"));
    }

    /** A right code is used up and answered with a codeId that stands for it in resetPassword. */
    private JSONObject checkCode(Call call) throws JSONException {
        JSONObject missing = require(call, "email", "code", "type");
        if (missing != null) {
            return missing;
        }
        String email = call.param("email").trim();
        if (!store.takeCode(email, call.param("type").trim(), call.param("code"))) {
            return fail(call, FAILED, "code_wrong");
        }
        Store.Code proof = new Store.Code();
        proof.email = email.toLowerCase(Locale.ROOT);
        proof.type = call.param("type").trim();
        proof.code = store.randomHex(16);
        proof.expiresAt = System.currentTimeMillis() + Store.CODE_LIFETIME_MS;
        store.codeIds.put(proof.code, proof);
        return ok(call, "data", proof.code);
    }

    private JSONObject resetPassword(Call call) {
        JSONObject missing = require(call, "email", "codeId", "password");
        if (missing != null) {
            return missing;
        }
        String email = call.param("email").trim();
        Store.Code proof = store.codeIds.get(call.param("codeId"));
        if (proof == null || !proof.email.equals(email.toLowerCase(Locale.ROOT)) || !proof.type.equals("2")
                || proof.expiresAt < System.currentTimeMillis()) {
            return fail(call, FAILED, "code_id_wrong");
        }
        Store.User user = store.findUser(email);
        if (user == null) {
            return fail(call, FAILED, "email_unknown");
        }
        store.codeIds.remove(call.param("codeId"));
        user.passwordMd5 = passwordHash(call.param("password"));
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    private JSONObject updatePassword(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "oldPassword", "password");
        if (missing != null) {
            return missing;
        }
        if (user.passwordMd5 != null && !user.passwordMd5.equals(passwordHash(call.param("oldPassword")))) {
            return fail(call, FAILED, "old_password_wrong");
        }
        user.passwordMd5 = passwordHash(call.param("password"));
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /**
     * The app sends this call without its token header, so the account is named by the form:
     * token (the stored user's token), or username and password (md5). A token header also works.
     */
    private JSONObject vanishAccount(Call call) {
        Store.User user = user(call);
        if (user == null) {
            user = store.userOfToken(call.param("token"));
        }
        if (user == null && call.param("username") != null && call.param("password") != null) {
            Store.User named = store.findUser(call.param("username"));
            if (named != null && named.passwordMd5 != null && named.passwordMd5.equals(passwordHash(call.param("password")))) {
                user = named;
            } else {
                return fail(call, FAILED, "login_failed");
            }
        }
        if (user == null) {
            return unauthorized(call);
        }
        store.removeUser(user);
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** Accounts whose user name, email or id is nameOrEmail (ignoring case). */
    private JSONObject searchUsers(Call call) throws JSONException {
        if (user(call) == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "nameOrEmail");
        if (missing != null) {
            return missing;
        }
        String key = call.param("nameOrEmail").trim();
        JSONArray found = new JSONArray();
        for (Store.User u : store.users.values()) {
            if (u.userName.equalsIgnoreCase(key) || u.userId.equals(key) || (!u.email.isEmpty() && u.email.equalsIgnoreCase(key))) {
                found.put(userInfo(u, false));
            }
        }
        return ok(call, "data", found);
    }

    private JSONObject getUser(Call call) throws JSONException {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject data = userInfo(user, false);
        data.put("shellCoin", user.shellCoin);
        return ok(call, "data", data);
    }

    private JSONObject updateUserHead(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "headUrl");
        if (missing != null) {
            return missing;
        }
        user.headUrl = call.param("headUrl").trim();
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    private JSONObject feedback(Call call) {
        JSONObject missing = require(call, "content");
        if (missing != null) {
            return missing;
        }
        Store.User user = user(call);
        Map<String, String> entry = new HashMap<>();
        entry.put("userId", user == null ? "" : user.userId);
        for (String key : new String[]{"content", "imageUrls", "osType", "appVersion"}) {
            entry.put(key, call.param(key) == null ? "" : call.param(key));
        }
        entry.put("createTime", Store.now());
        store.feedbacks.add(entry);
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }
}
