package com.callalix.server;

/** A group of the server's actions; its constructor registers each under its API key and act. */
abstract class Api {

    /** One action: it answers a Reply, or throws Reply.fail. */
    interface Action {
        Reply run(Call call);
    }

    protected final StubServer server;

    Api(StubServer server) {
        this.server = server;
    }

    /** Registers an action; act null takes requests of that key whatever their act. */
    protected void on(String key, String act, Action action) {
        server.register(key, act, action);
    }

    protected Store store() {
        return server.store();
    }
}
