package com.af.v4.system.plugins.io;

/**
 * Stand-in for the com.af.v4 framework's IOTools (plugins module): only the member that this service calls.
 */
public final class IOTools {
    private IOTools() {
    }

    public static boolean hasResource(String path) {
        return IOTools.class.getClassLoader().getResource(path) != null;
    }
}
