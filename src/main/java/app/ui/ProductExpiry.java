/*
 * Works out whether time-limited purchases are still running. It uses purchase stamps, in
 * milliseconds UTC, stored in the app's private SharedPreferences under the key strings held
 * below. Each key has a fixed length that is added to its stamp, and a purchase counts as active
 * while stamp plus length is not before the current time. The static is…Active checks take the
 * latest end date among the keys of one family. getExpiryText turns a key and a stamp into a
 * formatted end date, and isExpired answers the same question as a boolean.
 */
package app.ui;

import gmin.app.reservations.ts.free.R;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ProductExpiry
{
    /**
     * These strings serve both as SharedPreferences keys and as the names matched in getExpiryText
     * and isExpired.
     */
    private static String cssKey = "css.6m";
    private static String adbKey1Month = "adb.100";
    private static String adbKey6Month = "adb.180";
    private static String webcalKey1Month = "webcal.30";
    private static String webcalKey3Month = "webcal.100";
    private static String webcalKey6Month = "webcal.180";
    private static String webcalKey12Month = "webcal.360";
    private static String ntbcpKey = "ntbcp.180";

    public static String getCssKey()
    {
        return cssKey;
    }

    public static String getNtbcpKey() { return ntbcpKey; }

    /**
     * Returns "" for a null or empty key and for an end date already in the past. An unknown key
     * adds nothing, so the bare stamp is formatted if it lies in the future. Example: webcal.30
     * with a stamp from 10 days ago ends 22 days from now, and that date is returned.
     */
    public static String getExpiryText(final Context _context, final String _subscriptionKey,
        final long _stampMillisUTC)
    {
        long stampUTC = _stampMillisUTC;

        if ((_subscriptionKey == null) || (_subscriptionKey.isEmpty()))
            return "";

        // Add the subscription's length (32, 100, 101, 183 or 366 days) to the stamp
        if (_subscriptionKey.equals(ntbcpKey))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(adbKey1Month))
            stampUTC+=8726400000L;
        else if (_subscriptionKey.equals(adbKey6Month))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(webcalKey1Month))
            stampUTC+=2764800000L;
        else if (_subscriptionKey.equals(webcalKey3Month))
            stampUTC+=8640000000L;
        else if (_subscriptionKey.equals(webcalKey6Month))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(webcalKey12Month))
            stampUTC+=31622400000L;
        else if (_subscriptionKey.equals(cssKey))
            stampUTC+=15811200000L;


        if (stampUTC < System.currentTimeMillis())
            return "";

        // Calendar.getInstance uses the device's default time zone, so the formatted end date is
        // in local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(stampUTC);

        return TimeFormatter.formatDate(_context, calendar);
    }

    /**
     * Returns true when the css stamp is active, or when the later of the two adb end dates is not
     * before now. Otherwise it returns true only when the stored proExpiryfKey value is below 1,
     * that is zero, negative or missing. Here adb.100 adds 8640000000 ms (100 days), while
     * isAdbActive adds 101 days.
     */
    public static boolean isSubscriptionLapsed(final Context _context)
    {
        if (true == isCssActive(_context)) return true;

        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(),
            Context.MODE_PRIVATE);

        long defValue = 1;

        long tempExpiry = spref.getLong(_context.getString(
                R.string.proExpiryfKey),0);

        long expiryDate = 0;

        // With no stored stamp the sum is just the length, a moment shortly after 1970. The test
        // still passes, but that end date is long past and counts as expired.
        if (0 < spref.getLong(adbKey1Month, 0) + 8640000000L)
        {
            expiryDate = spref.getLong(adbKey1Month, 0) + 8640000000L;
        }

        // Keeps the larger of the two end dates, so whichever adb purchase ends later decides the
        // result.
        if (expiryDate < spref.getLong(adbKey6Month, 0) + 15811200000L)
        {
            expiryDate = spref.getLong(adbKey6Month, 0) + 15811200000L;
        }

        if (expiryDate < System.currentTimeMillis())
        {
            return (tempExpiry < defValue);
        }

        return true;

    }
    /**
     * True when the later of the two adb end dates is now or in the future. Missing stamps read as
     * 0, which puts their end dates in 1970.
     */
    public static boolean isAdbActive(final Context _context)
    {
        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(),
            Context.MODE_PRIVATE);

        long expiryDate = 0;

        if (0 < spref.getLong(adbKey1Month, 0) + 8726400000L)
        {
            expiryDate = spref.getLong(adbKey1Month, 0) + 8726400000L;
        }

        if (expiryDate < spref.getLong(adbKey6Month, 0) + 15811200000L)
        {
            expiryDate = spref.getLong(adbKey6Month, 0) + 15811200000L;
        }

        return (expiryDate >= System.currentTimeMillis());
    }

    public static boolean isNtbcpActive(final Context _context)
    {
        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(),
                Context.MODE_PRIVATE);

        long expiryDate = 0;

        // Missing stamp gives an end date 183 days after 1970, so the result is false.
        if (0 < spref.getLong(ntbcpKey, 0) + 15811200000L)
        {
            expiryDate = spref.getLong(ntbcpKey, 0) + 15811200000L;
        }

        return (expiryDate >= System.currentTimeMillis());
    }

    public static boolean isCssActive(final Context _context)
    {
        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(),
                Context.MODE_PRIVATE);

        long expiryDate = 0;

        if (0 < spref.getLong(cssKey, 0) + 15811200000L)
        {
            expiryDate = spref.getLong(cssKey, 0) + 15811200000L;
        }

        return (expiryDate >= System.currentTimeMillis());
    }

    public static boolean isWebcalActive(final Context _context)
    {
        SharedPreferences spref = _context.getSharedPreferences(_context.getPackageName(),
            Context.MODE_PRIVATE);

        long expiryDate = 0;

        // Same maximum-of-end-dates pattern over four lengths: 32, 100, 183 and 366 days. Example:
        // a webcal.360 stamp from 200 days ago ends 166 days from now, so the result is true even
        // if every shorter key has lapsed.
        if (0 < spref.getLong(webcalKey1Month, 0) + 2764800000L)
        {
            expiryDate = spref.getLong(webcalKey1Month, 0) + 2764800000L;
        }

        if (expiryDate < spref.getLong(webcalKey3Month, 0) + 8640000000L)
        {
            expiryDate = spref.getLong(webcalKey3Month, 0) + 8640000000L;
        }

        if (expiryDate < spref.getLong(webcalKey6Month, 0) + 15811200000L)
        {
            expiryDate = spref.getLong(webcalKey6Month, 0) + 15811200000L;
        }

        if (expiryDate < spref.getLong(webcalKey12Month, 0) + 31622400000L)
        {
            expiryDate = spref.getLong(webcalKey12Month, 0) + 31622400000L;
        }

        return (expiryDate >= System.currentTimeMillis());
    }

    /**
     * Uses the same arithmetic as getExpiryText. A null or empty key counts as expired, and an
     * unknown key compares the bare stamp with now.
     */
    public boolean isExpired(final String _subscriptionKey, final long _stampMillisUTC)
    {
        long stampUTC = _stampMillisUTC;

        if ((_subscriptionKey == null) || (_subscriptionKey.isEmpty()))
            return true;

        if (_subscriptionKey.equals(ntbcpKey))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(adbKey1Month))
            stampUTC+=8726400000L;
        else if (_subscriptionKey.equals(adbKey6Month))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(webcalKey1Month))
            stampUTC+=2764800000L;
        else if (_subscriptionKey.equals(webcalKey3Month))
            stampUTC+=8640000000L;
        else if (_subscriptionKey.equals(webcalKey6Month))
            stampUTC+=15811200000L;
        else if (_subscriptionKey.equals(webcalKey12Month))
            stampUTC+=31622400000L;
        else if (_subscriptionKey.equals(cssKey))
            stampUTC+=15811200000L;

        return (stampUTC < System.currentTimeMillis());
    }

    /**
     * Returns only the css and ntbcp key strings, in that order, in a raw List backed by an
     * ArrayList<String>.
     */
    public List getKeyList()
    {
        List list = new ArrayList<String>();
        list.add(ProductExpiry.getCssKey());
        list.add(ProductExpiry.getNtbcpKey());
        return list;
    }
}
