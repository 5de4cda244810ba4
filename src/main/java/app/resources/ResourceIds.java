/*
 * Copies three id constants from R into static fields, which the static initializer assigns when
 * the class loads.
 */
package app.resources;

import gmin.app.reservations.ts.free.R;

public abstract class ResourceIds {
    public static final int firstResId;
    public static final int secondResId;
    public static final int thirdResId;

    static {
        firstResId = R.id.fixed_res_id_first;
        secondResId = R.id.fixed_res_id_second;
        thirdResId = R.id.fixed_res_id_third;
    }
}
