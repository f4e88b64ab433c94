// Stand-in for the platform that hosts this bundle: the base of its admin page actions.
package com.dallera.osgi.framework.action;

import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

public class JxOsgiActionSupport implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String SUCCESS = "success";

    private String message;

    /** The message that the page shows. */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The bundle's message for key, read through this object's class loader. */
    public String getI18n(String key) {
        return ResourceBundle.getBundle("messages", Locale.getDefault(), getClass().getClassLoader()).getString(key);
    }
}
