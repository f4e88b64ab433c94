// Stand-in for the platform that hosts this bundle: the where clause of a set's queries.
package com.dallera.jbo;

import java.io.Serializable;

public class QueryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String whereCause;

    public String getWhereCause() {
        return whereCause;
    }

    public void setWhereCause(String whereCause) {
        this.whereCause = whereCause;
    }
}
