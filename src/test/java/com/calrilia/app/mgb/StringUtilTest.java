/*
 * Pins each StringUtil validator to examples. Every accepted value is paired with rejected ones a
 * single rule away: wrong prefix, one character short or long, a wrong character class, or a
 * missing part.
 */
package com.calrilia.app.mgb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrilia.app.mgb.utils.StringUtil;

import org.junit.Test;

/** The input rules the forms' messages state. */
public class StringUtilTest {
    @Test
    public void mobileNumberIs11DigitsFrom13To19() {
        assertTrue(StringUtil.isTelPhoneNumber("13800000001"));
        assertTrue(StringUtil.isTelPhoneNumber("19912345678"));
        // A second digit of 2 fails while 3 and 9 pass; 10 and 12 digits fail, and so does a
        // letter in the last place.
        assertFalse(StringUtil.isTelPhoneNumber("12800000001"));
        assertFalse(StringUtil.isTelPhoneNumber("1380000000"));
        assertFalse(StringUtil.isTelPhoneNumber("138000000012"));
        assertFalse(StringUtil.isTelPhoneNumber("1380000000a"));
    }

    @Test
    public void passwordIs6To16LettersAndDigits() {
        assertTrue(StringUtil.isPassword("abc123"));
        assertTrue(StringUtil.isPassword("A1f7C8v4E5h8X5n1"));
        assertFalse(StringUtil.isPassword("ab123"));
        assertFalse(StringUtil.isPassword("A1h9L7t3R9p5K3q5l"));
        // abcdef and 123456 both fail, so a password needs a letter and a digit. Lengths 5 and 17
        // mark the bounds, and spaces and symbols fail.
        assertFalse(StringUtil.isPassword("abcdef"));
        assertFalse(StringUtil.isPassword("123456"));
        assertFalse(StringUtil.isPassword("abc 123"));
        assertFalse(StringUtil.isPassword("abc123!"));
    }

    @Test
    public void email() {
        assertTrue(StringUtil.isEmail("zhangsan@example.com"));
        assertTrue(StringUtil.isEmail("a.b+c@mail.example.cn"));
        // A domain without a dot, an empty name before @ and a space all fail, while dots, plus
        // signs and subdomains pass.
        assertFalse(StringUtil.isEmail("zhangsan@example"));
        assertFalse(StringUtil.isEmail("@example.com"));
        assertFalse(StringUtil.isEmail("zhang san@example.com"));
    }

    @Test
    public void idNumberIs17DigitsAndADigitOrX() {
        assertTrue(StringUtil.isSfzhm("110101199001011234"));
        // X is accepted in either case but only as the eighteenth character; 17 and 19 characters
        // fail.
        assertTrue(StringUtil.isSfzhm("11010119900101123X"));
        assertTrue(StringUtil.isSfzhm("11010119900101123x"));
        assertFalse(StringUtil.isSfzhm("11010119900101123"));
        assertFalse(StringUtil.isSfzhm("1101011990010112345"));
        assertFalse(StringUtil.isSfzhm("1101011990X1011234"));
    }

    @Test
    public void faxIsALandlineAndTelephoneAlsoAMobile() {
        // isCz accepts an area code with or without a hyphen, a bare 8-digit number and an
        // extension, but not a mobile number.
        assertTrue(StringUtil.isCz("010-66660000"));
        assertTrue(StringUtil.isCz("07551234567"));
        assertTrue(StringUtil.isCz("66660000"));
        assertTrue(StringUtil.isCz("010-66660000-801"));
        assertFalse(StringUtil.isCz("13800000001"));
        assertFalse(StringUtil.isCz("12345"));
        assertFalse(StringUtil.isCz("010-6666000a"));
        assertTrue(StringUtil.isDh("010-66668888"));
        // isDh accepts landlines and mobile numbers alike.
        assertTrue(StringUtil.isDh("13800000001"));
        assertFalse(StringUtil.isDh("12345"));
    }
}
