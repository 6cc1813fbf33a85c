package com.selrito.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/** Starts the stand-in server of stubs/ on a free loopback port for the tests of one class. */
abstract class StandInTestBase {
    static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new StandInServer(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static String url() {
        return "jdbc:selrito://127.0.0.1:" + server.getPort() + "/mydb";
    }

    static Connection connect() throws SQLException {
        return DriverManager.getConnection(url(), "sys", "manager");
    }
}
