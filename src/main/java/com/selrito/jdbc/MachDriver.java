package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class MachDriver implements Driver {
    static {
        try {
            // If registration fails, a RuntimeException is thrown, so class initialisation fails
            // instead of leaving a loaded but unregistered driver.
            DriverManager.registerDriver(new MachDriver());
        } catch (SQLException E) {
            throw new RuntimeException("Could not register driver", E);
        }
    }

    private String urlDBname = "selrito";

    public MachDriver() throws SQLException {
    }

    public boolean acceptsURL(String url) throws SQLException {
        if (url.length() < urlDBname.length() + 5) {
            return false;
        }
        return url.substring(5, urlDBname.length() + 5).equals(urlDBname);
    }

    public synchronized Connection connect(String url, Properties props) throws SQLException {
        String connectURL = url;
        if (!acceptsURL(url))
            return null;

        // A host list may use '^' or ',' as its separator, but not both in one URL.
        if (url.indexOf('^') != -1 && url.indexOf(',') != -1) {
            throw new SQLException("Invalid Selrito URL: " + connectURL
                    + " (Connection string cannot contain host separator '^' and ',' at the same time.)");
        }

        if (url.indexOf('^') != -1) {
            // Writes into the caller's props, so props must be non-null here and the caller sees
            // the added key afterwards.
            props.put("randomHost", "true");
        }

        if (url.startsWith("jdbc:")) {
            if (url.length() < 6) {
                return null;
            }

            url = url.substring(5);
        }

        if (!url.startsWith(urlDBname + "://")) {
            return null;
        }

        if (url.length() < urlDBname.length() + 3) {
            return null;
        }

        url = url.substring(urlDBname.length() + 3);
        String hostname;
        String dbname;
        int port;

        // The first ':' after "://" separates the host from the port. Without one, the port is
        // 5656, the host is the text before the first '/', and the database is everything after
        // it: "h/db" gives host h, port 5656, db "db".
        int separatorIndex = url.indexOf(':');
        if (separatorIndex == -1) {
            port = 5656;

            int slashIndex = url.indexOf('/');

            if (slashIndex == -1) {
                throw new SQLException("Invalid Selrito URL: " + connectURL);
            }

            if (url.length() < slashIndex + 1) {
                throw new SQLException("Invalid Selrito URL: " + connectURL);
            }

            hostname = url.substring(0, slashIndex);
            dbname = url.substring(slashIndex + 1);
        } else {
            hostname = url.substring(0, separatorIndex);

            if (url.length() < separatorIndex + 1) {
                throw new SQLException("Invalid Selrito URL: " + connectURL);
            }

            url = url.substring(separatorIndex + 1);

            int slashIndex = url.indexOf('/');

            if (slashIndex == -1) {
                throw new SQLException("Invalid Selrito URL: " + connectURL);
            }

            if (url.length() < slashIndex + 1) {
                throw new SQLException("Invalid Selrito URL: " + connectURL);
            }

            try {
                // the port part may be followed by further hosts after ',' or '^'
                String portstr = url.substring(0, slashIndex);
                // ',' is searched for first and '^' only when there is no ','. Only the first
                // port, before the separator, is parsed; hostname keeps just the text before the
                // first ':'. Example: "h1:7000,h2:7001/db" gives host h1, portstr "7000,h2:7001",
                // separator at 4, port 7000.
                int hostSeparatorIndex = portstr.indexOf(',') != -1 ? portstr.indexOf(',') : portstr.indexOf('^');
                if (hostSeparatorIndex != -1) {
                    port = Integer.parseInt(portstr.substring(0, hostSeparatorIndex));
                } else {
                    port = Integer.parseInt(url.substring(0, slashIndex));
                }
            } catch (NumberFormatException NFE) {
                // A port that is not numeric, or is too large for an int, becomes an SQLException
                // that quotes the text before '/'.
                throw new SQLException("Invalid Selrito port number: " + url.substring(0, slashIndex));
            }

            dbname = url.substring(slashIndex + 1);
        }
        // The untouched original URL, including any extra hosts, is passed along with the first
        // host, port and database.
        MachConnection mc = new MachConnection(connectURL, hostname, port, dbname, props);
        return mc;
    }

    public int getMajorVersion() {
        return 0;
    }

    public int getMinorVersion() {
        return 1;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        throw new UnsupportedOperationException();
    }
}
