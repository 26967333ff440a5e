package com.eldevan.genesis.app.host;

import org.junit.After;
import org.junit.Before;

import server.StubServer;

/** A test on a new app process against the stand-in server, started before each test and stopped after. */
public abstract class ServerTest {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        Host.freshProcess();
        server = StubServer.start(80, 443);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
