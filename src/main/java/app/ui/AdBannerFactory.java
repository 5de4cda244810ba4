/*
 * Decides from flag strings in the default shared preferences whether ads are enabled, and builds
 * AdMob AdRequest objects whose network extras depend on that decision. A flag string counts a '1'
 * at a 1-based position as set. isAdEnabledA and isAdEnabledB read the same four preference
 * strings and combine allFlagsSet and anyFlagSet over fixed position lists. Both request builders
 * consult isAdEnabledB, and any exception while building yields a null request.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import gmin.app.reservations.ts.free.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class AdBannerFactory{
    /**
     * Treats pos as 1-based, so pos 3 checks charAt(2). Null, or a string shorter than pos
     * (including the empty default), reads as unset, so missing preferences do not throw. pos must
     * be at least 1.
     */
    private boolean isFlagSet(String prefStr, int pos){
        if(prefStr == null)
            return false;

        if(prefStr.length() >= pos){
            if(prefStr.charAt(pos - 1) == '1')
                return true;
            else
                return false;
        }
        else
            return false;
    }


    /**
     * Returns false at the first listed position not set in prefStr. If every position is set, the
     * result is isFree, so an empty list returns isFree alone.
     */
    private boolean allFlagsSet(List flagPositions, String prefStr, boolean isFree){
        Iterator it = flagPositions.iterator();
        int itPos;

        while(it.hasNext()){
            itPos = ((Integer)it.next());
            if(!isFlagSet(prefStr,itPos))
                return false;
        }

        return isFree;
    }

    /**
     * Every listed position must be satisfied by either source: set in negativeFlagStr while
     * isFreeB holds, or set in positiveFlagStr while isFreeA holds. The first unsatisfied position
     * returns false; an empty list returns true.
     */
    private boolean anyFlagSet(List flagPositions, String positiveFlagStr, String negativeFlagStr, boolean isFreeA, boolean isFreeB){
        Iterator it = flagPositions.iterator();
        int itPos;
        boolean startFeatureSet, limitFeatureSet;

        while (it.hasNext()) {
            itPos = ((Integer)it.next());

            limitFeatureSet = (isFlagSet(negativeFlagStr, itPos)&&isFreeB);
            startFeatureSet = (isFlagSet(positiveFlagStr, itPos)&&isFreeA);

            if(limitFeatureSet||startFeatureSet)
                continue;

            return false;
        }

        return true;
    }

    public boolean isAdEnabledA(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String changeableGeneralBoolGrpStr = sharedPref.getString(context.getString(R.string.pref_key_flag_changeable_general_bool_features),"");
        String limitedFeaturesStrA = sharedPref.getString(context
                .getString(R.string.pref_key_limited_features_str_a),
                "");
        String limitedFeaturesStrB = sharedPref.getString(context
                .getString(R.string.pref_key_limited_features_str_b),
                "");
        String startFeaturesStr = sharedPref.getString(context
                .getString(R.string.pref_key_start_features_str),"");

        boolean isFreeA, isFreeB;
        // Both gates read position 755, so a string shorter than that leaves the gate false; a
        // false isFreeA makes allFlagsSet, and so the method, return false.
        isFreeA = isFlagSet(limitedFeaturesStrA,755);
        isFreeB = isFlagSet(limitedFeaturesStrB,755);

        List address = new ArrayList();
        address.add(1);

        List limitedFeaturesA = new ArrayList();
        limitedFeaturesA.add(2);
        limitedFeaturesA.add(7);
        limitedFeaturesA.add(9);
        limitedFeaturesA.add(10);

        // Example: with isFreeA true and the general string "1100001011", position 1 is '1' and
        // positions 2, 7, 9 and 10 are all '1', so the result is true even with an empty start
        // string.
        return (allFlagsSet(address,changeableGeneralBoolGrpStr,isFreeA)&&
                anyFlagSet(limitedFeaturesA,changeableGeneralBoolGrpStr,startFeaturesStr,isFreeA,isFreeB));
    }

    /**
     * Same inputs and checks as isAdEnabledA, except that positions 3 and 4 of the general string
     * must also be set; "1100001011" has '0' there, so this returns false.
     */
    public boolean isAdEnabledB(Context context){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        String changeableGeneralBoolGrpStr = sharedPref.getString(context.getString(R.string.pref_key_flag_changeable_general_bool_features),"");
        String limitedFeaturesStrA = sharedPref.getString(context
                .getString(R.string.pref_key_limited_features_str_a),
                "");
        String limitedFeaturesStrB = sharedPref.getString(context
                .getString(R.string.pref_key_limited_features_str_b),
                "");
        String startFeaturesStr = sharedPref.getString(context
                .getString(R.string.pref_key_start_features_str),"");

        boolean isFreeA, isFreeB;
        isFreeA = isFlagSet(limitedFeaturesStrA,755);
        isFreeB = isFlagSet(limitedFeaturesStrB,755);

        List address = new ArrayList();
        address.add(1);
        address.add(3);
        address.add(4);

        List limitedFeaturesA = new ArrayList();
        limitedFeaturesA.add(2);
        limitedFeaturesA.add(7);
        limitedFeaturesA.add(9);
        limitedFeaturesA.add(10);

        return (allFlagsSet(address,changeableGeneralBoolGrpStr,isFreeA)&&
                anyFlagSet(limitedFeaturesA,changeableGeneralBoolGrpStr,startFeaturesStr,isFreeA,isFreeB));
    }

    /**
     * Puts "0" under the extra key read from resources when isAdEnabledB is true and "1"
     * otherwise, then passes the bundle to the AdMob adapter. Any exception, such as a missing
     * resource, is swallowed and null is returned, so callers must check for null.
     */
    public AdRequest createBannerAd(Context context){
        AdRequest request = null;

        // control ad request via additional parameter
        try{
            Bundle extras = new Bundle();
            AdRequest.Builder builder;
            if(isAdEnabledB(context)){
                extras.putString(context.getString(R.string.admob_extra_param_gdpr_non_personalized_ad_key),"0");
                builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }else{
                extras.putString(context.getString(R.string.admob_extra_param_gdpr_non_personalized_ad_key),"1");
                builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            request = ((AdRequest.Builder)builder).build();
        }catch(Exception ignored){}

        return request;
    }

    public AdRequest createCollapsibleBannerAd(Context context,boolean isBanner){
        AdRequest request = null;

        // control ad request via additional parameter
        try{
            Bundle extras = new Bundle();
            // Placement is "top" when isBanner is true and "bottom" otherwise; a fresh random UUID
            // gives each call its own request id.
            extras.putString("collapsible", isBanner ? "top" : "bottom");
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
            AdRequest.Builder builder;
            if(isAdEnabledB(context)){
                extras.putString(context.getString(R.string.admob_extra_param_gdpr_non_personalized_ad_key),"0");
                builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }else{
                extras.putString(context.getString(R.string.admob_extra_param_gdpr_non_personalized_ad_key),"1");
                builder = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            request = ((AdRequest.Builder)builder).build();
        }catch(Exception ignored){}

        return request;
    }
}
