/*
 * Tests text against a plain decimal pattern: "-3.5" matches, ".5" and "1e3" do not.
 */
package cn.elnevo.rtoaapp.utils;

public class PublicUtil {

    /**
     * 是否为数字（可带负号和小数）
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?[0-9]+(\\.[0-9]+)?");
    }
}
