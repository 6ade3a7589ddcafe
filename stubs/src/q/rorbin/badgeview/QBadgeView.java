// Stand-in for the unserved BadgeView library (q.rorbin.badgeview.QBadgeView): a view laid over
// its target that draws the badge count at the chosen gravity and offset. The library's R is the
// q/rorbin/badgeview/R.java of the first commit.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class QBadgeView extends View {

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect container = new Rect();
    private final Rect badgeRect = new Rect();
    private final RectF badgeOval = new RectF();

    private View target;
    private int badgeNumber;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float offsetX;
    private float offsetY;
    private float padding;

    public QBadgeView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        padding = dp(5);
        offsetX = dp(1);
        offsetY = dp(1);
    }

    /**
     * Lays the badge over target: inside it when it is a FrameLayout or RelativeLayout, else
     * inside a FrameLayout that takes the target's place in its parent.
     */
    public QBadgeView bindTarget(View target) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        this.target = target;
        // A null target is quietly accepted and unbinds the badge in this stub, whereas the
        // library throws an IllegalStateException for a null target.
        if (target == null) {
            return this;
        }
        ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (target instanceof FrameLayout || target instanceof RelativeLayout) {
            ((ViewGroup) target).addView(this, fill);
        } else {
            ViewParent parent = target.getParent();
            // A target with no ViewGroup parent gets no badge here and no error, while the library
            // throws an IllegalStateException when the target has no parent.
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                int index = group.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                group.removeView(target);
                FrameLayout wrapper = new FrameLayout(getContext());
                wrapper.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                wrapper.addView(this, fill);
                group.addView(wrapper, index, params);
            }
        }
        return this;
    }

    /** A positive number is drawn (above 99 as "99+"), 0 hides the badge, a negative one shows a dot. */
    public QBadgeView setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidate();
        return this;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public QBadgeView setBadgeGravity(int gravity) {
        this.badgeGravity = gravity;
        invalidate();
        return this;
    }

    public QBadgeView setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        invalidate();
        return this;
    }

    public QBadgeView setBadgePadding(float padding, boolean isDpValue) {
        this.padding = isDpValue ? dp(padding) : padding;
        invalidate();
        return this;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private String badgeText() {
        if (badgeNumber > 99) {
            return "99+";
        }
        return badgeNumber > 0 ? String.valueOf(badgeNumber) : "";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (badgeNumber == 0) {
            return;
        }
        String text = badgeText();
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        int height;
        int width;
        if (text.isEmpty()) {
            height = width = (int) (padding * 2);
        } else {
            height = (int) (textHeight + padding * 2);
            width = Math.max(height, (int) (textPaint.measureText(text) + padding * 2));
        }
        container.set(0, 0, getWidth(), getHeight());
        Gravity.apply(badgeGravity, width, height, container, (int) offsetX, (int) offsetY, badgeRect, getLayoutDirection());
        badgeOval.set(badgeRect);
        float radius = height / 2f;
        canvas.drawRoundRect(badgeOval, radius, radius, backgroundPaint);
        if (!text.isEmpty()) {
            float baseline = badgeOval.centerY() - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(text, badgeOval.centerX(), baseline, textPaint);
        }
    }
}
