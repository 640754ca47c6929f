/*
 * Maps a throwable to an integer code: null gives 0, a GxHookException or any subclass gives 2,
 * and anything else gives -1.
 */
package org.tmatesoft.framework.bitbucket.util;

public class GxErrorCode {

    public static final int GENERIC_ERROR = -1;
    public static final int NO_ERROR = 0;
    public static final int HOOK_ERROR = 2;

    public static int getErrorCode(Throwable th) {
        if (th == null)
            return NO_ERROR;

        if (th instanceof GxHookException)
            return HOOK_ERROR;

        return GENERIC_ERROR;
    }

}
