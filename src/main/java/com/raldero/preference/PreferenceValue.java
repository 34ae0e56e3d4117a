package com.raldero.preference;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by reflection in PreferenceInjector when filling fields from SharedPreferences.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PreferenceValue {

  /**
   * The preference key to bind to; empty means the field name is used
   */
  String key() default "";


}
