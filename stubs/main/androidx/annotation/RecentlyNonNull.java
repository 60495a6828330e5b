// Stand-in for the SDK's androidx.annotation.RecentlyNonNull, which only android.jar holds.
package androidx.annotation;

public @interface RecentlyNonNull {
}
