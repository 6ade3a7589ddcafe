// Stand-in for the app's backend server: coins ("shell coins"): price list, balance records with
// paging, WeChat Pay orders and their result, and paid videos (check, play, not buy, and the files
// their pages link). Billing stays in force: an order is unpaid until a payment is confirmed, and
// nothing here confirms one; only BackendServer's package-private hook, called from the tests, can.
package standin.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Shell extends Api {

    static final String VIDEO_FILES = "/api/common/video/files/";

    Shell(Store store) {
        super(store);
    }

    @Override
    void register(Map<String, Endpoint> routes) {
        routes.put("/rejo-api/app/userShell/getShellPriceList", this::prices);
        routes.put("/rejo-api/app/pay/wxPay", this::wxPay);
        routes.put("/rejo-api/app/userShell/getPayResult", this::payResult);
        routes.put("/rejo-api/app/userShell/getCoinRecord", this::records);
        routes.put("/rejo-api/app/userShell/checkVideo", this::checkVideo);
        routes.put("/rejo-api/app/userShell/playVideo", this::playVideo);
        routes.put("/rejo-api/app/userShell/notBuyVideo", this::notBuyVideo);
        for (Map.Entry<String, byte[]> file : store.videoFiles.entrySet()) {
            routes.put(VIDEO_FILES + file.getKey(), call -> {
                call.sendFile("application/octet-stream", file.getValue(), "\"" + Store.md5(file.getKey()) + "\"");
                return null;
            });
        }
    }

    private JSONObject prices(Call call) throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, int[]> p : store.prices.entrySet()) {
            list.put(Call.object("spId", p.getKey(), "money", p.getValue()[0], "coinCount", p.getValue()[1]));
        }
        return ok(call, "data", list);
    }

    /** A new unpaid order for the price item spId: data = payOrderId, payParams = what the WeChat SDK is handed. */
    private JSONObject wxPay(Call call) throws JSONException {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        int[] price = store.prices.get(call.intParam("spId", -1));
        if (price == null) {
            return fail(call, FAILED, "price_unknown");
        }
        Store.Order order = new Store.Order();
        order.payOrderId = store.newOrderId();
        order.userId = user.userId;
        order.spId = call.intParam("spId", -1);
        order.money = price[0];
        order.coinCount = price[1];
        order.createTime = Store.now();
        store.orders.add(order);

        Map<String, String> pay = new TreeMap<>();
        pay.put("appid", store.wechatPay.getString("appid"));
        pay.put("partnerid", store.wechatPay.getString("partnerid"));
        pay.put("prepayid", "wx" + store.randomHex(14));
        pay.put("noncestr", store.randomHex(16));
        pay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        pay.put("package", "Sign=WXPay");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> e : pay.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        JSONObject params = new JSONObject();
        for (Map.Entry<String, String> e : pay.entrySet()) {
            params.put(e.getKey(), e.getValue());
        }
        params.put("signType", "MD5");
        params.put("sign", Store.md5(signed.toString()).toUpperCase(Locale.ROOT));
        return ok(call, "data", order.payOrderId, "payParams", params);
    }

    /** Success only for a paid order of the caller's. */
    private JSONObject payResult(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        Store.Order order = store.order(call.param("payOrderId") == null ? "" : call.param("payOrderId").trim());
        if (order == null || !order.userId.equals(user.userId)) {
            return fail(call, FAILED, "order_unknown");
        }
        if (!order.paid) {
            return fail(call, FAILED, "order_unpaid");
        }
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** The caller's finished coin records, newest first; type (1 recharge, 2 spent) filters when sent. */
    private JSONObject records(Call call) throws JSONException {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        int type = call.intParam("type", 0);
        List<Store.Record> mine = new ArrayList<>();
        for (Store.Record r : store.records) {
            if (r.userId.equals(user.userId) && r.status == 1 && (type == 0 || r.type == type)) {
                mine.add(0, r);
            }
        }
        mine.sort((a, b) -> b.createTime.compareTo(a.createTime));
        int pageSize = Math.max(1, call.intParam("pageSize", 10));
        int pageNum = Math.max(1, call.intParam("pageNum", 1));
        JSONArray rows = new JSONArray();
        for (int i = (pageNum - 1) * pageSize; i < mine.size() && i < pageNum * pageSize; i++) {
            Store.Record r = mine.get(i);
            rows.put(Call.object("scrId", r.scrId, "shellCoin", r.shellCoin, "type", r.type, "status", r.status,
                    "createTime", r.createTime, "finishTime", r.finishTime));
        }
        return ok(call, "total", mine.size(), "rows", rows);
    }

    /** data: 0 free, 1 already bought, 2 the balance pays for it (charged on play), 3 not enough coins. */
    private JSONObject checkVideo(Call call) throws JSONException {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        Integer videoId = call.intParam("videoId", -1);
        Integer price = store.videos.get(videoId);
        if (price == null) {
            return fail(call, FAILED, "video_unknown");
        }
        int state = price == 0 ? 0 : user.boughtVideos.contains(videoId) ? 1 : user.shellCoin >= price ? 2 : 3;
        return ok(call, "data", state);
    }

    /** Free or bought videos play; otherwise the price is taken from the balance and recorded, once. */
    private JSONObject playVideo(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        Integer videoId = call.intParam("videoId", -1);
        Integer price = store.videos.get(videoId);
        if (price == null) {
            return fail(call, FAILED, "video_unknown");
        }
        if (price > 0 && !user.boughtVideos.contains(videoId)) {
            if (user.shellCoin < price) {
                return fail(call, FAILED, "coins_short");
            }
            user.shellCoin -= price;
            user.boughtVideos.add(videoId);
            String now = Store.now();
            store.addRecord(user.userId, price, 2, now, now);
        }
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** The user declined to buy: nothing is charged, the answer is kept. */
    private JSONObject notBuyVideo(Call call) {
        Store.User user = user(call);
        if (user == null) {
            return unauthorized(call);
        }
        if (!store.videos.containsKey(call.intParam("videoId", -1))) {
            return fail(call, FAILED, "video_unknown");
        }
        user.declinedVideos.add(call.intParam("videoId", -1));
        return Call.object("code", OK, "msg", store.message(call.zh, "ok"));
    }

    /** Confirms a payment: the order turns paid, its coins are credited and recorded. */
    static boolean confirmPayment(Store store, String payOrderId) {
        Store.Order order = store.order(payOrderId);
        if (order == null || order.paid) {
            return false;
        }
        Store.User user = store.users.get(order.userId);
        if (user == null) {
            return false;
        }
        order.paid = true;
        user.shellCoin += order.coinCount;
        store.addRecord(user.userId, order.coinCount, 1, order.createTime, Store.now());
        return true;
    }
}
