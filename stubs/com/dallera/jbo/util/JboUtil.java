// Stand-in for the platform that hosts this bundle: creates the set class named for a jbo name.
package com.dallera.jbo.util;

import com.dallera.jbo.JboSetIFace;
import com.dallera.osgi.framework.jbo.OsgiJboSet;

import java.io.InputStream;
import java.util.Properties;

public class JboUtil {

    /** The set class named in jbo.properties for that name, else a plain OsgiJboSet. */
    public static JboSetIFace getJboSet(String name) throws JxException {
        try (InputStream in = JboUtil.class.getClassLoader().getResourceAsStream("jbo.properties")) {
            Properties props = new Properties();
            props.load(in);
            String className = props.getProperty(name, OsgiJboSet.class.getName());
            OsgiJboSet set = (OsgiJboSet) Class.forName(className).newInstance();
            set.setJboName(name);
            return set;
        } catch (Exception e) {
            throw new JxException(e.getMessage());
        }
    }
}
