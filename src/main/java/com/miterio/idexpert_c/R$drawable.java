/*
 * Holds thirteen public static int fields, each initialized to the number in its own name and
 * listed in ascending order.
 */
package com.miterio.idexpert_c;

public final class R$drawable {
  /**
   * These fields are not final, so they are not compile-time constants: readers get whatever value
   * the field holds at run time.
   */
  public static int drawable_2131230846 = 2131230846;
  public static int drawable_2131230880 = 2131230880;
  public static int drawable_2131230911 = 2131230911;
  public static int drawable_2131230915 = 2131230915;
  public static int drawable_2131230930 = 2131230930;
  public static int drawable_2131230931 = 2131230931;
  public static int drawable_2131230945 = 2131230945;
  public static int drawable_2131230948 = 2131230948;
  public static int drawable_2131230950 = 2131230950;
  public static int drawable_2131230952 = 2131230952;
  public static int drawable_2131231042 = 2131231042;
  public static int drawable_2131231043 = 2131231043;
  /**
   * The values have gaps between them; nothing in this class requires them to be consecutive.
   */
  public static int drawable_2131231049 = 2131231049;
}
