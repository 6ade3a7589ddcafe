// Stand-in for the app's backend server (and the music API it calls): what every group of its
// endpoints shares, the {code, msg, data} answer (code 200 = success, as ResponseData.successCode)
// and the user a request's token header names.
package standin.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

abstract class Api {

    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int UNAUTHORIZED = 401;
    static final int FAILED = 500;

    /** One endpoint: answers with a JSON object, or sends the reply itself and answers null. */
    interface Endpoint {
        JSONObject answer(Call call) throws IOException, JSONException;
    }

    final Store store;

    Api(Store store) {
        this.store = store;
    }

    abstract void register(java.util.Map<String, Endpoint> routes);

    JSONObject ok(Call call, Object... extra) throws JSONException {
        JSONObject answer = Call.object("code", OK, "msg", store.message(call.zh, "ok"));
        for (int i = 0; i < extra.length; i += 2) {
            answer.put((String) extra[i], extra[i + 1]);
        }
        return answer;
    }

    JSONObject fail(Call call, int code, String key, Object... args) {
        return Call.object("code", code, "msg", store.message(call.zh, key, args));
    }

    /** The account the token header names, or null. */
    Store.User user(Call call) {
        return store.userOfToken(call.header("token"));
    }

    JSONObject unauthorized(Call call) {
        return fail(call, UNAUTHORIZED, "unauthorized");
    }

    /** A missing-parameter answer for the first empty one of names, or null if all are there. */
    JSONObject require(Call call, String... names) {
        for (String name : names) {
            String value = call.param(name);
            if (value == null || value.trim().isEmpty()) {
                return fail(call, BAD_REQUEST, "missing_param", name);
            }
        }
        return null;
    }
}
