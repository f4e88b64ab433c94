// Stand-in for the platform that hosts this bundle: one row of its set's table, with
// case-insensitive column names.
package com.dallera.osgi.framework.jbo;

import com.dallera.jbo.JboIFace;
import com.dallera.jbo.JboSetIFace;
import com.dallera.jbo.util.JxException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class OsgiJbo implements JboIFace, Serializable {
    private static final long serialVersionUID = 1L;

    private final JboSetIFace jboset;
    final Map<String, Object> values = new HashMap<String, Object>();
    final Set<String> changed = new LinkedHashSet<String>();

    public OsgiJbo(JboSetIFace jboset) throws JxException {
        this.jboset = jboset;
    }

    public String getString(String column) throws JxException {
        Object value = values.get(column.toUpperCase());
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String column) throws JxException {
        String value = getString(column);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public void setObject(String column, Object value) throws JxException {
        values.put(column.toUpperCase(), value);
        changed.add(column.toUpperCase());
    }

    public String getJboName() {
        return jboset.getJboName();
    }

    public String getUidValue() throws JxException {
        return getString(getJboName() + "ID");
    }

    /** This stand-in never marks a record for deletion. */
    public boolean isToBeDel() {
        return false;
    }

    /** Writes the changed columns within the set's commit. */
    public boolean save() throws JxException {
        String sql = "UPDATE " + getJboName() + " SET " + String.join(" = ?, ", changed) + " = ? WHERE "
            + getJboName() + "ID = ?";
        try (PreparedStatement ps = ((OsgiJboSet) jboset).tx.prepareStatement(sql)) {
            int i = 1;
            for (String column : changed) {
                ps.setObject(i++, values.get(column));
            }
            ps.setObject(i, getUidValue());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new JxException(e.getMessage());
        }
        changed.clear();
        return true;
    }

    /** The bundle's message for key, read through this object's class loader. */
    public String getI18n(String key) {
        return ResourceBundle.getBundle("messages", Locale.getDefault(), getClass().getClassLoader()).getString(key);
    }
}
