/*
 * styleableFirst defaults to 0, styleableDefault is 1, and styleableAttrs holds two ints; all
 * three can be changed.
 */
package com.miterio.idexpert_c;

public final class R$styleable {
  public static int styleableFirst;
  public static int styleableDefault = 1;

  public static int[] styleableAttrs = {2130968747, 2130968748};
}
