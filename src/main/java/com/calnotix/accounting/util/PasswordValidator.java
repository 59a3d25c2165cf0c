/*
 * Accepts passwords of 6 to 12 ASCII letters or digits only, e.g. "abc123" passes, while "abc12"
 * (too short) and "abc-123" fail.
 */
package com.calnotix.accounting.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 密码检验工具类
 */

public abstract class PasswordValidator {
    /**
     * 密码必须都是字母或者数字组合，不能是标点符号或者其它特殊字符
     */
    public static boolean isValidPassword(String password) {
        Pattern pattern = Pattern.compile("^[A-Za-z0-9]{6,12}$");
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

}
