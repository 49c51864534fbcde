package cn.org.prinezo.WeBrowser.hbdpw;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
