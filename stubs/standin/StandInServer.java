/*
 * Stand-in for the Selrito database server. No Selrito server can be had here, so this small
 * server speaks the driver's wire protocol (as MachProtocol writes and reads it) and hands the SQL
 * to SQLite. It is for trying and testing the driver only; it is not part of the driver.
 *
 * Start: java standin.StandInServer PORT   (listens on 127.0.0.1:PORT)
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {
    private final ServerSocket listener;
    private final Thread acceptor;
    private final File dbFile;
    private final Map<Long, StandInSession> sessions = new ConcurrentHashMap<>();
    private final AtomicLong nextSessionId = new AtomicLong(1);

    /** Port 0 picks a free port; getPort tells which. */
    public StandInServer(int port) throws IOException, SQLException {
        dbFile = File.createTempFile("standin", ".db");
        dbFile.deleteOnExit();
        try (Connection db = openStore(); Statement st = db.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("CREATE VIEW \"V$VERSION\" AS SELECT '" + StandInSession.VERSION + "' AS VERSION");
            // The catalog the driver's DatabaseMetaData reads; SELRITO_TYPE and SELRITO_SIZE are
            // registered on each session's connection.
            st.execute("CREATE VIEW \"M$SYS_TABLES\" AS SELECT name AS NAME FROM sqlite_master"
                    + " WHERE type = 'table' AND name NOT LIKE 'sqlite_%'");
            st.execute("CREATE VIEW \"M$SYS_COLUMNS\" AS SELECT m.name AS TABLE_NAME, p.name AS NAME,"
                    + " SELRITO_TYPE(p.type) AS TYPE, SELRITO_SIZE(p.type) AS LENGTH, p.cid + 1 AS ID,"
                    + " 1 - p.\"notnull\" AS NULLABLE FROM sqlite_master m JOIN pragma_table_info(m.name) p"
                    + " WHERE m.type = 'table' AND m.name NOT LIKE 'sqlite_%'");
        }
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(this::acceptLoop, "standin-accept-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    Connection openStore() throws SQLException {
        // not through DriverManager, whose drivers may be busy with the client that waits here
        Connection db = org.sqlite.JDBC.createConnection("jdbc:sqlite:" + dbFile.getPath(), new Properties());
        try (Statement st = db.createStatement()) {
            st.execute("PRAGMA busy_timeout=10000");
        }
        return db;
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                StandInSession session = new StandInSession(this, socket, nextSessionId.getAndIncrement());
                Thread t = new Thread(session, "standin-session-" + session.sid);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    void register(StandInSession session) {
        sessions.put(session.sid, session);
    }

    void unregister(StandInSession session) {
        sessions.remove(session.sid);
    }

    /** Interrupts what the session runs now; false when there is no such session. */
    boolean cancel(long sid) {
        StandInSession session = sessions.get(sid);
        if (session == null) {
            return false;
        }
        session.cancelRunning();
        return true;
    }

    /** Closes the listening socket and every open connection. */
    public void stop() {
        try {
            listener.close();
            acceptor.join(5000); // the port is free only once the blocked accept has returned
        } catch (IOException | InterruptedException e) {
            // already closed
        }
        for (StandInSession session : sessions.values()) {
            session.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5656;
        StandInServer server = new StandInServer(port);
        System.out.println("Selrito stand-in server listening on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
