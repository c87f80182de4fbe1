package com.hjq.permissions;

/** Stand-in for XXPermissions' permission names (the library is not served as a jar). */
public final class Permission {
    public static final String REQUEST_INSTALL_PACKAGES = "android.permission.REQUEST_INSTALL_PACKAGES";

    private Permission() {
    }
}
