// Stand-in for the support library's obfuscated @Nullable (ag); source only.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ag {
}
