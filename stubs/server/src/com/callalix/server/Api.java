package com.callalix.server;

/** The actions behind one of the app's API keys. */
abstract class Api {

    protected final StubServer server;

    Api(StubServer server) {
        this.server = server;
    }

    /** Runs the call's act; a failure is thrown as Reply.fail. */
    abstract Reply handle(Call call);

    protected Store store() {
        return server.store();
    }

    static Reply unknown(Call call) {
        return Reply.fail("未知操作: " + call.act());
    }
}
