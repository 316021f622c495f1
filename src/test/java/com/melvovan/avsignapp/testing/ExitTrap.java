package com.melvovan.avsignapp.testing;

import java.security.Permission;

/**
 * Turns System.exit(n) from code under test into an {@link ExitException} (JDK 17: SecurityManager
 * still works; JDK 18-23 need -Djava.security.manager=allow; JDK 24+ cannot do this at all).
 * Everything else stays permitted. ALWAYS uninstall (surefire's fork ends with System.exit).
 */
public final class ExitTrap {
    public static final class ExitException extends SecurityException {
        public final int status;

        ExitException(int status) {
            super("System.exit(" + status + ") trapped");
            this.status = status;
        }
    }

    /** Last trapped status (also set when app code swallows the exception or exits on another thread). */
    public static volatile Integer lastStatus;

    private static final SecurityManager TRAP = new SecurityManager() {
        @Override
        public void checkPermission(Permission perm) { } // allow everything ...

        @Override
        public void checkPermission(Permission perm, Object context) { }

        @Override
        public void checkExit(int status) { // ... except exit
            lastStatus = status;
            throw new ExitException(status);
        }
    };

    private ExitTrap() {}

    @SuppressWarnings("removal")
    public static void install() {
        lastStatus = null;
        System.setSecurityManager(TRAP);
    }

    @SuppressWarnings("removal")
    public static void uninstall() {
        if (System.getSecurityManager() == TRAP) {
            System.setSecurityManager(null);
        }
    }
}
