package com.rentelix.android.elbil;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.FirebaseServer;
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

    /** Base of the tests that also need the Firebase stand-in (station pages). */
    public abstract static class WithFirebase extends WithStandIns {

        protected static FirebaseServer firebase;

        @BeforeClass
        public static void startFirebase() throws Exception {
            firebase = FirebaseServer.start();
            firebase.pointAppHere();
        }

        @AfterClass
        public static void stopFirebase() {
            firebase.stop();
        }
    }
}
