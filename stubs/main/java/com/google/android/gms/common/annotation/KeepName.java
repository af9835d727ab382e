// Stand-in for com.google.android.gms.common.annotation.KeepName (Google Play services): a marker
// that keeps a class name through code shrinking.
package com.google.android.gms.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface KeepName {
}
