/*
 * Compares dotted version strings part by part and extracts the leading number of a release
 * string. isNewerVersion reduces both inputs to int arrays through parseVersionDigits and compares
 * them left to right, padding the shorter one with zeros. getMajorVersionNumber scans characters
 * on its own and shares no state with the other two.
 */
package com.draleto.xray.utils;

public final class VersionUtils {

    private VersionUtils() {}

    /**
     * Returns one int per dot-separated part of the text before the first space, and {0} for null
     * or empty input. Each part is cut to the span from its first digit to its last digit and then
     * parsed. So "12rc" gives 12 and a part with no digits gives 0. "1b3" keeps its inner letter,
     * fails to parse and gives 0, as does a value beyond int range.
     */
    private static int[] parseVersionDigits(String str) {

        if (null != str && str.length() > 0) {
            str = str.trim();

            int indx = str.indexOf(" ");

            str = str.substring(0, (indx == -1) ? str.length() : indx);

            String[] arr = str.split("\\.");

            // A string made only of dots splits into no parts, so it falls through to {0}.
            if (arr.length > 0) {
                int[] ret = new int[arr.length];

                for (int i = 0; i < arr.length; i++) {
                    String text = arr[i];
                    int subIndxS = -1;
                    int subIndxE = -1;

                    for (int j = 0; j < text.length(); j++) {
                        char c = text.charAt(j);

                        if (Character.isDigit(c)) {
                            if (-1 == subIndxS)
                                subIndxS = j;

                            subIndxE = j + 1;
                        }
                    }

                    if (-1 != subIndxS && -1 != subIndxE) {
                        text = text.substring(subIndxS, subIndxE);

                        try {
                            ret[i] = Integer.parseInt(text);
                        } catch (NumberFormatException nfe) {
                            ret[i] = 0;
                        }

                    } else
                        ret[i] = 0;
                }

                return ret;
            }
        }

        return new int[] { 0 };
    }

    /**
     * Returns true if {@code version} is greater than {@code otherVersion}.
     */
    public static boolean isNewerVersion(String version, String otherVersion) {
        int[] versionNum = parseVersionDigits(version);
        int[] otherNum = parseVersionDigits(otherVersion);

        // Missing trailing parts count as 0. "1.2" against "1.2.0" ties at every position and
        // yields false. "1.10" against "1.9" is decided at the second part, 10 over 9, and yields
        // true.
        int maxCount = Math.max(versionNum.length, otherNum.length);

        for (int i = 0; i < maxCount; i++) {
            int versionVal = (i < versionNum.length) ? versionNum[i] : 0;
            int otherVal = (i < otherNum.length) ? otherNum[i] : 0;

            if (otherVal > versionVal)
                return false;
            else if (otherVal < versionVal)
                return true;
        }

        return false;
    }

    /**
     * Returns the first run of ASCII digits as an Integer, e.g. "v12.4-beta" gives 12. It returns
     * null when there is no digit or the run exceeds int range; versionRelease must not be null.
     */
    public static Integer getMajorVersionNumber(String versionRelease){
        Integer result = null;

        StringBuilder tempNumber = new StringBuilder();

        for(char c : versionRelease.toCharArray()){
            String sub = Character.toString(c);
            if(sub.matches("[0-9]+")){
                tempNumber.append(sub);
            }else if(tempNumber.length() > 0){
                try {
                    result = Integer.parseInt(tempNumber.toString());
                } catch (Exception ignored) {
                    result = null;
                }
                break;
            }
        }

        // Reached when the text ends inside the digit run, as in "release 15", which never meets a
        // following non-digit.
        if(result == null && tempNumber.length() > 0){
            try {
                result = Integer.parseInt(tempNumber.toString());
            } catch (Exception ignored) {
                result = null;
            }
        }

        return result;
    }

}
