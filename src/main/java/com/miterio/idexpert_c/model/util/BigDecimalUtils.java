/*
 * Does double division, multiplication and subtraction through BigDecimal built from each value's
 * decimal string, so results follow decimal rather than binary arithmetic; for example mul(0.1, 3)
 * gives 0.3, not 0.30000000000000004.
 */
package com.miterio.idexpert_c.model.util;

import java.math.BigDecimal;
import java.math.MathContext;

public class BigDecimalUtils {

    // 两个Double相除
    public static double div(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // DECIMAL64 rounds the quotient to 16 significant digits half-even, so div(1, 3) is
        // 0.3333333333333333; a zero divisor throws ArithmeticException.
        return b1.divide(b2, MathContext.DECIMAL64).doubleValue();
    }


    // 两个Double相乘
    public static double mul(double d1,double d2){
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.multiply(b2).doubleValue();
    }

    //两个Double相减
    public static double sub(double v1,double v2){
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        return b1.subtract(b2).doubleValue();
    }
}
