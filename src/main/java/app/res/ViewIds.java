/*
 * Holds view identifiers as static int fields, and every field has a distinct value.
 */
package app.res;

/** View ID resource values. */
public abstract class ViewIds {
  public static int ttt = 2131296266;
  public static int vvv = 2131296267;
  public static int xxx = 2131296269;
  public static int yyy = 2131296271;
  public static int uu = 2131296282;
  public static int ww = 2131296284;
  public static int qqq = 2131296288;
  public static int ppp = 2131296289;
  public static int rrr = 2131296290;
  public static int sss = 2131296292;
  public static int vvv0 = 2131296293;
  public static int yyy0 = 2131296294;
  /**
   * Values are not in declaration order: uuu, www and xxx0 fill gaps left in the run above, at
   * 2131296287, 2131296285 and 2131296291.
   */
  public static int uuu = 2131296287;
  public static int www = 2131296285;
  public static int xxx0 = 2131296291;
  /**
   * abc holds the smallest value in the class, 2131296262.
   */
  public static int abc = 2131296262;
  public static int cde = 2131296280;
  public static int bcd = 2131296281;
  public static int efg = 2131296278;
  public static int hij = 2131296263;
  public static int qwe = 2131296286;
  public static int sdf = 2131296279;
  public static int ghj = 2131296265;
  public static int hjk = 2131296268;
  public static int jkl = 2131296270;
  public static int zxc = 2131296275;
  public static int ggg = 2131296264;
  public static int ccc = 2131296272;
  public static int jjj = 2131296273;
  public static int lll = 2131296283;
  public static int nnn = 2131296274;
  public static int nmn = 2131296277;
  public static int mnb = 2131296276;
  /**
   * From here on, the values form a separate, higher run starting at 2131296440, well above the
   * 2131296262 to 2131296294 block.
   */
  public static int aaa = 2131296440;
  public static int ddd = 2131296441;
  public static int ooo = 2131296442;
  public static int wer = 2131296443;
  public static int ert = 2131296444;
  public static int tyu = 2131296445;
  public static int yui = 2131296446;
  public static int uio = 2131296447;
  public static int dfg = 2131296448;
  /**
   * 2131296449 is skipped between dfg and xcv.
   */
  public static int xcv = 2131296450;
  public static int cvb = 2131296451;
  public static int vbn = 2131296452;
}
