/*
 * Holds attribute IDs; paddingAttr and marginAttr also appear in Styleables.root.
 */
package app.res;

/** Attribute resource IDs. */
public abstract class ThemeAttrs {
  public static int paddingAttr = 2130968617;
  public static int marginAttr = 2130968744;
  public static int elevationAttr = 2130968778;
}
