/*
 * One client connection of the Selrito stand-in server (see StandInServer): reads the driver's
 * requests, runs them on its own SQLite connection and writes the replies the driver waits for.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StandInSession implements Runnable {
    static final String VERSION = "4.0.0";

    // requests and replies
    static final int CONNECT = 0, DISCONNECT = 1, PREPARE = 6, EXECUTE = 7, EXECDIRECT = 8, FETCH = 9,
            FREE = 10, APPEND_OPEN = 11, APPEND_DATA = 12, APPEND_CLOSE = 13, APPEND_BATCH = 19;
    // field ids
    static final int C_VERSION = 1, C_ENDIAN = 5, C_USER = 6, C_PASSWORD = 7, C_SID = 64, C_TIMEZONE = 112,
            R_RESULT = 16, R_MESSAGE = 17, R_EMESSAGE = 18, P_STATEMENT = 32, P_BINDS = 33, P_ID = 34,
            P_ROWS = 35, P_COLUMNS = 36, P_TABLE = 37, P_COLNAME = 38, P_COLTYPE = 39, P_DDF = 40,
            P_PARAMTYPE = 41, E_PARAM = 49, E_OUTPARAM = 50, D_STATEMENT = 64, F_ID = 80, F_ROWS = 81,
            F_VALUE = 82, X_ID = 96, X_APPEND_SUCCESS = 97, X_APPEND_FAILURE = 98;
    // field types
    static final int T_STRING = 2, T_BINARY = 3, T_ULONG = 11;
    static final int OK = 1917799263, LAST = 1917604692, ERROR = 1917013343;
    // Selrito column types
    static final int SHORT = 4, VARCHAR = 5, DATETIME = 6, INTEGER = 8, LONG = 12, FLOAT = 16, DOUBLE = 20,
            NULL_TYPE = 24, IPV4 = 32, IPV6 = 36, TEXT = 49, JSON = 61, BINARY = 97, USHORT = 104,
            UINTEGER = 108, ULONG = 112;
    static final int LARGE_SIZE = 64 * 1024 * 1024;
    static final byte PARAM_OUTPUT = 4;

    private static final Pattern CALL = Pattern.compile("(?is)\\s*execute\\s+(\\w+)\\s*\\((.*)\\)\\s*");
    private static final Pattern CANCEL = Pattern.compile("(?i)\\s*alter\\s+system\\s+cancel\\s+session\\s+(\\d+)\\s*");
    private static final Pattern NO_OP = Pattern.compile("(?i)\\s*(commit|rollback|alter\\s+session\\s+set\\s+.*)");

    final long sid;
    private final StandInServer server;
    private final Socket socket;
    private final Map<Integer, Stmt> statements = new HashMap<>();
    private DataOutputStream out;
    private Connection db;
    private long zoneSeconds;
    private volatile Statement running;

    /** What the session holds for one statement id. */
    private static final class Stmt {
        String sql;
        PreparedStatement prepared;
        Matcher call;
        int columnCount;
        ResultSet cursor;
        int[] types;
        boolean pending; // the cursor stands on a row not yet sent
        // append
        String table;
        int[] appendTypes;
        boolean arrivalColumn;
        PreparedStatement insert;
        long success, failure;
    }

    /** A bind value from EXECUTE. */
    private static final class Bind {
        int index;
        byte inout;
        int type;
        Object value;
    }

    StandInSession(StandInServer server, Socket socket, long sid) {
        this.server = server;
        this.socket = socket;
        this.sid = sid;
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            byte[] hello = new byte[9];
            in.readFully(hello);
            if (!"CMI_JDBC1".equals(new String(hello, StandardCharsets.US_ASCII))) {
                return;
            }
            out.write("CMI_READY".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            server.register(this);
            while (true) {
                byte[] header = new byte[16];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header);
                int protocol = h.getShort(2) & 0xFFFF;
                int length = h.getInt(4) & 0x3FFFFFFF;
                int stmtId = h.getInt(8);
                byte[] body = new byte[length];
                in.readFully(body);
                Reply reply = handle(protocol, stmtId, ByteBuffer.wrap(body));
                if (reply != null) {
                    out.write(reply.packet(protocol, stmtId));
                    out.flush();
                }
                if (protocol == DISCONNECT || (protocol == CONNECT && db == null)) {
                    return;
                }
            }
        } catch (EOFException e) {
            // the client went away
        } catch (IOException e) {
            // the socket was closed
        } finally {
            close();
            closeStore();
        }
    }

    void cancelRunning() {
        Statement st = running;
        if (st != null) {
            try {
                st.cancel();
            } catch (SQLException e) {
                // nothing runs any more
            }
        }
    }

    synchronized void close() {
        server.unregister(this);
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        cancelRunning();
    }

    private Reply handle(int protocol, int stmtId, ByteBuffer body) throws IOException {
        try {
            switch (protocol) {
            case CONNECT:
                return connect(body);
            case DISCONNECT:
                closeStore();
                return new Reply().result(OK, 0);
            case EXECDIRECT:
                return execDirect(stmtId, body);
            case PREPARE:
                return prepare(stmtId, body);
            case EXECUTE:
                return execute(stmtId, body);
            case FETCH:
                return fetch(body);
            case FREE:
                free(stmtId);
                return new Reply().result(OK, 0);
            case APPEND_OPEN:
                return appendOpen(stmtId, body);
            case APPEND_DATA:
                return appendData(stmtId, body);
            case APPEND_CLOSE:
                return appendClose(stmtId);
            case APPEND_BATCH:
                return appendBatch(body);
            default:
                return error(1, "unknown protocol " + protocol);
            }
        } catch (SQLException e) {
            return error(e.getErrorCode(), e.getMessage());
        } catch (RuntimeException e) {
            return error(1, String.valueOf(e.getMessage()));
        }
    }

    private static Reply error(int errorNo, String message) {
        return new Reply().result(ERROR, errorNo).string(R_MESSAGE, message);
    }

    // ---- login

    private Reply connect(ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        String user = text(fields.get(C_USER));
        String password = text(fields.get(C_PASSWORD));
        if (!"SYS".equals(user) || !"MANAGER".equals(password)) {
            return error(2011, "invalid user name or password");
        }
        String zone = fields.containsKey(C_TIMEZONE) ? text(fields.get(C_TIMEZONE)) : null;
        if (zone == null || !zone.matches("[+-]\\d{4}")) {
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
            zone = String.format("%s%02d%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        }
        zoneSeconds = (zone.charAt(0) == '-' ? -1 : 1)
                * (Integer.parseInt(zone.substring(1, 3)) * 3600 + Integer.parseInt(zone.substring(3, 5)) * 60);
        db = server.openStore();
        org.sqlite.Function.create(db, "SELRITO_TYPE", new org.sqlite.Function() {
            protected void xFunc() throws SQLException {
                result(typeOf(value_text(0)));
            }
        });
        org.sqlite.Function.create(db, "SELRITO_SIZE", new org.sqlite.Function() {
            protected void xFunc() throws SQLException {
                String decl = value_text(0);
                result(sizeOf(typeOf(decl), decl));
            }
        });
        ByteBuffer version = ByteBuffer.allocate(8).putShort((short) 4).putShort((short) 0).putInt(0);
        return new Reply().result(OK, 0).raw(C_VERSION, T_ULONG, version.array()).number(C_ENDIAN, 1)
                .number(C_SID, sid).string(C_TIMEZONE, zone);
    }

    private void closeStore() {
        for (Integer id : new ArrayList<>(statements.keySet())) {
            free(id);
        }
        try {
            if (db != null) {
                db.close();
            }
        } catch (SQLException e) {
            // closing anyway
        }
    }

    // ---- SQL

    private Reply execDirect(int stmtId, ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        String sql = text(fields.get(D_STATEMENT));
        Matcher cancel = CANCEL.matcher(sql);
        if (cancel.matches()) {
            if (!server.cancel(Long.parseLong(cancel.group(1)))) {
                return error(2012, "session " + cancel.group(1) + " does not exist");
            }
            return new Reply().result(OK, 0).number(P_ROWS, 0);
        }
        if (NO_OP.matcher(sql).matches()) {
            return new Reply().result(OK, 0).number(P_ROWS, 0);
        }
        free(stmtId);
        Stmt s = new Stmt();
        Statement st = db.createStatement();
        long before = changes();
        running = st;
        try {
            if (!st.execute(sql)) {
                st.close();
                return new Reply().result(OK, 0).number(P_ROWS, changes() - before);
            }
            statements.put(stmtId, s);
            return openCursor(s, st.getResultSet());
        } catch (SQLException e) {
            st.close();
            throw e;
        } finally {
            running = null;
        }
    }

    private Reply prepare(int stmtId, ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        String sql = text(fields.get(P_STATEMENT));
        free(stmtId);
        Stmt s = new Stmt();
        int binds;
        Matcher call = CALL.matcher(sql);
        if (call.matches()) {
            s.call = call;
            binds = placeholders(call.group(2));
        } else {
            s.sql = sql;
            s.prepared = db.prepareStatement(sql);
            binds = s.prepared.getParameterMetaData().getParameterCount();
            try {
                s.columnCount = s.prepared.getMetaData().getColumnCount();
            } catch (SQLException e) {
                s.columnCount = 0; // sqlite-jdbc's answer for a statement without columns
            }
        }
        statements.put(stmtId, s);
        Reply reply = new Reply().result(OK, 0).number(P_BINDS, binds);
        for (int i = 0; i < binds; i++) {
            reply.number(P_PARAMTYPE, (long) NULL_TYPE << 56);
        }
        if (s.columnCount > 0) {
            columns(reply, s.prepared.getMetaData(), null, s.columnCount);
        }
        return reply;
    }

    private Reply execute(int stmtId, ByteBuffer body) throws SQLException {
        Stmt s = statements.get(stmtId);
        if (s == null) {
            return error(2013, "statement " + stmtId + " is not prepared");
        }
        List<Bind> binds = binds(body);
        if (s.call != null) {
            return call(s.call, binds);
        }
        closeCursor(s);
        // prepared anew for each run: sqlite-jdbc cannot run a statement again after an interrupt
        s.prepared.close();
        s.prepared = db.prepareStatement(s.sql);
        for (Bind b : binds) {
            s.prepared.setObject(b.index, b.value);
        }
        long before = changes();
        running = s.prepared;
        try {
            if (!s.prepared.execute()) {
                return new Reply().result(OK, 0).number(P_ROWS, changes() - before);
            }
            return openCursor(s, s.prepared.getResultSet());
        } finally {
            running = null;
        }
    }

    private Reply openCursor(Stmt s, ResultSet rs) throws SQLException {
        s.cursor = rs;
        s.pending = rs.next();
        s.columnCount = rs.getMetaData().getColumnCount();
        Reply reply = new Reply().result(OK, 0);
        s.types = columns(reply, rs.getMetaData(), s.pending ? rs : null, s.columnCount);
        return reply;
    }

    /** Writes P_COLUMNS, the extra field and one triple per column; returns the column types. */
    private int[] columns(Reply reply, ResultSetMetaData md, ResultSet firstRow, int count) throws SQLException {
        int[] types = new int[count];
        reply.number(P_COLUMNS, count).number(P_DDF, 0);
        for (int i = 1; i <= count; i++) {
            String decl = md.getColumnTypeName(i);
            int type = typeOf(decl);
            if (type == 0) {
                Object value = firstRow == null ? null : firstRow.getObject(i);
                type = value instanceof Long || value instanceof Integer ? LONG
                        : value instanceof Double ? DOUBLE : value instanceof byte[] ? BINARY : VARCHAR;
            }
            types[i - 1] = type;
            int size = type == VARCHAR && md.getPrecision(i) > 0 ? md.getPrecision(i) : sizeOf(type, decl);
            reply.string(P_TABLE, md.getTableName(i)).string(P_COLNAME, md.getColumnLabel(i))
                    .number(P_COLTYPE, (long) type << 56 | (long) size << 28);
        }
        return types;
    }

    private Reply fetch(ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        int stmtId = (int) ByteBuffer.wrap(fields.get(F_ID)).getLong();
        long wanted = ByteBuffer.wrap(fields.get(F_ROWS)).getLong();
        Stmt s = statements.get(stmtId);
        if (s != null && s.cursor == null) {
            s = null;
        }
        Reply reply = new Reply();
        List<byte[]> rows = new ArrayList<>();
        running = s == null ? null : s.cursor.getStatement();
        try {
            while (s != null && s.pending && rows.size() < wanted) {
                rows.add(row(s.cursor, s.types));
                s.pending = s.cursor.next();
            }
        } finally {
            running = null;
        }
        reply.number(F_ROWS, rows.size());
        for (byte[] row : rows) {
            reply.raw(F_VALUE, T_BINARY, row);
        }
        if (s == null || !s.pending) {
            if (s != null) {
                closeCursor(s);
            }
            return reply.result(LAST, 0);
        }
        return reply.number(F_ROWS, 0);
    }

    private void free(int stmtId) {
        Stmt s = statements.remove(stmtId);
        if (s == null) {
            return;
        }
        closeCursor(s);
        try {
            if (s.prepared != null) {
                s.prepared.close();
            }
            if (s.insert != null) {
                s.insert.close();
            }
        } catch (SQLException e) {
            // already closed
        }
    }

    private void closeCursor(Stmt s) {
        if (s.cursor != null) {
            try {
                Statement st = s.cursor.getStatement();
                s.cursor.close();
                if (st != s.prepared) {
                    st.close();
                }
            } catch (SQLException e) {
                // already closed
            }
            s.cursor = null;
            s.pending = false;
        }
    }

    private long changes() throws SQLException {
        return ((org.sqlite.SQLiteConnection) db).getDatabase().total_changes();
    }

    // ---- calls: "execute NAME(args)" evaluates NAME over the arguments that are not output-only

    private Reply call(Matcher call, List<Bind> binds) throws SQLException {
        List<Object> inputs = new ArrayList<>();
        StringBuilder args = new StringBuilder();
        int next = 0;
        for (String arg : splitArguments(call.group(2))) {
            if (arg.trim().equals("?")) {
                Bind b = next < binds.size() ? binds.get(next) : null;
                next++;
                if (b == null || b.inout == PARAM_OUTPUT) {
                    continue;
                }
                inputs.add(b.value);
                arg = "?";
            }
            args.append(args.length() > 0 ? ", " : "").append(arg.trim());
        }
        Object result;
        try (PreparedStatement ps = db.prepareStatement("SELECT " + call.group(1) + "(" + args + ")")) {
            for (int i = 0; i < inputs.size(); i++) {
                ps.setObject(i + 1, inputs.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                result = rs.next() ? rs.getObject(1) : null;
            }
        }
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        int count = 0;
        for (Bind b : binds) {
            if (b.inout != 1) {
                outParam(outs, b, result);
                count++;
            }
        }
        byte[] body = outs.toByteArray();
        byte[] field = ByteBuffer.allocate(2 + body.length).putShort((short) count).put(body).array();
        return new Reply().result(OK, 0).raw(E_OUTPARAM, T_BINARY, field).number(P_ROWS, 0);
    }

    private void outParam(ByteArrayOutputStream outs, Bind b, Object value) {
        int type = b.type;
        byte[] data;
        if (value == null) {
            outs.write(NULL_TYPE);
            outs.write(b.index);
            return;
        }
        switch (type) {
        case SHORT:
        case INTEGER:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case DATETIME:
            data = encode(type, value);
            break;
        default:
            type = VARCHAR;
            data = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        }
        ByteBuffer bb = ByteBuffer.allocate(6 + data.length + data.length % 2);
        bb.put((byte) type).put((byte) b.index).putShort((short) data.length).putShort((short) data.length).put(data);
        outs.write(bb.array(), 0, bb.capacity());
    }

    private static List<String> splitArguments(String text) {
        List<String> args = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                args.add(text.substring(start, i));
                start = i + 1;
            }
        }
        if (!text.trim().isEmpty()) {
            args.add(text.substring(start));
        }
        return args;
    }

    private static int placeholders(String args) {
        int count = 0;
        for (String arg : splitArguments(args)) {
            if (arg.trim().equals("?")) {
                count++;
            }
        }
        return count;
    }

    // ---- append

    private Reply appendOpen(int stmtId, ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        String table = text(fields.get(P_TABLE));
        free(stmtId);
        Stmt s = new Stmt();
        List<String> names = new ArrayList<>();
        List<String> decls = new ArrayList<>();
        tableColumns(table, names, decls);
        s.table = table;
        s.arrivalColumn = names.get(0).equalsIgnoreCase("_ARRIVAL_TIME");
        Reply reply = new Reply().result(OK, 0).number(P_COLUMNS, names.size() + (s.arrivalColumn ? 0 : 1));
        if (!s.arrivalColumn) {
            reply.string(P_TABLE, table).string(P_COLNAME, "_ARRIVAL_TIME").number(P_COLTYPE, (long) DATETIME << 56 | 8L << 28);
        }
        int first = s.arrivalColumn ? 1 : 0;
        s.appendTypes = new int[names.size() - first];
        for (int i = 0; i < names.size(); i++) {
            int type = typeOf(decls.get(i));
            reply.string(P_TABLE, table).string(P_COLNAME, names.get(i))
                    .number(P_COLTYPE, (long) type << 56 | (long) sizeOf(type, decls.get(i)) << 28);
            if (i >= first) {
                s.appendTypes[i - first] = type;
            }
        }
        s.insert = db.prepareStatement(insertSql(table, names));
        statements.put(stmtId, s);
        return reply;
    }

    private Reply appendData(int stmtId, ByteBuffer body) throws IOException {
        Stmt s = statements.get(stmtId);
        while (body.remaining() >= 16) {
            int id = body.getInt();
            int type = body.getInt();
            byte[] value = new byte[type == T_BINARY ? (int) body.getLong() : 8];
            body.get(value);
            skipPadding(body, value.length);
            if (id != P_ROWS || type != T_BINARY || s == null || s.insert == null) {
                continue;
            }
            try {
                ByteBuffer row = ByteBuffer.wrap(value);
                row.get();
                byte[] nulls = new byte[row.getInt()];
                row.get(nulls);
                long arrival = row.getLong();
                List<Object> values = new ArrayList<>();
                if (s.arrivalColumn) {
                    values.add(arrival == 0 ? System.currentTimeMillis() * 1000000L : arrival);
                }
                for (int i = 1; i <= s.appendTypes.length; i++) {
                    boolean isNull = i / 8 < nulls.length && (nulls[i / 8] & (0x80 >> (i % 8))) != 0;
                    values.add(isNull ? null : read(row, s.appendTypes[i - 1], true));
                }
                insert(s.insert, values);
                s.success++;
            } catch (SQLException | RuntimeException e) {
                s.failure++;
                Reply errors = error(e instanceof SQLException ? ((SQLException) e).getErrorCode() : 1, e.getMessage())
                        .string(R_EMESSAGE, s.table);
                // a refused row is answered at once; good rows get no reply
                out.write(errors.packet(APPEND_DATA, stmtId));
                out.flush();
            }
        }
        return null;
    }

    private Reply appendClose(int stmtId) {
        Stmt s = statements.get(stmtId);
        long success = s == null ? 0 : s.success;
        long failure = s == null ? 0 : s.failure;
        free(stmtId);
        return new Reply().result(OK, 0).number(X_APPEND_SUCCESS, success).number(X_APPEND_FAILURE, failure);
    }

    private Reply appendBatch(ByteBuffer body) throws SQLException {
        Map<Integer, byte[]> fields = fields(body);
        String table = text(fields.get(P_TABLE));
        byte[] ids = fields.get(P_STATEMENT);
        List<String> names = new ArrayList<>();
        tableColumns(table, names, new ArrayList<>());
        boolean arrivalColumn = names.get(0).equalsIgnoreCase("_ARRIVAL_TIME");
        List<String> targets = new ArrayList<>(names.subList(0, Math.min(names.size(), ids.length + (arrivalColumn ? 1 : 0))));
        ByteBuffer rows = ByteBuffer.wrap(fields.get(P_ROWS));
        try (PreparedStatement insert = db.prepareStatement(insertSql(table, targets))) {
            while (rows.remaining() > 0) {
                List<Object> values = new ArrayList<>();
                long arrival = rows.getLong();
                if (arrivalColumn) {
                    values.add(arrival == 0 ? System.currentTimeMillis() * 1000000L : arrival);
                }
                for (byte id : ids) {
                    values.add(read(rows, appendType(id), true));
                }
                insert(insert, values.subList(0, targets.size()));
            }
        }
        return new Reply().result(OK, 0);
    }

    private static int appendType(int id) {
        int[] types = {0, SHORT, INTEGER, LONG, USHORT, UINTEGER, ULONG, FLOAT, DOUBLE, IPV4, IPV6, DATETIME, VARCHAR,
            TEXT, BINARY, JSON};
        return id > 0 && id < types.length ? types[id] : VARCHAR;
    }

    private void tableColumns(String table, List<String> names, List<String> decls) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("SELECT name, type FROM pragma_table_info(?) ORDER BY cid")) {
            ps.setString(1, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                    decls.add(rs.getString(2));
                }
            }
        }
        if (names.isEmpty()) {
            throw new SQLException("table " + table + " does not exist", "42S02", 2014);
        }
    }

    private static String insertSql(String table, List<String> names) {
        StringBuilder sql = new StringBuilder("INSERT INTO \"").append(table.replace("\"", "\"\"")).append("\" (");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sql.append(i > 0 ? ", " : "").append('"').append(names.get(i).replace("\"", "\"\"")).append('"');
            marks.append(i > 0 ? ", ?" : "?");
        }
        return sql.append(") VALUES (").append(marks).append(")").toString();
    }

    private void insert(PreparedStatement insert, List<Object> values) throws SQLException {
        insert.clearParameters();
        for (int i = 0; i < values.size(); i++) {
            insert.setObject(i + 1, values.get(i));
        }
        insert.executeUpdate();
    }

    // ---- values

    /** Selrito type code of a declared column type, 0 when it names none. */
    static int typeOf(String decl) {
        String base = decl == null ? "" : decl.replaceAll("\\(.*", "").trim().toUpperCase();
        switch (base) {
        case "SHORT": return SHORT;
        case "USHORT": return USHORT;
        case "INTEGER": return INTEGER;
        case "UINTEGER": return UINTEGER;
        case "LONG": return LONG;
        case "ULONG": return ULONG;
        case "FLOAT": return FLOAT;
        case "DOUBLE": return DOUBLE;
        case "DATETIME": return DATETIME;
        case "VARCHAR": return VARCHAR;
        case "TEXT": return TEXT;
        case "JSON": return JSON;
        case "BINARY": return BINARY;
        case "IPV4": return IPV4;
        case "IPV6": return IPV6;
        default: return 0;
        }
    }

    /** Bytes a value of the type takes; for VARCHAR(n), n. */
    static int sizeOf(int type, String decl) {
        switch (type) {
        case SHORT: case USHORT: return 2;
        case INTEGER: case UINTEGER: case FLOAT: return 4;
        case LONG: case ULONG: case DOUBLE: case DATETIME: return 8;
        case IPV4: return 5;
        case IPV6: return 17;
        case TEXT: case JSON: case BINARY: return LARGE_SIZE;
        default:
            Matcher m = Pattern.compile("\\((\\d+)\\)").matcher(decl == null ? "" : decl);
            return m.find() ? Integer.parseInt(m.group(1)) : 0;
        }
    }

    /**
     * Reads one value of the type; variable-length ones carry a 4-byte length when prefixed, else
     * take the rest of the buffer. The type's null marker gives null.
     */
    private static Object read(ByteBuffer b, int type, boolean prefixed) {
        switch (type) {
        case SHORT: { short v = b.getShort(); return v == Short.MIN_VALUE ? null : (Object) (int) v; }
        case USHORT: { int v = b.getShort() & 0xFFFF; return v == 0xFFFF ? null : (Object) v; }
        case INTEGER: { int v = b.getInt(); return v == Integer.MIN_VALUE ? null : (Object) v; }
        case UINTEGER: { long v = b.getInt() & 0xFFFFFFFFL; return v == 0xFFFFFFFFL ? null : (Object) v; }
        case LONG: { long v = b.getLong(); return v == Long.MIN_VALUE ? null : (Object) v; }
        case ULONG: { long v = b.getLong(); return v == -1L ? null : (Object) v; }
        case FLOAT: { float v = b.getFloat(); return v == Float.MAX_VALUE ? null : (Object) (double) v; }
        case DOUBLE: case 72: { double v = b.getDouble(); return v == Double.MAX_VALUE ? null : (Object) v; }
        case DATETIME: { long v = b.getLong(); return v == -1L ? null : (Object) v; }
        case IPV4: {
            byte[] a = new byte[5];
            b.get(a);
            return a[0] == 0 ? null : (a[1] & 0xFF) + "." + (a[2] & 0xFF) + "." + (a[3] & 0xFF) + "." + (a[4] & 0xFF);
        }
        case IPV6: {
            byte[] a = new byte[17];
            b.get(a);
            if (a[0] == 0) {
                return null;
            }
            try {
                return Inet6Address.getByAddress(null, java.util.Arrays.copyOfRange(a, 1, 17), -1).getHostAddress();
            } catch (IOException e) {
                return null;
            }
        }
        default: {
            byte[] a = new byte[prefixed ? b.getInt() : b.remaining()];
            b.get(a);
            if (a.length == 0) {
                return null;
            }
            return type == BINARY ? a : new String(a, StandardCharsets.UTF_8);
        }
        }
    }

    /** One F_VALUE: the row's values back to back, nulls as their type's marker. */
    private byte[] row(ResultSet rs, int[] types) throws SQLException {
        ByteArrayOutputStream row = new ByteArrayOutputStream();
        for (int i = 0; i < types.length; i++) {
            byte[] v = encode(types[i], rs.getObject(i + 1));
            row.write(v, 0, v.length);
        }
        return row.toByteArray();
    }

    private byte[] encode(int type, Object value) {
        if (value instanceof String && type != VARCHAR && type != TEXT && type != JSON && type != BINARY
                && type != IPV4 && type != IPV6 && type != DATETIME) {
            try {
                value = Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                value = null;
            }
        }
        Number n = value instanceof Number ? (Number) value : null;
        switch (type) {
        case SHORT: return ByteBuffer.allocate(2).putShort(n == null ? Short.MIN_VALUE : n.shortValue()).array();
        case USHORT: return ByteBuffer.allocate(2).putShort(n == null ? (short) 0xFFFF : n.shortValue()).array();
        case INTEGER: return ByteBuffer.allocate(4).putInt(n == null ? Integer.MIN_VALUE : n.intValue()).array();
        case UINTEGER: return ByteBuffer.allocate(4).putInt(n == null ? -1 : (int) n.longValue()).array();
        case LONG: return ByteBuffer.allocate(8).putLong(n == null ? Long.MIN_VALUE : n.longValue()).array();
        case ULONG: return ByteBuffer.allocate(8).putLong(n == null ? -1L : n.longValue()).array();
        case FLOAT: return ByteBuffer.allocate(4).putFloat(n == null ? Float.MAX_VALUE : n.floatValue()).array();
        case DOUBLE: return ByteBuffer.allocate(8).putDouble(n == null ? Double.MAX_VALUE : n.doubleValue()).array();
        case DATETIME: return ByteBuffer.allocate(8).putLong(value == null ? -1L : nanos(value)).array();
        case IPV4: return address(value, 4);
        case IPV6: return address(value, 16);
        default:
            byte[] data = value == null ? new byte[0]
                    : value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
        }
    }

    /** DATETIME is kept as nanoseconds since the epoch; a text such as '2026-01-02 03:04:05' is read in the session's zone. */
    private long nanos(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim().replace(' ', 'T');
        LocalDateTime time = text.length() <= 10 ? LocalDate.parse(text).atStartOfDay() : LocalDateTime.parse(text);
        java.time.Instant instant = time.toInstant(ZoneOffset.ofTotalSeconds((int) zoneSeconds));
        return instant.getEpochSecond() * 1000000000L + instant.getNano();
    }

    /** IPV4: 4 then the octets; IPV6: 6 then 16 bytes; all zeros for NULL. */
    private static byte[] address(Object value, int size) {
        byte[] out = new byte[size + 1];
        if (value == null) {
            return out;
        }
        try {
            String text = value.toString().trim();
            byte[] a = InetAddress.getByName(text).getAddress();
            out[0] = (byte) (size == 4 ? 4 : 6);
            if (size == 16 && a.length == 4 && text.contains(":")) {
                out[11] = out[12] = (byte) 0xFF; // an IPv4-mapped address
            }
            System.arraycopy(a, 0, out, out.length - a.length, a.length);
        } catch (IOException e) {
            return new byte[size + 1];
        }
        return out;
    }

    // ---- request fields

    /** The fields of a request body by id: strings and binaries as their bytes, numbers as 8 bytes. */
    private static Map<Integer, byte[]> fields(ByteBuffer body) {
        Map<Integer, byte[]> fields = new HashMap<>();
        while (body.remaining() >= 8) {
            int id = body.getInt();
            int type = body.getInt();
            byte[] value;
            if (type == 2 || type == 3 || type == 13) {
                value = new byte[(int) body.getLong()];
                body.get(value);
                skipPadding(body, value.length);
            } else {
                value = new byte[8];
                body.get(value);
            }
            fields.put(id, value);
        }
        return fields;
    }

    private static void skipPadding(ByteBuffer body, int length) {
        int pad = (8 - length % 8) % 8;
        body.position(Math.min(body.limit(), body.position() + pad));
    }

    /** EXECUTE's binds; a parameter block of only its 10 unfilled bytes holds none. */
    private static List<Bind> binds(ByteBuffer body) {
        List<Bind> binds = new ArrayList<>();
        while (body.remaining() >= 8) {
            int id = body.getInt();
            int type = body.getInt();
            if (id != E_PARAM) {
                body.position(body.position() + 8);
                continue;
            }
            if (body.remaining() <= 10) {
                break;
            }
            body.getLong();
            int count = body.getShort() & 0xFFFF;
            for (int i = 0; i < count; i++) {
                Bind b = new Bind();
                b.index = body.get() & 0xFF;
                b.inout = body.get();
                b.type = body.get() & 0xFF;
                body.getInt();
                byte[] data = new byte[body.getInt()];
                body.get(data);
                if ((11 + data.length) % 2 == 1) {
                    body.get();
                }
                b.value = data.length == 0 ? null : read(ByteBuffer.wrap(data), b.type, false);
                binds.add(b);
            }
            break;
        }
        binds.sort((x, y) -> x.index - y.index);
        return binds;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    // ---- replies

    /** A reply body being built, field after field. */
    static final class Reply {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Reply raw(int id, int type, byte[] value) {
            ByteBuffer b;
            if (type == T_STRING || type == T_BINARY) {
                int padded = (value.length + 7) / 8 * 8;
                b = ByteBuffer.allocate(16 + padded).putInt(id).putInt(type).putLong(value.length).put(value);
            } else {
                b = ByteBuffer.allocate(16).putInt(id).putInt(type).put(value);
            }
            body.write(b.array(), 0, b.capacity());
            return this;
        }

        Reply string(int id, String value) {
            return raw(id, T_STRING, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        }

        Reply number(int id, long value) {
            return raw(id, T_ULONG, ByteBuffer.allocate(8).putLong(value).array());
        }

        Reply result(int result, int errorNo) {
            return raw(R_RESULT, T_ULONG, ByteBuffer.allocate(8).putInt(result).putInt(errorNo).array());
        }

        byte[] packet(int protocol, int stmtId) {
            byte[] b = body.toByteArray();
            return ByteBuffer.allocate(16 + b.length).putShort((short) stmtId).putShort((short) protocol)
                    .putInt(b.length).putInt(stmtId).putInt(0).put(b).array();
        }
    }
}
