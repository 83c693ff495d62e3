/*
 * Tests of DBUtil on a running Game: stored parameters survive closing and reopening the database,
 * and downloadFileString reads a body sent without a stated length, decoding it from windows-1251.
 */
package com.obnevo.worldpuzzlefull;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;

public class DBUtilTest extends GameTest {

    @Test
    public void parametersOutliveTheInstance() {
        DBUtil db = new DBUtil(game);
        // A fresh database on a new activity reports version 0.
        assertEquals(0, db.dbVersion);
        db.setParameter("player", "Ann");
        db.close();
        db = new DBUtil(game);
        assertEquals("Ann", db.getParameter("player"));
        db.close();
    }

    @Test
    public void downloadReadsAnAnswerOfNoStatedLength() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Length 0 makes the server send the body chunked, so the reader must read until the
            // stream ends.
            exchange.sendResponseHeaders(200, 0);
            // Encoded as windows-1251; the equality check shows downloadFileString decodes that
            // charset.
            exchange.getResponseBody().write("Уровень 5".getBytes("windows-1251"));
            exchange.close();
        });
        server.start();
        try {
            assertEquals("Уровень 5", DBUtil.downloadFileString("http://localhost:" + server.getAddress().getPort() + "/"));
        } finally {
            server.stop(0);
        }
    }
}
