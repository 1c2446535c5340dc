package com.miterio.idexpert_c.model.util.otp;

public interface OneTimePasswordUpdater {
    /**
     * 回覆動態密碼
     * @param otp
     */
    void update(String otp);
    /**
     * 回覆剩餘秒數與總秒數
     * @param sec
     * @param max
     */
    void updateProgress(long sec,long max);
}
