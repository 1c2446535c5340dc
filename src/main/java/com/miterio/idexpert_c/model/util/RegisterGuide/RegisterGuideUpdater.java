/*
 * Callback for opening the scanner, either plain or the IK variant.
 */
package com.miterio.idexpert_c.model.util.RegisterGuide;

public interface RegisterGuideUpdater {


    /**
     * 打開掃描器
     */
    void openCamera();

    /**
     * 打開掃描器 IK
     */
    void openIK();
}
