package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads localized text from resource bundles. A class's bundle is named "text.java." followed by
 * the class's name.
 */
public final class BundleUtils {
  private BundleUtils() {
  }

  public static ResourceBundle getBundle(String name, Locale locale) {
    return ResourceBundle.getBundle(name, locale);
  }

  /**
   * The key's text; with arguments, a message pattern whose {0}, {1}... are replaced by them. A
   * missing key gives the key itself.
   */
  public static String getText(ResourceBundle bundle, String key, Object... args) {
    String text;
    try {
      text = bundle.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
    return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
  }

  public static String getText(Class<?> owner, Locale locale, String key, Object... args) {
    return getText(getBundle("text.java." + owner.getName(), locale), key, args);
  }
}
