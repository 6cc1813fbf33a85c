package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.jdbc.JDBCAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Selrito Jdbc appender..
 *
 */
public class MachJDBCAppender extends JDBCAppender {

    private String values;

    private MachPreparedStatement stmt = null;

    private String preparedSQL;

    /**
     * Called by the inherited doAppend, which holds the appender's lock and has checked that it is
     * open and that the threshold and filters let the event through. Events go into the inherited
     * buffer; once it holds bufferSize events, flushBuffer writes them all through execute.
     */
    public void append(LoggingEvent event) {
        buffer.add(event);
        if ( buffer.size() >= bufferSize ) {
            flushBuffer();
        }
    }

    public void execute(String sql) throws SQLException {
        MachPreparedStatement stmt = getPreparedStatement();

        // each comma-separated field of the formatted event is bound to the next placeholder
        int i = 1;
        // Fields must not contain commas. StringTokenizer also skips empty fields, so field count
        // should match the placeholders in preparedSQL.
        StringTokenizer tokenizer = new StringTokenizer(sql, ",");
        String token;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            stmt.setString(i, token);
            i++;
        }
        stmt.executeUpdate();
    }

    private MachPreparedStatement getPreparedStatement() throws SQLException {
        Connection conn = getConnection();
        // The statement is prepared once on first use and reused afterwards.
        if ( stmt == null ) {
            stmt = (MachPreparedStatement)conn.prepareStatement(getPreparedSQL());
        }
        return stmt;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        // The pattern becomes the layout whose formatted output execute receives.
        PatternLayout layout = new PatternLayout(values);
        setLayout(layout);
        this.values = values;
    }

    public String getPreparedSQL() {
        return preparedSQL;
    }

    public void setPreparedSQL(String prepareSQL) {
        this.preparedSQL = prepareSQL;
    }
}
