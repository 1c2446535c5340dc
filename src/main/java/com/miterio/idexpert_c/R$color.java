/*
 * Holds seven public static int fields, each initialized to the number in its own name.
 */
package com.miterio.idexpert_c;

public final class R$color {
  /**
   * These fields are not final, so they can be reassigned and cannot serve as switch case labels.
   */
  public static int color_2131099690 = 2131099690;
  public static int color_2131099696 = 2131099696;
  public static int color_2131099701 = 2131099701;
  public static int color_2131099703 = 2131099703;
  public static int color_2131099715 = 2131099715;
  public static int color_2131100441 = 2131100441;
  public static int color_2131100454 = 2131100454;
}
