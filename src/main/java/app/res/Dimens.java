/*
 * Holds two dimension resource IDs as static int fields with consecutive values.
 */
package app.res;

/** Dimension resource IDs. */
public abstract class Dimens {
  public static int spacingSmall = 2131165270;
  public static int spacingLarge = 2131165271;
}
