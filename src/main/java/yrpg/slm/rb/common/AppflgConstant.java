/*
 * Holds the application identifier as a single shared constant.
 */
package yrpg.slm.rb.common;

public class AppflgConstant {

    /**
     * 应用标识
     */
    public static final String KEY_APP_NAME = "slm-rb";

}
