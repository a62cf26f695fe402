package com.brivalor.tritonapp.util;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;

public abstract class StringUtil
{
    /**
     *  Returns a copy of a specified string in which all accented letters are replaced by letters
     *  with the diacritic removed.
     *
     *  Example : "Crème brûlée" becomes "Creme brulee".
     */
    public static String removeAccents(String src)
    {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        else {
            String result = Normalizer.normalize(src, Normalizer.Form.NFD);
            // NFD splits an accented letter into a base letter plus a combining mark. Dropping
            // every non-ASCII char removes the marks, and also any other non-ASCII character.
            return result.replaceAll("[^\\p{ASCII}]", "");
        }
    }


    /**
     *  Produce a 64bit hash from the specified string.
     *  @param src  Input string.
     *  @return     64bit hash value.
     */
    public static long hash(String src)
    {
        // hash("") returns this seed, and hash("a") is 31*seed + 97 = 34902897112120604. Overflow
        // wraps silently.
        long result = 1125899906842597L;

        int len = src.length();
        for (int i = 0; i < len; i++) {
            result = 31*result + src.charAt(i);
        }
        return result;
    }


    /**
     *  Nullify useless contents of a string. </br>
     *  - Removes all capitals, spaces and accents. </br>
     *  - Removes unusual symbols. </br>
     *  - Removes some English words ("by", "ft", "feat", "the", "and")
     */
    public static String scrubString(String src)
    {
        if (TextUtils.isEmpty(src)) {
            return src;
        }
        else {
            // The padding lets the word list below match at the very start and end. For example,
            // "The Beatles" ends up as "beatles".
            src = (" " + src + " ").toLowerCase(Locale.getDefault());

            return removeAccents(src)
                    .replaceAll("(\\w)\\1+", "$1") // Replace all double chars with a single char : booyaa -> boya, etc.
                    .replaceAll("[^a-z0-9 ]", "") // Remove all non-alphanumeric char of the Latin alphabet.
                    .replaceAll("( by | ft | feat | the | and )", "")
                    .replace(" ", "");
        }
    }
}
