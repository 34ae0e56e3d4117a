/*
 * Marks a fragment method as the click handler for the preference with the given key;
 * PreferenceInjector attaches it through reflection.
 */
package com.raldero.preference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PreferenceClick {
  /**
   * The preference key to bind to
   */
  String key();
}
