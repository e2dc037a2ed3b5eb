package com.j256.ormlite.android.apptools;

import android.content.Context;

/**
 * Short name for OpenHelperManager.
 */
public class a_2 {

    public static <T extends OrmLiteSqliteOpenHelper> T b(Context context, Class<T> helperClass) {
        return OpenHelperManager.getHelper(context, helperClass);
    }
}
