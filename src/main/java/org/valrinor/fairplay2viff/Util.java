/*
 * Classifies sfdl types by combining hasFields, isSimple and supportsArrayAccess, and generates
 * unique names. A simple type with array access counts as an integer; without it, the type is meta
 * if its string form parses as an int, and boolean otherwise.
 */
package org.valrinor.fairplay2viff;

import sfdl.types.Type;

public class Util {
  /**
   * Shared by all callers and advanced once per generated string.
   */
  private static int counter = 0;

  public static boolean isStruct(Type t) {
    return t.hasFields();
  }

  public static boolean isArray(Type t) {
    if (t.supportsArrayAccess() && !t.isSimple()) {
      return true;
    } else {
      return false;
    }
  }

  public static boolean isInteger(Type t) {
    if (t.isSimple() && t.supportsArrayAccess()) {
      return true;
    } else {
      return false;
    }
  }

  private static boolean isBooleanOrMeta(Type type) {
    if (type.isSimple() && !type.supportsArrayAccess()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * For a simple type without array access, exactly one of isMeta and isBoolean holds; for
   * example, toString "5" gives meta.
   */
  public static boolean isMeta(Type type) {
    if (!isBooleanOrMeta(type)) {
      return false;
    }
    try {
      Integer.parseInt(type.toString());
    } catch (NumberFormatException e) {
      return false;
    }
    return true;
  }

  public static boolean isBoolean(Type type) {
    if (!isBooleanOrMeta(type)) {
      return false;
    }
    try {
      Integer.parseInt(type.toString());
    } catch (NumberFormatException e) {
      return true;
    }
    return false;
  }

  /**
   * Generates a unique string
   * 
   * @return unique string
   */
  public static String generateUniqueString() {
    // Post-increment, so the first call returns XYZ_0 and the next XYZ_1.
    return "XYZ_" + counter++;
  }
}
