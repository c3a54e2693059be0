package com.rentelix.android.elbil;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServers;

/** Base of the tests that talk to the stand-in servers: started per test class, the app pointed at them. */
public abstract class WithStandIns {

    protected static StubServers servers;

    @BeforeClass
    public static void startServers() throws Exception {
        servers = StubServers.start(0, 0);
        servers.pointAppHere();
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }
}
