/*
 * Holds 88 public static int fields, each initialized to the number in its own name and listed in
 * ascending order. The class has no methods or logic.
 */
package com.miterio.idexpert_c;

public final class R$id {
  /**
   * These fields are static but not final, so any code can reassign them. Because they are not
   * constant expressions, a switch case label cannot use them, and code reading them gets the
   * current value at run time rather than an inlined copy.
   */
  public static int id_2131361881 = 2131361881;
  public static int id_2131361884 = 2131361884;
  public static int id_2131361885 = 2131361885;
  public static int id_2131361886 = 2131361886;
  public static int id_2131361887 = 2131361887;
  public static int id_2131361888 = 2131361888;
  public static int id_2131361890 = 2131361890;
  public static int id_2131361891 = 2131361891;
  public static int id_2131361892 = 2131361892;
  public static int id_2131361893 = 2131361893;
  public static int id_2131361894 = 2131361894;
  public static int id_2131361895 = 2131361895;
  public static int id_2131361897 = 2131361897;
  public static int id_2131361898 = 2131361898;
  public static int id_2131361899 = 2131361899;
  public static int id_2131361904 = 2131361904;
  public static int id_2131361919 = 2131361919;
  public static int id_2131361938 = 2131361938;
  public static int id_2131361940 = 2131361940;
  public static int id_2131361981 = 2131361981;
  public static int id_2131361982 = 2131361982;
  public static int id_2131361983 = 2131361983;
  public static int id_2131361984 = 2131361984;
  public static int id_2131361985 = 2131361985;
  /**
   * The values have gaps, for example from 2131361985 to 2131362009; nothing here requires
   * consecutive values.
   */
  public static int id_2131362009 = 2131362009;
  public static int id_2131362030 = 2131362030;
  public static int id_2131362031 = 2131362031;
  public static int id_2131362032 = 2131362032;
  public static int id_2131362033 = 2131362033;
  public static int id_2131362034 = 2131362034;
  public static int id_2131362035 = 2131362035;
  public static int id_2131362036 = 2131362036;
  public static int id_2131362038 = 2131362038;
  public static int id_2131362047 = 2131362047;
  public static int id_2131362048 = 2131362048;
  public static int id_2131362049 = 2131362049;
  public static int id_2131362050 = 2131362050;
  public static int id_2131362059 = 2131362059;
  public static int id_2131362060 = 2131362060;
  public static int id_2131362061 = 2131362061;
  public static int id_2131362065 = 2131362065;
  public static int id_2131362066 = 2131362066;
  public static int id_2131362080 = 2131362080;
  public static int id_2131362082 = 2131362082;
  public static int id_2131362083 = 2131362083;
  /**
   * Another gap, from 2131362083 to 2131362148; the order of the fields has no effect on behavior.
   */
  public static int id_2131362148 = 2131362148;
  public static int id_2131362149 = 2131362149;
  public static int id_2131362150 = 2131362150;
  public static int id_2131362151 = 2131362151;
  public static int id_2131362196 = 2131362196;
  public static int id_2131362197 = 2131362197;
  public static int id_2131362205 = 2131362205;
  public static int id_2131362210 = 2131362210;
  public static int id_2131362213 = 2131362213;
  public static int id_2131362228 = 2131362228;
  public static int id_2131362233 = 2131362233;
  public static int id_2131362234 = 2131362234;
  public static int id_2131362235 = 2131362235;
  public static int id_2131362236 = 2131362236;
  public static int id_2131362237 = 2131362237;
  public static int id_2131362238 = 2131362238;
  public static int id_2131362239 = 2131362239;
  public static int id_2131362240 = 2131362240;
  /**
   * A new field needs a name that is not already used, since two fields with the same name in one
   * class will not compile.
   */
  public static int id_2131362316 = 2131362316;
  public static int id_2131362361 = 2131362361;
  public static int id_2131362362 = 2131362362;
  public static int id_2131362363 = 2131362363;
  public static int id_2131362364 = 2131362364;
  public static int id_2131362365 = 2131362365;
  public static int id_2131362367 = 2131362367;
  public static int id_2131362368 = 2131362368;
  public static int id_2131362370 = 2131362370;
  public static int id_2131362372 = 2131362372;
  public static int id_2131362373 = 2131362373;
  public static int id_2131362376 = 2131362376;
  public static int id_2131362377 = 2131362377;
  public static int id_2131362378 = 2131362378;
  public static int id_2131362379 = 2131362379;
  public static int id_2131362380 = 2131362380;
  public static int id_2131362381 = 2131362381;
  public static int id_2131362383 = 2131362383;
  public static int id_2131362384 = 2131362384;
  public static int id_2131362385 = 2131362385;
  public static int id_2131362386 = 2131362386;
  public static int id_2131362387 = 2131362387;
  public static int id_2131362388 = 2131362388;
  public static int id_2131362389 = 2131362389;
  /**
   * This is the largest value in the class.
   */
  public static int id_2131362390 = 2131362390;
}
