package com.brivalor.tritonapp.util;

import android.text.TextUtils;

import com.brivalor.util.Assert;

import java.util.Locale;

/**
 *  Encapsulates String localization management.
 */
public abstract class LocaleUtil
{
    private final static String TAG = "LocaleUtil";

    /**
     *  Get the localized name of the country Code.
     */
    public static String getLocalizedCountry(String countryCode)
    {
        if (countryCode == null)
            return null;

        // Pairs the country with the device language so the name comes out in that language. For
        // example, "DE" with a French default gives "Allemagne".
        Locale locale = new Locale(Locale.getDefault().getLanguage(), countryCode);

        return locale.getDisplayCountry();
    }


    /**
     *  Get the localized name of the language code.
     */
    public static String getLocalizedLanguage(String languageCode)
    {
        if (languageCode == null)
            return null;

        Locale locale = new Locale(languageCode);
        String language = locale.getDisplayLanguage();

        // Capitalize the first letter
        if (Character.isLowerCase(language.charAt(0))) {
            return language.substring(0, 1).toUpperCase(Locale.getDefault()) + language.substring(1);
        }
        else {
            return language;
        }
    }


    /**
     *  Returns an ISO3166-2 country code from a user defined String.
     *  @param countryCode  Country code. Can be in any case or can contain 2 characters, white spaces, etc.
     *  @return             Normalized country code, or null if the passed country code is incorrect.
     */
    public static String NormalizeCountryCode(String countryCode)
    {
        // Null, empty or wrongly sized input is reported through Assert and gives null.
        if (TextUtils.isEmpty(countryCode)) {
            Assert.fail(TAG + ": Country code is empty or null.");
            return null;
        }

        // Removes white spaces
        if (countryCode.length() > 2) {
            countryCode = countryCode.trim();
        }

        // Validate length
        if (countryCode.length() != 2) {
            Assert.fail(TAG + ": ISO3166-2 country codes must be exactly 2 characters: \"" + countryCode + "\"");
            return null;
        }

        // Uppercase
        return countryCode.toUpperCase(Locale.ENGLISH);
    }


    /**
     *  Returns an ISO639-1 language code. With 2 or 5 characters [LANGUAGE] or [LANGUAGE_COUNTRY]
     *  @param languageCode User defined language code string (can be anything).
     *  @return             Normalized language code.
     */
    @SuppressWarnings("ConstantConditions")
    public static String NormalizeLanguage(String languageCode)
    {
        // Accepts two letters, or five with any separator at index 2.
        if (TextUtils.isEmpty(languageCode)) {
            Assert.fail(TAG + ": Locale code is empty or null.");
            return null;
        }

        // Removes white spaces
        if (languageCode.length() > 2) {
            languageCode = languageCode.trim();
        }

        // Validate length
        if ((languageCode.length() != 2) && (languageCode.length() != 5)) {
            Assert.fail(TAG + ": ISO639-1 language codes must be exactly 2 or 5 characters: \"" + languageCode + "\"");
            return null;
        }

        // Normalize
        StringBuilder sb = new StringBuilder(languageCode);
        // Example: "EN-us" becomes "en_US". The third character is replaced by '_' whatever it
        // was.
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        sb.setCharAt(1, Character.toLowerCase(sb.charAt(1)));
        if (sb.length() == 5) {
            // The country part must be in uppercase characters.
            sb.setCharAt(2, '_');
            sb.setCharAt(3, Character.toUpperCase(sb.charAt(3)));
            sb.setCharAt(4, Character.toUpperCase(sb.charAt(4)));
        }

        return sb.toString();
    }
}
