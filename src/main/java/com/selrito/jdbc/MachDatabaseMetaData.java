/*
 * Answers JDBC metadata questions for a Selrito connection, mostly with fixed values that describe
 * a forward-only, read-only cursor model with no transaction support. getTables and getColumns are
 * the methods here that run SQL. Each prepares a fresh statement on the connection and binds LIKE
 * patterns, and pattern turns a null into a match-all. Version answers come from two places: the
 * server version string held by the connection, split by versionPart, and a MachDriver created in
 * the constructor. getMaxStatements, isReadOnly, getURL and getUserName read the connection each
 * time they are called.
 */
package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Facts about the driver and the connection. Tables and columns come from the server's catalog
 * tables M$SYS_TABLES and M$SYS_COLUMNS, read through the driver's own prepared statements under
 * JDBC's column labels. Other catalog result sets are not supported.
 */
public class MachDatabaseMetaData implements DatabaseMetaData
{
	/**
	 * The server's column types that getColumns names; DATA_TYPE and TYPE_NAME for each come from
	 * MachTypes and are bound as parameters of the catalog query.
	 */
	private static final int[] COLUMN_TYPES = {
		MachTypes.CMD_SHORT_TYPE, MachTypes.CMD_USHORT_TYPE, MachTypes.CMD_INTEGER_TYPE,
		MachTypes.CMD_UINTEGER_TYPE, MachTypes.CMD_LONG_TYPE, MachTypes.CMD_ULONG_TYPE,
		MachTypes.CMD_FLOAT_TYPE, MachTypes.CMD_DOUBLE_TYPE, MachTypes.CMD_DATE_TYPE,
		MachTypes.CMD_VARCHAR_TYPE, MachTypes.CMD_TEXT_TYPE, MachTypes.CMD_JSON_TYPE,
		MachTypes.CMD_BINARY_TYPE, MachTypes.CMD_IPV4_TYPE, MachTypes.CMD_IPV6_TYPE };

	/**
	 * The connection that live answers come from. It is also the connection the catalog statements
	 * are prepared on and the one getConnection returns.
	 */
	protected MachConnection mcbConn = null;
	/**
	 * Used only by getDriverMajorVersion and getDriverMinorVersion.
	 */
	private MachDriver driver = null;

	public MachDatabaseMetaData(MachConnection mcbConn) throws SQLException
	{
		this.mcbConn = mcbConn;
		// A separate MachDriver is made for each metadata object just to read its version numbers.
		this.driver = new MachDriver();
	}

	/**
	 * A null pattern matches every name.
	 */
	private static String pattern(String namePattern)
	{
		// Applied to table and column patterns only; catalog and schema arguments are never used
		// in this class. For example, a null becomes "%", so getTables(null, null, null, null)
		// lists every row of M$SYS_TABLES.
		return (namePattern == null) ? "%" : namePattern;
	}

	/**
	 * Part of the version the server reported at login, e.g. 1 for the minor of "4.1.0".
	 */
	private int versionPart(int index)
	{
		// The regex form "\\." is needed because split takes a regular expression, and a bare dot
		// would match every character. A null version string gives an empty array.
		String[] parts = (mcbConn.versionString == null) ? new String[0] : mcbConn.versionString.split("\\.");
		// Missing parts read as 0. For example, "4.1" gives major 4 and minor 1, and a null
		// version string gives 0 for both.
		return (index < parts.length) ? Integer.parseInt(parts[index]) : 0;
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException
	{
		// A new statement is prepared on every call, and its rows come back sorted by NAME.
		PreparedStatement stmt = mcbConn.prepareStatement(
			"SELECT NULL AS TABLE_CAT, NULL AS TABLE_SCHEM, NAME AS TABLE_NAME, ? AS TABLE_TYPE, NULL AS REMARKS"
			+ " FROM M$SYS_TABLES WHERE NAME LIKE ? ORDER BY NAME");
		// Every row reports TABLE as its type; the types array is not consulted.
		stmt.setString(1, "TABLE");
		// The name pattern reaches LIKE as given. getSearchStringEscape offers no escape string,
		// so an underscore in a pattern matches any single character.
		stmt.setString(2, pattern(tableNamePattern));
		return stmt.executeQuery();
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException
	{
		// DATA_TYPE and TYPE_NAME each map TYPE through the same cases, bound with other values
		StringBuilder typeCases = new StringBuilder("CASE TYPE");
		// Adds one WHEN ? THEN ? pair for each entry in COLUMN_TYPES. The same text is inserted
		// twice below, once for each output column, so both CASE expressions get 15 pairs.
		for (int i = 0; i < COLUMN_TYPES.length; i++)
		{
			typeCases.append(" WHEN ? THEN ?");
		}
		// With 15 types, the text holds 62 placeholders: 30 for the DATA_TYPE CASE, 30 for the
		// TYPE_NAME CASE, then the table pattern and the column pattern. A TYPE outside the list
		// matches no WHEN and, since there is no ELSE, gives NULL in both columns.
		PreparedStatement stmt = mcbConn.prepareStatement(
			"SELECT NULL AS TABLE_CAT, NULL AS TABLE_SCHEM, TABLE_NAME, NAME AS COLUMN_NAME, "
			+ typeCases + " END AS DATA_TYPE, " + typeCases + " END AS TYPE_NAME, LENGTH AS COLUMN_SIZE,"
			+ " NULLABLE, ID AS ORDINAL_POSITION FROM M$SYS_COLUMNS"
			+ " WHERE TABLE_NAME LIKE ? AND NAME LIKE ? ORDER BY TABLE_NAME, ID");
		// Binding must follow the placeholder order in the text: pairs 1 to 30 for DATA_TYPE, 31
		// to 60 for TYPE_NAME, then 61 and 62. Because idx is counted rather than fixed, changing
		// COLUMN_TYPES shifts all of these together.
		int idx = 1;
		for (int type : COLUMN_TYPES)
		{
			// For the first entry, placeholder 1 gets the server type code and placeholder 2 the
			// matching java.sql.Types code from MachTypes.
			stmt.setInt(idx++, type);
			stmt.setInt(idx++, MachTypes.getSQLTypeForJava(type));
		}
		for (int type : COLUMN_TYPES)
		{
			stmt.setInt(idx++, type);
			// The same WHEN values are bound again, now paired with the server's type name; for
			// the first entry these are placeholders 31 and 32.
			stmt.setString(idx++, MachTypes.getSelritoTypeNameForSelrito(type));
		}
		stmt.setString(idx++, pattern(tableNamePattern));
		// Both patterns fall back to "%", so null table and column patterns list every column,
		// ordered by table name and then by column ID.
		stmt.setString(idx++, pattern(columnNamePattern));
		return stmt.executeQuery();
	}

	public boolean allProceduresAreCallable() throws SQLException
	{
		return false;
	}

	public boolean allTablesAreSelectable() throws SQLException
	{
		return true;
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException
	{
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException
	{
		// DDL is reported as committing, which fits supportsTransactions returning false further
		// down.
		return true;
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException
	{
		return false;
	}

	public boolean deletesAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
	{
		return false;
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException
	{
		return false;
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getBestRowIdentifier(String catalog, String schemaPattern, String namePattern, int scope, boolean nullable) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getCatalogSeparator() throws SQLException
	{
		return ".";
	}

	public String getCatalogTerm() throws SQLException
	{
		// A catalog is presented as a "database". Still, getCatalogs throws and every
		// supportsCatalogsIn method returns false.
		return "database";
	}

	public ResultSet getCatalogs() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getClientInfoProperties() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getColumnPrivileges(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public Connection getConnection() throws SQLException
	{
		return mcbConn;
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public int getDatabaseMajorVersion() throws SQLException
	{
		// Both version numbers come from versionPart, so a missing or short version string gives 0
		// instead of an exception.
		return versionPart(0);
	}

	public int getDatabaseMinorVersion() throws SQLException
	{
		return versionPart(1);
	}

	public String getDatabaseProductName() throws SQLException
	{
		return "Selrito";
	}

	public String getDatabaseProductVersion() throws SQLException
	{
		// If the connection holds no version string, this returns null while the major and minor
		// numbers read 0.
		return mcbConn.versionString;
	}

	public int getDefaultTransactionIsolation() throws SQLException
	{
		// TRANSACTION_NONE is also the only level that supportsTransactionIsolationLevel accepts.
		return Connection.TRANSACTION_NONE;
	}

	public int getDriverMajorVersion()
	{
		return driver.getMajorVersion();
	}

	public int getDriverMinorVersion()
	{
		return driver.getMinorVersion();
	}

	public String getDriverName() throws SQLException
	{
		return "Selrito JDBC Driver";
	}

	public String getDriverVersion() throws SQLException
	{
		// Joins the two MachDriver numbers with a dot; for example, major 2 and minor 3 give
		// "2.3".
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	public ResultSet getExportedKeys(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getExtraNameCharacters() throws SQLException
	{
		return "";
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getIdentifierQuoteString() throws SQLException
	{
		return "\"";
	}

	public ResultSet getImportedKeys(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getIndexInfo(String catalog, String schemaPattern, String namePattern, boolean unique, boolean approximate) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public int getJDBCMajorVersion() throws SQLException
	{
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException
	{
		return 0;
	}

	public int getMaxBinaryLiteralLength() throws SQLException
	{
		// Under the DatabaseMetaData contract, 0 means no limit or unknown. Every getMax method
		// here returns it except getMaxStatements.
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException
	{
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException
	{
		return 0;
	}

	public int getMaxConnections() throws SQLException
	{
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxIndexLength() throws SQLException
	{
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxRowSize() throws SQLException
	{
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxStatementLength() throws SQLException
	{
		return 0;
	}

	public int getMaxStatements() throws SQLException
	{
		// The only limit not fixed at 0; it is read from the connection on each call.
		return mcbConn.getStmtMaxNum();
	}

	public int getMaxTableNameLength() throws SQLException
	{
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException
	{
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException
	{
		return 0;
	}

	public String getNumericFunctions() throws SQLException
	{
		return "";
	}

	public ResultSet getPrimaryKeys(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getProcedureTerm() throws SQLException
	{
		return "procedure";
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String namePattern, String columnNamePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public int getResultSetHoldability() throws SQLException
	{
		// Matches supportsResultSetHoldability, which accepts only this value.
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException
	{
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	public String getSQLKeywords() throws SQLException
	{
		return "";
	}

	public int getSQLStateType() throws SQLException
	{
		return DatabaseMetaData.sqlStateSQL;
	}

	public String getSchemaTerm() throws SQLException
	{
		return "";
	}

	public ResultSet getSchemas() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getSearchStringEscape() throws SQLException
	{
		return "";
	}

	public String getStringFunctions() throws SQLException
	{
		return "";
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getSystemFunctions() throws SQLException
	{
		return "";
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getTableTypes() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getTimeDateFunctions() throws SQLException
	{
		return "";
	}

	public ResultSet getTypeInfo() throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String namePattern, int[] types) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public String getURL() throws SQLException
	{
		return mcbConn.url;
	}

	public String getUserName() throws SQLException
	{
		return mcbConn.getUser();
	}

	public ResultSet getVersionColumns(String catalog, String schemaPattern, String namePattern) throws SQLException
	{
		throw new SQLException(MachMsg.NOT_SUPPORTED_METHOD);
	}

	public boolean insertsAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean isCatalogAtStart() throws SQLException
	{
		return false;
	}

	public boolean isReadOnly() throws SQLException
	{
		// Asked of the connection on each call rather than cached here.
		return mcbConn.isReadOnly();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Throws the unchecked UnsupportedOperationException rather than SQLException, so a catch
		// of SQLException around the call does not handle it; unwrap below behaves the same way.
		throw new UnsupportedOperationException();
	}

	public boolean locatorsUpdateCopy() throws SQLException
	{
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException
	{
		// Concatenation or arithmetic with NULL is reported to give NULL.
		return true;
	}

	public boolean nullsAreSortedAtEnd() throws SQLException
	{
		// All four null-ordering answers are false, so nothing is claimed about where NULLs sort.
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException
	{
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException
	{
		return false;
	}

	public boolean nullsAreSortedLow() throws SQLException
	{
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException
	{
		// None of the six visibility methods looks at the result set type it is given; each
		// reports false.
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException
	{
		return false;
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException
	{
		// Unquoted identifiers are reported as stored in upper case. Quoted identifiers match none
		// of the cases, since every other stores method returns false.
		return true;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException
	{
		return false;
	}

	public boolean supportsANSI92FullSQL() throws SQLException
	{
		return false;
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException
	{
		return false;
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException
	{
		return false;
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException
	{
		return false;
	}

	public boolean supportsBatchUpdates() throws SQLException
	{
		return true;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException
	{
		return false;
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsColumnAliasing() throws SQLException
	{
		// getTables and getColumns rely on this themselves, since they rename catalog columns with
		// AS.
		return true;
	}

	public boolean supportsConvert() throws SQLException
	{
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException
	{
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException
	{
		return false;
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException
	{
		return false;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
	{
		return false;
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException
	{
		return false;
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException
	{
		return false;
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException
	{
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException
	{
		return false;
	}

	public boolean supportsFullOuterJoins() throws SQLException
	{
		return false;
	}

	public boolean supportsGetGeneratedKeys() throws SQLException
	{
		return false;
	}

	public boolean supportsGroupBy() throws SQLException
	{
		// Only basic GROUP BY is reported; the beyond-select and unrelated variants return false.
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException
	{
		return false;
	}

	public boolean supportsGroupByUnrelated() throws SQLException
	{
		return false;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException
	{
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException
	{
		return false;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException
	{
		return false;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException
	{
		// Minimum grammar is the only grammar level reported; the core, extended and all three
		// ANSI-92 levels return false.
		return true;
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
	{
		return false;
	}

	public boolean supportsMultipleOpenResults() throws SQLException
	{
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException
	{
		return false;
	}

	public boolean supportsMultipleTransactions() throws SQLException
	{
		return false;
	}

	public boolean supportsNamedParameters() throws SQLException
	{
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException
	{
		return false;
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException
	{
		return false;
	}

	public boolean supportsOrderByUnrelated() throws SQLException
	{
		return false;
	}

	public boolean supportsOuterJoins() throws SQLException
	{
		return false;
	}

	public boolean supportsPositionedDelete() throws SQLException
	{
		return false;
	}

	public boolean supportsPositionedUpdate() throws SQLException
	{
		return false;
	}

	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException
	{
		// Only one pair is accepted: (TYPE_FORWARD_ONLY, CONCUR_READ_ONLY) gives true, while
		// (TYPE_SCROLL_INSENSITIVE, CONCUR_READ_ONLY) gives false.
		return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException
	{
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean supportsResultSetType(int type) throws SQLException
	{
		// Agrees with the concurrency check: forward-only is the only type accepted.
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean supportsSavepoints() throws SQLException
	{
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException
	{
		return false;
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException
	{
		return false;
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException
	{
		return false;
	}

	public boolean supportsSelectForUpdate() throws SQLException
	{
		return false;
	}

	public boolean supportsStatementPooling() throws SQLException
	{
		return false;
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
	{
		// Call-syntax functions are reported as supported, matching the call escape that
		// MachCallableStatement rewrites. supportsStoredProcedures and allProceduresAreCallable
		// still report false.
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException
	{
		return false;
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException
	{
		return false;
	}

	public boolean supportsSubqueriesInExists() throws SQLException
	{
		return false;
	}

	public boolean supportsSubqueriesInIns() throws SQLException
	{
		return false;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException
	{
		return false;
	}

	public boolean supportsTableCorrelationNames() throws SQLException
	{
		return false;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException
	{
		// Only TRANSACTION_NONE passes, matching getDefaultTransactionIsolation.
		return level == Connection.TRANSACTION_NONE;
	}

	public boolean supportsTransactions() throws SQLException
	{
		// Transactions are reported unsupported, and savepoints and multiple transactions are both
		// false here as well.
		return false;
	}

	public boolean supportsUnion() throws SQLException
	{
		// Neither UNION nor UNION ALL is reported as supported.
		return false;
	}

	public boolean supportsUnionAll() throws SQLException
	{
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		// Like isWrapperFor, this throws the unchecked UnsupportedOperationException for every
		// interface, including the one this class implements.
		throw new UnsupportedOperationException();
	}

	public boolean updatesAreDetected(int type) throws SQLException
	{
		return false;
	}

	public boolean usesLocalFilePerTable() throws SQLException
	{
		return false;
	}

	/**
	 * Together with usesLocalFilePerTable, this reports that data is not kept in local files.
	 */
	public boolean usesLocalFiles() throws SQLException
	{
		return false;
	}
}
