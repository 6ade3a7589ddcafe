package q.rorbin.badgeview;

/**
 * 自动生成类
 */

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 0x7f100129;

        private string() {
        }
    }
}
