/*
 * Pairs attribute ID arrays with named int positions into them, so an entry can be read as
 * array[index] rather than by a bare number. Each index field follows the array it serves, and its
 * value equals the entry's position: for example, fontIndex3 selects font[3].
 */
package app.res;

/** Styleable attribute arrays and the indices of their entries. */
public abstract class Styleables {
  /**
   * No index fields are defined for compound.
   */
  public static int[] compound = {
    2130968797,
    2130968809
  };
  public static int[] font = {
    2130968716,
    2130968717,
    2130968718,
    2130968719,
    2130968720,
    2130968721,
    2130968722
  };
  /** Indices into {@link #font}. */
  public static int fontIndex0;
  /**
   * fontIndex0 has no initializer, so it defaults to 0 and selects the first entry.
   */
  public static int fontIndex1 = 1;
  public static int fontIndex2 = 2;
  public static int fontIndex3 = 3;
  public static int fontIndex4 = 4;
  public static int fontIndex5 = 5;
  /**
   * 6 is the last valid index because font has seven entries; a larger index would throw
   * ArrayIndexOutOfBoundsException.
   */
  public static int fontIndex6 = 6;
  /**
   * The entries are in ascending order, and the index fields depend on that order, so inserting or
   * reordering entries shifts which attribute each index names.
   */
  public static int[] panel = {
    16844082,
    16844083,
    16844095,
    16844143,
    16844144,
    2130968714,
    2130968723,
    2130968724,
    2130968725,
    2130968875
  };
  /** Indices into {@link #panel}. */
  public static int panelIndex0;
  public static int panelIndex1 = 1;
  public static int panelIndex2 = 2;
  public static int panelIndex3 = 3;
  public static int panelIndex4 = 4;
  public static int panelIndex5 = 5;
  public static int panelIndex6 = 6;
  public static int panelIndex7 = 7;
  public static int panelIndex8 = 8;
  public static int panelIndex9 = 9;
  /**
   * Entries 3 and 4 equal ThemeAttrs.paddingAttr and ThemeAttrs.marginAttr, so rootIndex3 and
   * rootIndex4 select those attributes.
   */
  public static int[] root = {
    16843173,
    16843551,
    16844359,
    2130968617,
    2130968744
  };
  /** Indices into {@link #root}. */
  public static int rootIndex0;
  public static int rootIndex1 = 1;
  public static int rootIndex2 = 2;
  public static int rootIndex3 = 3;
  public static int rootIndex4 = 4;
  /**
   * The class defines no index fields for textAppearance or tint.
   */
  public static int[] textAppearance = {
    16843165,
    16843166,
    16843169,
    16843170,
    16843171,
    16843172,
    16843265,
    16843275,
    16844048,
    16844049,
    16844050,
    16844051
  };
  /**
   * tint's first entry has the same value as root's first entry.
   */
  public static int[] tint = {
    16843173,
    16844052
  };
}
