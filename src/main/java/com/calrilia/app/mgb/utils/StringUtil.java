package com.calrilia.app.mgb.utils;

/**
 * Input rules, as the messages of the forms state them.
 */
public class StringUtil {
    /** Mainland mobile number: 11 digits starting with 13 to 19. */
    public static boolean isTelPhoneNumber(String s) {
        return s.matches("1[3-9]\\d{9}");
    }

    /** 6 to 16 characters of digits and letters, with at least one of each. */
    public static boolean isPassword(String s) {
        return s.matches("(?=.*\\d)(?=.*[A-Za-z])[\\dA-Za-z]{6,16}");
    }

    public static boolean isEmail(String s) {
        return s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /** 18-character ID card number: 17 digits and a digit or X. */
    public static boolean isSfzhm(String s) {
        return s.matches("\\d{17}[\\dXx]");
    }

    /** Fax number: a landline number, with optional area code and extension. */
    public static boolean isCz(String s) {
        return s.matches("(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?");
    }

    /** Telephone number: a landline number or a mobile number. */
    public static boolean isDh(String s) {
        return isCz(s) || isTelPhoneNumber(s);
    }
}
