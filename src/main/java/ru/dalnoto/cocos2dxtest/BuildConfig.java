package ru.dalnoto.cocos2dxtest;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
