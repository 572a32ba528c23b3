/*
 * Exposes one app-scoped permission name as a compile-time string constant.
 */
package com.brinero.app;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.brinero.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
