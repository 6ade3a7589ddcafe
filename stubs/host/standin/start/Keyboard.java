// Stand-in for the phone's soft keyboard under Robolectric: while the app has it shown for a text
// field (InputMethodManager.showSoftInput, as a tap into an editable field does), it covers the
// lower part of the screen, so the visible display frame windows read
// (View.getWindowVisibleDisplayFrame, which Robolectric answers from the display) loses its height,
// and windows that resize for it (SOFT_INPUT_ADJUST_RESIZE) lay out again; hiding it gives the
// space back.
package standin.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class Keyboard {

    private static int screenHeight;

    private Keyboard() {
    }

    /** From now on the keyboard, when shown, is heightPx high. */
    public static void install(int heightPx) {
        Display display = ShadowDisplay.getDefaultDisplay();
        screenHeight = display.getHeight();
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(imm).setSoftInputVisibilityHandler(visible -> cover(visible ? heightPx : 0));
    }

    private static void cover(int height) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(screenHeight - height);
        for (View root : rootViews()) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                    == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
                root.requestLayout();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<View> rootViews() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(WindowManagerGlobal.getInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
