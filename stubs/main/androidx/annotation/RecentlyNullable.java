// Stand-in for the SDK's androidx.annotation.RecentlyNullable, which only android.jar holds.
package androidx.annotation;

public @interface RecentlyNullable {
}
