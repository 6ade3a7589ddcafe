// Stand-in for the app's backend server: models (multipart upload, share, the shared lists by
// popularity / recent / my collection with paging, collect and un-collect, download counting and
// the model file download).
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Community extends Api {

    Community(Store store) {
        super(store);
    }

    @Override
    void register(Map<String, Endpoint> routes) {
        routes.put("/rejo-api/app/userModel/add", this::add);
        routes.put("/rejo-api/app/userModel/shareModel", this::share);
        routes.put("/rejo-api/app/userModel/shareModleList", this::list);
        routes.put("/rejo-api/app/userModel/downLoadShareModel", this::countDownload);
        routes.put("/rejo-api/app/userModel/downLoadModelFile", this::file);
        routes.put("/rejo-api/app/markModel/add", call -> mark(call, true));
        routes.put("/rejo-api/app/markModel/remove", call -> mark(call, false));
    }

    /** The model file in any file part; modelName and modelLength from the query or the form. Answers the umid. */
    private JSONObject add(Call call) throws JSONException {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "modelName", "modelLength");
        if (missing != null) {
            return missing;
        }
        if (call.uploads.isEmpty() || call.uploads.get(0).bytes.length == 0) {
            return fail(call, BAD_REQUEST, "file_missing");
        }
        int length = call.intParam("modelLength", -1);
        if (length < 0) {
            return fail(call, BAD_REQUEST, "bad_param", "modelLength");
        }
        Call.Upload upload = call.uploads.get(0);
        String fileName = upload.fileName == null ? "" : upload.fileName.replace('\\', '/');
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        Store.Model model = new Store.Model();
        model.umid = store.newModelId();
        model.userId = user.userId;
        model.modelName = call.param("modelName").trim();
        model.modelLength = length;
        model.fileName = fileName.isEmpty() ? store.randomHex(16) + ".db" : fileName;
        model.bytes = upload.bytes;
        model.createTime = Store.now();
        store.models.put(model.umid, model);
        return ok(call, "data", model.umid);
    }

    private JSONObject share(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "umid");
        if (missing != null) {
            return missing;
        }
        Store.Model model = store.models.get(call.param("umid").trim());
        if (model == null || !model.userId.equals(user.userId)) {
            return fail(call, FAILED, "model_unknown");
        }
        if (model.share != null) {
            return fail(call, FAILED, "model_shared");
        }
        Store.Share share = new Store.Share();
        share.smid = store.newShareId();
        share.content = call.param("content") == null ? "" : call.param("content");
        share.anonymous = "1".equals(call.param("isAnonymous"));
        share.createTime = Store.now();
        model.share = share;
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** flag 1 = most downloaded first, 2 = newest first, 3 = the caller's collection (latest collected first). */
    private JSONObject list(Call call) throws JSONException {
        int flag = call.intParam("flag", 0);
        if (flag < 1 || flag > 3) {
            return fail(call, BAD_REQUEST, "bad_param", "flag");
        }
        Store.User user = user(call);
        if (flag == 3 && user == null) {
            return unauthorized(call);
        }
        List<Store.Model> shared = new ArrayList<>();
        for (Store.Model m : store.models.values()) {
            if (m.share != null && (flag != 3 || m.share.marks.containsKey(user.userId))) {
                shared.add(m);
            }
        }
        Comparator<Store.Model> newest = Comparator.comparing((Store.Model m) -> m.share.createTime)
                .thenComparing(m -> Long.parseLong(m.share.smid)).reversed();
        if (flag == 1) {
            shared.sort(Comparator.comparingInt((Store.Model m) -> -m.share.downloadCount)
                    .thenComparingInt(m -> -m.share.marks.size())
                    .thenComparingInt(m -> -m.share.playCount)
                    .thenComparing(newest));
        } else if (flag == 2) {
            shared.sort(newest);
        } else {
            shared.sort(Comparator.comparing((Store.Model m) -> m.share.marks.get(user.userId)).reversed());
        }
        int pageSize = Math.max(1, call.intParam("pageSize", 10));
        int pageNum = Math.max(1, call.intParam("pageNum", 1));
        JSONArray page = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i < shared.size() && i < pageNum * pageSize; i++) {
            page.put(item(call, shared.get(i), user));
        }
        return ok(call, "data", page);
    }

    private JSONObject item(Call call, Store.Model m, Store.User viewer) {
        Store.User owner = store.users.get(m.userId);
        String creator = m.share.anonymous || owner == null ? store.message(call.zh, "anonymous") : owner.userName;
        return Call.object("createTime", m.share.createTime, "smid", m.share.smid, "umid", m.umid,
                "modelName", m.modelName, "downloadCount", m.share.downloadCount, "playCount", m.share.playCount,
                "modelLength", m.modelLength, "fileName", m.fileName, "createUserName", creator,
                "isMark", viewer == null ? null : m.share.marks.containsKey(viewer.userId),
                "markCount", m.share.marks.size());
    }

    private JSONObject countDownload(Call call) {
        JSONObject missing = require(call, "smId");
        if (missing != null) {
            return missing;
        }
        Store.Model model = store.modelOfShare(call.param("smId").trim());
        if (model == null) {
            return fail(call, FAILED, "model_unknown");
        }
        model.share.downloadCount++;
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** The raw file of a shared model (or one of the caller's own); fetching a shared one counts a play. */
    private JSONObject file(Call call) throws IOException {
        String umid = call.param("umid");
        Store.Model model = umid == null ? null : store.models.get(umid.trim());
        Store.User user = user(call);
        if (model == null || (model.share == null && (user == null || !user.userId.equals(model.userId)))) {
            call.send(404, "application/json;charset=UTF-8",
                    fail(call, 404, "model_unknown").toString().getBytes(StandardCharsets.UTF_8));
            return null;
        }
        if (model.share != null) {
            model.share.playCount++;
        }
        call.sendFile("application/octet-stream", model.bytes, "\"" + Store.md5(model.umid + model.bytes.length) + "\"");
        return null;
    }

    private JSONObject mark(Call call, boolean add) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        JSONObject missing = require(call, "smId");
        if (missing != null) {
            return missing;
        }
        Store.Model model = store.modelOfShare(call.param("smId").trim());
        if (model == null) {
            return fail(call, FAILED, "model_unknown");
        }
        if (add) {
            model.share.marks.putIfAbsent(user.userId, store.nextMark++);
        } else {
            model.share.marks.remove(user.userId);
        }
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }
}
