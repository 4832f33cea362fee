package landavex.dutacristian;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * Null-safe equals: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
