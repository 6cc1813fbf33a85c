/*
 * Runs a short round trip against the database at a JDBC URL: it replaces table EXAMPLE, fills it
 * with three rows through one reused prepared statement, then reads them back in ID order and
 * prints each. The connection closes when the try block ends, even if a statement fails.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects to a Selrito server (here the stand-in on 127.0.0.1:5656), creates a table, inserts
 * rows through a prepared statement, selects them and prints them.
 */
public class Example {
    public static void main(String[] args) throws SQLException {
        // A first command-line argument replaces the default URL.
        String url = args.length > 0 ? args[0] : "jdbc:selrito://127.0.0.1:5656/mydb";
        try (Connection conn = DriverManager.getConnection(url, "sys", "manager")) {
            Statement stmt = conn.createStatement();
            try {
                // Dropping first lets the example run again; a failure, as when the table does not
                // exist yet, is ignored.
                stmt.execute("DROP TABLE EXAMPLE");
            } catch (SQLException e) {
                // not there yet
            }
            stmt.execute("CREATE TABLE EXAMPLE (ID INTEGER, NAME VARCHAR(20), SCORE DOUBLE)");

            PreparedStatement insert = conn.prepareStatement("INSERT INTO EXAMPLE VALUES (?, ?, ?)");
            String[] names = {"alpha", "beta", "gamma"};
            for (int i = 0; i < names.length; i++) {
                insert.setInt(1, i + 1);
                insert.setString(2, names[i]);
                // The three rows get IDs 1, 2 and 3 with scores 1.5, 3.0 and 4.5.
                insert.setDouble(3, (i + 1) * 1.5);
                insert.executeUpdate();
            }

            ResultSet rs = stmt.executeQuery("SELECT ID, NAME, SCORE FROM EXAMPLE ORDER BY ID");
            while (rs.next()) {
                System.out.println(rs.getInt("ID") + " " + rs.getString("NAME") + " " + rs.getDouble("SCORE"));
            }
        }
    }
}
