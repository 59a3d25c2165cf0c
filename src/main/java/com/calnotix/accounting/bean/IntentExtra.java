package com.calnotix.accounting.bean;

/**
 * Shared constants: string keys for intent extras, and integer codes from 0 to 6 that pick which
 * auth screen to finish or open.
 */
public interface IntentExtra {

    /**
     * Each key must stay distinct, since two extras under one key in the same intent overwrite
     * each other.
     */
    String KEY_UID = "id";
    String KEY_FILE_PATH = "filePath";
    String KEY_URL = "url";
    String KEY_LOGIN = "login";
    String KEY_TRASH = "trash";
    String KEY_COVER = "cover";
    String KEY_MUTED = "muted";

    /**
     * 结束授权界面
     */
    int AUTH_FINISH = 0;

    /**
     * 打开登录界面
     */
    int AUTH_LOGIN = 1;

    /**
     * 打开忘记密码界面
     */
    int AUTH_FORGET = 2;

    /**
     * 打开注册界面
     */
    int AUTH_REGISTER = 3;

    /**
     * 打开个人信息界面
     */
    int AUTH_PROFILE = 4;

    /**
     * 打开重置密码界面
     */
    int AUTH_RESETPWD = 5;

    /**
     * 打开设置昵称界面
     */
    int AUTH_NICKNAME = 6;

}
