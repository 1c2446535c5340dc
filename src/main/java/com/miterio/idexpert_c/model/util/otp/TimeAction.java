/*
 * Callback OneTimePassword invokes when server time isn't ahead locally.
 */
package com.miterio.idexpert_c.model.util.otp;

public interface  TimeAction {
    void toZero();
}
