// Stand-in for the AdMob mediation adapter (no registry serves it): only used as the key of
// network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
