/*
 * Holds 26 public static int fields, each initialized to the number in its own name and listed in
 * ascending order.
 */
package com.miterio.idexpert_c;

public final class R$layout {
  /**
   * These fields are not final, so they can be reassigned and are not compile-time constants; a
   * switch case label cannot use them.
   */
  public static int layout_2131558429 = 2131558429;
  public static int layout_2131558430 = 2131558430;
  public static int layout_2131558431 = 2131558431;
  public static int layout_2131558432 = 2131558432;
  public static int layout_2131558433 = 2131558433;
  public static int layout_2131558434 = 2131558434;
  public static int layout_2131558435 = 2131558435;
  public static int layout_2131558436 = 2131558436;
  public static int layout_2131558437 = 2131558437;
  public static int layout_2131558438 = 2131558438;
  public static int layout_2131558439 = 2131558439;
  /**
   * The values skip numbers, for example from 2131558439 to 2131558441; no code in this class
   * depends on the spacing.
   */
  public static int layout_2131558441 = 2131558441;
  public static int layout_2131558457 = 2131558457;
  public static int layout_2131558458 = 2131558458;
  public static int layout_2131558459 = 2131558459;
  public static int layout_2131558460 = 2131558460;
  public static int layout_2131558461 = 2131558461;
  public static int layout_2131558462 = 2131558462;
  public static int layout_2131558468 = 2131558468;
  public static int layout_2131558469 = 2131558469;
  public static int layout_2131558470 = 2131558470;
  public static int layout_2131558471 = 2131558471;
  public static int layout_2131558472 = 2131558472;
  public static int layout_2131558473 = 2131558473;
  public static int layout_2131558477 = 2131558477;
  /**
   * This is the largest value; a new field must use a name not already present to compile.
   */
  public static int layout_2131558479 = 2131558479;
}
