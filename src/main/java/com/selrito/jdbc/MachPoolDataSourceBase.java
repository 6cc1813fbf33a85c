package com.selrito.jdbc;

/**
 * Settings of a pooling data source: those of MachDataSourceBase plus the number of statements a
 * connection may keep open, which MachConnectionPoolDataSource passes on as maxStatements.
 */
public class MachPoolDataSourceBase extends MachDataSourceBase {

	private int maxStatements = 0 ;

	protected MachPoolDataSourceBase() {
	}

	public int getMaxStatements() { return maxStatements; }

	public void setMaxStatements(int var) {maxStatements = var ;}
}
