/*
 * Wires annotated members by reflection. bindAll first fills BindPreference fields with the
 * fragment's Preference objects, then attaches PreferenceClick methods as click listeners.
 * loadPreferences copies stored values into the PreferenceValue fields of any object. Only members
 * declared on the object's own class are scanned, not inherited ones. Each failure is printed and
 * skipped, so one bad member does not stop the rest.
 */
package com.raldero.preference;

import android.content.SharedPreferences;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceInjector {
  private final static String TAG = PreferenceInjector.class.getSimpleName();

  public static void bindAll(PreferenceFragmentCompat fragment) {
    bindPreferenceViews(fragment);
    bindClickHandlers(fragment);
  }

  public static void loadPreferences(Object object, SharedPreferences preferences) {
    bindPreferenceValues(object, preferences);
  }

  /**
   * A handler must take a single Preference and return boolean, since the listener passes the
   * clicked preference and casts the result to boolean.
   */
  private static void bindClickHandlers(final PreferenceFragmentCompat fragment) {
    Method[] methods = fragment.getClass().getDeclaredMethods();
    for(final Method method : methods) {
      PreferenceClick annotation = method.getAnnotation(PreferenceClick.class);
      if (annotation != null) {
        try {
          final String key = annotation.key();
          Preference preference = fragment.findPreference(key);

          // Methods whose key matches no preference in the fragment get no listener and are
          // skipped silently.
          if (preference != null) {
            // Private handlers are found by getDeclaredMethods too, so access is opened for them.
            method.setAccessible(true);

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

              @Override
              public boolean onPreferenceClick(Preference preference) {
                boolean ret = false;
                try {
                  ret = (boolean) method.invoke(fragment, preference);
                } catch(IllegalAccessException e) {
                  e.printStackTrace();
                } catch(InvocationTargetException e) {
                  e.printStackTrace();
                }
                // If the invocation fails, false is returned as if the click was not handled.
                return ret;
              }
            });
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }

      }
    }
  }

  /**
   * Only boolean, String and int fields are filled, and fields of other types keep their value.
   * The field's current value is the default when the key is absent, so an int field holding 3
   * stays 3 if nothing is stored.
   */
  private static void bindPreferenceValues(Object object, SharedPreferences preferences) {
    Field[] fields = object.getClass().getDeclaredFields();
    for(Field field : fields) {
      // getAnnotation returns null for fields without the annotation, and instanceof is false for
      // null, so those fields are skipped.
      if (field.getAnnotation(PreferenceValue.class) instanceof PreferenceValue) {
        String key = field.getAnnotation(PreferenceValue.class).key();
        String fieldKey = field.getName();

        Class<?> fieldClass = field.getType();
        field.setAccessible(true);

        if (fieldClass.equals(boolean.class)) {
          try {
            boolean value = (boolean) field.get(object);
            // An empty key falls back to the field name. A field named showLabels with key ""
            // reads the preference "showLabels".
            if (TextUtils.isEmpty(key)) {
              key = fieldKey;
            }
            field.setBoolean(object, preferences.getBoolean(key, value));
          } catch(IllegalAccessException e) {
            e.printStackTrace();
          }
        }

        if (fieldClass.equals(String.class)) {
          try {
            String value = (String) field.get(object);
            if (TextUtils.isEmpty(key)) {
              key = fieldKey;
            }
            field.set(object, preferences.getString(key, value));
          } catch(IllegalAccessException e) {
            e.printStackTrace();
          }
        }

        if (fieldClass.equals(int.class)) {
          try {
            int value = (int) field.get(object);
            if (TextUtils.isEmpty(key)) {
              key = fieldKey;
            }
            field.setInt(object, preferences.getInt(key, value));
          } catch(IllegalAccessException e) {
            e.printStackTrace();
          }
        }


      }
    }
  }

  private static void bindPreferenceViews(PreferenceFragmentCompat fragment) {
    Field[] fields = fragment.getClass().getDeclaredFields();
    for(Field field : fields) {
      BindPreference annotation = field.getAnnotation(BindPreference.class);
      if (annotation != null) {
        try {
          String key = annotation.key();
          Preference preference = fragment.findPreference(key);
          // A key with no matching preference leaves the field as it was.
          if (preference != null) {
            try {
              field.setAccessible(true);
              field.set(fragment, preference);
            } catch(IllegalAccessException e) {
              e.printStackTrace();
              // Logs the key whose field could not be set, alongside the printed stack trace.
              Log.d(TAG, key);
            }
          }
        } catch(Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
