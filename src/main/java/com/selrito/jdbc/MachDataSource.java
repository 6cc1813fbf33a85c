/*
 * Provides a JDBC DataSource that builds each connection by handing getUrl() and an optional user
 * and password to a new MachDriver. It can also be bound in JNDI as a Reference that names
 * MachDataSourceObjectFactory as its factory. The Reference constructor passes the reference to
 * setProperties. The name constructor starts with empty property sets. getProperties(Properties)
 * layers the caller's properties over the stored ones. The wrapper and parent-logger methods throw
 * UnsupportedOperationException.
 */
package com.selrito.jdbc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.sql.DataSource;

public class MachDataSource extends MachDataSourceBase implements DataSource, Referenceable, Serializable {
    private String mDataSourceName = null;
    /**
     * Used as the defaults layer of the set that getProperties(Properties) builds; only the name
     * constructor gives it a new empty set here.
     */
    private Properties mProperties = null;
    private Properties prop = null;

    public MachDataSource() {
    }

    protected MachDataSource(Reference ref) {
        setProperties(ref);
    }

    protected MachDataSource(String name) {
        mDataSourceName = name;
        mProperties = new Properties();
        prop = new Properties();
    }

    Properties getProperties() {
        return mProperties;
    }

    /**
     * Builds a new set whose defaults are mProperties and copies every name from prop into it as
     * an entry of its own, so mProperties itself is never changed. A copied key overrides a stored
     * key of the same name: stored user=a with prop user=b gives getProperty("user") = "b". A null
     * prop throws NullPointerException. propertyNames() also lists the defaults of prop, so those
     * are copied as entries too.
     */
    Properties getProperties(Properties prop) {
        Properties ref = new Properties(mProperties);
        Enumeration enm = prop.propertyNames();

        while (enm.hasMoreElements()) {
            String label = (String) enm.nextElement();
            String value = prop.getProperty(label);
            ref.setProperty(label, value);
        }

        return ref;
    }

    public Connection getConnection() throws java.sql.SQLException {
        return getConnection(null, null);
    }

    /**
     * Creates a fresh MachDriver for every call and connects to getUrl(). Keys are added only for
     * non-null arguments, so getConnection() sends an empty set. If connect does not accept the
     * URL it returns null, and that null is passed back unchanged; an SQLException is rethrown as
     * it is.
     */
    public Connection getConnection(String user, String password) throws java.sql.SQLException {
        MachDriver driver = null;
        Connection conn = null;
        try {
            driver = new MachDriver();
            Properties prop = new Properties();
            if (user != null) {
                prop.setProperty("user", user);
            }
            if (password != null) {
                prop.setProperty("password", password);
            }
            conn = driver.connect(getUrl(), prop);
            return conn;
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * The reference records the runtime class name, so an instance is recreated only if the
     * factory's exact name comparison recognises that class.
     */
    public synchronized Reference getReference() throws NamingException {
        String cName = getClass().getName();
        String factoryName = "com.selrito.jdbc.MachDataSourceObjectFactory";

        Reference ref = new Reference(cName, factoryName, null);
        ref = getProperties(ref);
        return ref;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Logger getParentLogger() {
        throw new UnsupportedOperationException();
    }
}
