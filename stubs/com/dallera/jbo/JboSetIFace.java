// Stand-in for the platform that hosts this bundle: the records of one table.
package com.dallera.jbo;

import com.dallera.jbo.util.JxException;

import java.util.List;

public interface JboSetIFace {

    String getJboName();

    QueryInfo getQueryInfo();

    List<JboIFace> queryAll() throws JxException;

    JboIFace queryJbo(String id) throws JxException;

    void commit() throws JxException;
}
