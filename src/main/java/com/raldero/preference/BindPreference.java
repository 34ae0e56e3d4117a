/*
 * Marks a fragment field that should receive the Preference with the given key; PreferenceInjector
 * fills it through reflection at runtime.
 */
package com.raldero.preference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BindPreference {
  /**
   * The preference key to bind to
   */
  String key();
}
