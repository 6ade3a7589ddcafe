// The start of the app on its host (Robolectric), as a user starts it, with the stand-ins up:
//   mvn -B -q test -Dtest=AppStart                          launcher route, terms page, login screen
//   mvn -B -q test -Dtest=AppStart -Dstart.account=first    ... then logs in with the backend stand-in's
//                                                            first user (or -Dstart.account=NAME:PASSWORD),
//                                                            picks the female device (-Dstart.device=male
//                                                            for the male one) and shows Main's Home tab.
// Each screen reached is printed (its visible text) and drawn to target/start/<n>-<screen>.png.
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixvenia.rejoapplication.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;
import standin.toy.ToyDevice;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private int step;

    @Test
    public void start() throws Exception {
        Screens.prepare();
        new ToyDevice("GS22", 7, 80).powerOn();

        Activity splash = Screens.launch();
        show(splash);
        Screens.idle(3100);

        Activity terms = Screens.next();
        show(terms);
        // The terms page's accept button, through the bridge the app handed its WebView, on the
        // WebView's script thread.
        Object bridge = shadowOf((WebView) terms.findViewById(R.id.webview)).getJavascriptInterface("Android");
        Thread script = new Thread(() -> {
            try {
                bridge.getClass().getMethod("okButtonClick", String.class).invoke(bridge, "");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        script.start();
        script.join();
        Screens.idle(100);

        Activity login = Screens.next();
        show(login);

        String account = System.getProperty("start.account", "");
        if (account.isEmpty()) {
            return;
        }
        String[] user = account.equals("first") ? BackendServer.firstUser() : account.split(":", 2);
        String password = user[user.length - 1];
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            privacy.findViewById(R.id.btn_agreed).performClick();
        }
        ((EditText) login.findViewById(R.id.edit_text1)).setText(user[0]);
        ((EditText) login.findViewById(R.id.edit_text2)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        if (!Screens.waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null, 10000)) {
            show(login);
            throw new IllegalStateException("the login did not go through");
        }

        Activity restarted = Screens.next();
        Screens.idle(3100);
        show(restarted);
        if (restarted.findViewById(R.id.female_btn) != null) {
            boolean male = "male".equals(System.getProperty("start.device"));
            restarted.findViewById(male ? R.id.male_btn : R.id.female_btn).performClick();
            Screens.idle(100);
        }
        Activity main = Screens.next();
        Screens.waitFor(() -> false, 2000);
        show(main);
    }

    private void show(Activity activity) throws Exception {
        step++;
        String name = step + "-" + activity.getClass().getSimpleName();
        System.out.println("==== " + name + " (" + Screens.png(activity, name) + ")");
        System.out.println(Screens.visibleText(activity));
    }
}
