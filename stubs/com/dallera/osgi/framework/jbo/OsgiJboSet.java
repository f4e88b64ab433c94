// Stand-in for the platform that hosts this bundle: the records of the table named by the jbo
// name, read and written over JDBC on H2.
package com.dallera.osgi.framework.jbo;

import com.dallera.jbo.JboIFace;
import com.dallera.jbo.JboSetIFace;
import com.dallera.jbo.QueryInfo;
import com.dallera.jbo.util.JxException;
import com.dallera.util.StrUtil;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OsgiJboSet implements JboSetIFace, Serializable {
    private static final long serialVersionUID = 1L;

    /** The system property that holds the database URL. */
    public static final String DB_URL = "jbo.db.url";

    protected JboIFace currentJbo;

    private String jboName;
    private final QueryInfo queryInfo = new QueryInfo();
    private List<JboIFace> jbos = new ArrayList<JboIFace>();
    /** The connection of the running commit, which OsgiJbo.save writes through. */
    transient Connection tx;

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty(DB_URL, "jdbc:h2:./jobdb")
            + ";INIT=RUNSCRIPT FROM 'classpath:jxcrontask.sql'");
    }

    /** Makes the record for a row read. */
    protected JboIFace getJboInstance() throws JxException {
        currentJbo = new OsgiJbo(this);
        return currentJbo;
    }

    public String getJboName() {
        return jboName;
    }

    public void setJboName(String jboName) {
        this.jboName = jboName;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    /** The rows that the where clause of the query info selects. */
    public List<JboIFace> queryAll() throws JxException {
        String where = queryInfo.getWhereCause();
        return query(StrUtil.isNull(where) ? "" : " WHERE " + where);
    }

    /** The row whose uid column equals id, or null. */
    public JboIFace queryJbo(String id) throws JxException {
        List<JboIFace> list = query(" WHERE " + jboName + "ID = ?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<JboIFace> query(String where, Object... params) throws JxException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("SELECT * FROM " + jboName + where)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            jbos = new ArrayList<JboIFace>();
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                OsgiJbo jbo = (OsgiJbo) getJboInstance();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    jbo.values.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                jbos.add(jbo);
            }
            return jbos;
        } catch (SQLException e) {
            throw new JxException(e.getMessage());
        }
    }

    /** Saves each changed record in one transaction; a failed save leaves the table as it was. */
    public void commit() throws JxException {
        try (Connection c = connect()) {
            c.setAutoCommit(false);
            tx = c;
            try {
                for (JboIFace jbo : jbos) {
                    if (!((OsgiJbo) jbo).changed.isEmpty()) {
                        ((OsgiJbo) jbo).save();
                    }
                }
                c.commit();
            } catch (JxException | SQLException e) {
                c.rollback();
                throw e;
            } finally {
                tx = null;
            }
        } catch (SQLException e) {
            throw new JxException(e.getMessage());
        }
    }
}
