package standin.backend;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Test code only: WeChat Pay's payment notification to the backend stand-in. The stand-in never
 * reports an order paid by itself; a test that plays the user paying in the WeChat app confirms it here.
 */
public final class WechatPayNotice {

    private WechatPayNotice() {
    }

    /** The order has been paid in WeChat: the backend credits its coins. */
    public static boolean paid(String payOrderId) {
        return BackendServer.confirmPayment(payOrderId);
    }

    /** The account bought price item spId this many times earlier (orders placed through wxPay, each paid). */
    public static void boughtBefore(String userId, int spId, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            HttpsURLConnection post = (HttpsURLConnection) new URL(
                    "https://api-server.example/rejo-api/app/pay/wxPay?spId=" + spId).openConnection();
            post.setRequestMethod("POST");
            post.setRequestProperty("token", BackendServer.tokenOf(userId));
            post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                out.write(("spId=" + spId).getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = post.getInputStream()) {
                in.transferTo(body);
            }
            String payOrderId = new JSONObject(body.toString("UTF-8")).getString("data");
            if (!paid(payOrderId)) {
                throw new IllegalStateException("order " + payOrderId + " not confirmed");
            }
        }
    }
}
