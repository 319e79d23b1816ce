/*
 * Holds one shared constant version string, fixed at 1.0.
 */
package com.brarolix.vspcloud.utils;

/**
 * 版本号
 */
public class Version {
    public static final String VERSION = "1.0";
}
