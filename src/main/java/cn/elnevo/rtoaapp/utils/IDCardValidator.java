/*
 * Checks 18-digit identity numbers by format, by the birth date in characters 7 to 14, and by the
 * weighted check character. It also computes full years of age from that birth date.
 */
package cn.elnevo.rtoaapp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 18位居民身份证号码校验：出生日期与校验码
 */
public class IDCardValidator {
    private static final int[] WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODE = "10X98765432";

    public static boolean isValidatedIdCard(String idCard) {
        if (idCard == null || !idCard.matches("[0-9]{17}[0-9Xx]"))
            return false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        // Strict parsing rejects dates such as 19990230 instead of rolling them over.
        sdf.setLenient(false);
        try {
            Date birthday = sdf.parse(idCard.substring(6, 14));
            if (birthday.after(new Date()))
                return false;
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHT[i];
        }
        // The weighted sum of the first 17 digits modulo 11 picks the expected check character; a
        // lowercase x is accepted.
        return Character.toUpperCase(idCard.charAt(17)) == CHECK_CODE.charAt(sum % 11);
    }

    /**
     * 周岁年龄
     */
    public static int getAge(String idCard) {
        Calendar now = Calendar.getInstance();
        int birth = Integer.parseInt(idCard.substring(6, 14));
        int today = now.get(Calendar.YEAR) * 10000 + (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        // Both dates are yyyyMMdd numbers, so the difference divided by 10000 counts completed
        // years: 20240301 - 19900315 = 339986 gives 33.
        return (today - birth) / 10000;
    }
}
