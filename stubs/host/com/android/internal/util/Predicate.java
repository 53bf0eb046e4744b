// Stands for the platform's hidden com.android.internal.util.Predicate, which a phone has and
// Robolectric's android-all lacks; ACRA 4.9 filters its log lines through it.
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
