// Stand-in for the platform that hosts this bundle: one record of a table.
package com.dallera.jbo;

import com.dallera.jbo.util.JxException;

public interface JboIFace {

    String getString(String column) throws JxException;

    boolean getBoolean(String column) throws JxException;

    void setObject(String column, Object value) throws JxException;

    String getJboName();

    String getUidValue() throws JxException;
}
