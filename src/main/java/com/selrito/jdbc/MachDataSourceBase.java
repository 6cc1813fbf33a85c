/*
 * Holds a data source's connection settings as plain mutable properties and converts them to and
 * from a JNDI Reference. getProperties writes each setting as a string address, and setProperties
 * reads the same keys back, so the key names in the two methods must stay matched.
 */
package com.selrito.jdbc;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class MachDataSourceBase {

	private String databaseName = null ;
	private String dataSourceName = null ;
	private String description = null ;
	private String password = null ;
	/**
	 * Zero until set; getProperties stores it as the string "0".
	 */
	private int portNumber = 0 ;
	private String serverName = null ;
	private String user = null ;
	private String url = null ;
    private String charset = null;
	/**
	 * Neither the login timeout nor the log writer is written to the Reference, so both return to
	 * their defaults after a round trip.
	 */
	private int loginTimeout = 0 ;
    private PrintWriter logWriter = null ;
    
	protected MachDataSourceBase() {
	}
	
    public String getDatabaseName() { return databaseName; }
    public String getDataSourceName() { return dataSourceName; }
    public String getDescription() { return description; }
    public String getPassword() { return password; }
    public int getPortNumber() { return portNumber; }
    public String getServerName() { return serverName; }
    public String getUser() { return user; }
    public String getUrl() { return url; }
    public String getCharset() { return charset; }

    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    public void setDatabaseName(String var) {databaseName = var ;}
    public void setDataSourceName(String var) {dataSourceName = var ;}
    public void setDescription(String var) {description = var ;}
    public void setPassword(String var) {password = var ;}
    public void setPortNumber(int var) {portNumber = var ;}
    public void setServerName(String var) {serverName = var ;}
    public void setUser(String var) {user = var ;}
    public void setCharset(String var) {charset  = var ;}

    /**
     * Any int is stored as given, with no range check.
     */
    public void setLoginTimeout(int var) throws SQLException {loginTimeout = var ;}
    public void setLogWriter(PrintWriter var) throws SQLException {logWriter = var ;}

    public void setUrl(String var) {url = var ;}

	/**
	 * Appends to the given Reference and returns that same object; unset settings are added with
	 * null content.
	 */
	protected Reference getProperties(Reference ref) {
        ref.add(new StringRefAddr("databaseName", getDatabaseName()));
        ref.add(new StringRefAddr("dataSourceName", getDataSourceName()));
        ref.add(new StringRefAddr("description", getDescription()));
        ref.add(new StringRefAddr("serverName", getServerName()));
        ref.add(new StringRefAddr("portNumber", Integer.toString(getPortNumber())));
        ref.add(new StringRefAddr("url", getUrl()));
        ref.add(new StringRefAddr("password", getPassword()));
        ref.add(new StringRefAddr("user", getUser()));
        // The charset is stored under the key "characterEncoding", not "charset", and
        // setProperties reads it back under that key.
        ref.add(new StringRefAddr("characterEncoding", getCharset()));

		return ref;
	}
	
	/**
	 * Every key must be present, since Reference.get returns null for a missing address and the
	 * getContent call then fails.
	 */
	protected void setProperties(Reference ref) {
		this.setDatabaseName((String) ref.get("databaseName").getContent());
		this.setDataSourceName((String) ref.get("dataSourceName").getContent());
		this.setDescription((String) ref.get("description").getContent());
		this.setServerName((String) ref.get("serverName").getContent());
		// Integer.parseInt turns "5432" into 5432 but throws NumberFormatException on null or
		// non-numeric content.
		this.setPortNumber(Integer.parseInt((String) ref.get("portNumber").getContent()));
		this.setUrl((String) ref.get("url").getContent());
		this.setPassword((String) ref.get("password").getContent());
		this.setUser((String) ref.get("user").getContent());
		this.setCharset((String) ref.get("characterEncoding").getContent());
	}
}
