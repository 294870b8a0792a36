/*
 * Lists help topics with stable numeric ids and resolves each to a localized web link. getWebUrl
 * chooses between two string sets through ProjectUIUtils.isGlamox(). getById finds a constant by
 * id by scanning a lazily cached values() array.
 */
package com.ralnerix.smarthome.heater.data;

import android.content.Context;

import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public enum HelpType
{
    FAQ(0),
    Manuals(1),
    ContactUs(2),
    TermsAndConditions(3),
    CookiePolicy(4),
    PrivacyPolicy(5),
    ;

    private long id;

    HelpType(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    private static HelpType[] allValues;

    /**
     * values() returns a new array copy on each call, so caching avoids repeated allocation.
     * Without synchronization, two threads may each build an equal array, and either result gives
     * the same lookup.
     */
    private static HelpType[] getAllValues() {
        if (allValues == null) {
            allValues = HelpType.values();
        }
        return allValues;
    }

    /**
     * Returns null for an id with no constant, for example 6.
     */
    public static HelpType getById(long id) {
        HelpType[] all = getAllValues();
        for (HelpType each : all) {
            if (each.getId() == id) {
                return each;
            }
        }
        return null;
    }

    /**
     * The switch tests the stored id, not the ordinal. Every current id from 0 to 5 has a case, so
     * the trailing app-link return is reached only by a constant whose id has no case.
     */
    public String getWebUrl(Context context) {

        if (ProjectUIUtils.isGlamox()) {
            switch ((int)this.id) {
                case 0: return context.getString(R.string.help_glamox_app_link); // FAQ uses the app link
                case 1: return context.getString(R.string.help_glamox_manuals_link);
                case 2: return context.getString(R.string.help_glamox_contact_us_link);
                case 3: return context.getString(R.string.help_glamox_toc_link);
                case 4: return context.getString(R.string.help_glamox_cookie_link);
                case 5: return context.getString(R.string.help_glamox_privacy_policy_link);
                default: break; // NOP
            }
            return context.getString(R.string.help_glamox_app_link);
        }
        else {
            switch ((int)this.id) {
                case 0: return context.getString(R.string.help_adax_app_link); // FAQ uses the app link
                case 1: return context.getString(R.string.help_adax_manuals_link);
                case 2: return context.getString(R.string.help_adax_contact_us_link);
                case 3: return context.getString(R.string.help_adax_toc_link);
                case 4: return context.getString(R.string.help_adax_cookie_link);
                case 5: return context.getString(R.string.help_adax_privacy_policy_link);
                default: break; // NOP
            }
            return context.getString(R.string.help_adax_app_link);
        }
    }
}
