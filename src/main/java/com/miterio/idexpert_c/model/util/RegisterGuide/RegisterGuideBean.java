/*
 * Holds the method, state and source codes of a device-registration guide with plain getters and
 * setters; each field starts at -1, so a getter returns -1 until its setter has run.
 */
package com.miterio.idexpert_c.model.util.RegisterGuide;

/**
 * 裝置註冊引導
 */
public class RegisterGuideBean {

    /**
     * 註冊方式
     */
    private int method = -1;

    /**
     * 註冊狀態(尚無)
     */
    private int state = -1;

    /**
     * 註冊來源
     */
    private int source = -1;

    public int getMethod() {
        return method;
    }

    public int getSource() {
        return source;
    }

    public int getState() {
        return state;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setState(int state) {
        this.state = state;
    }
}
