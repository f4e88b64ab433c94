// Stand-in for the platform that hosts this bundle: its checked exception.
package com.dallera.jbo.util;

public class JxException extends Exception {
    private static final long serialVersionUID = 1L;

    public JxException(String message) {
        super(message);
    }
}
