package com.horse.racing.news.stubs;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.net.InetAddress;

/**
 * Stand-in for the forum's server: answers the forum's XML-RPC calls ("forum.<name>", see
 * ForumHandler) on localhost from a small data file. One handler serves every request, so
 * sign-ins, sign-ups and new conversations last as long as the server.
 */
public class ForumServer {
    public final WebServer server;
    public final ForumHandler handler;

    public ForumServer(File dataFile, int port) throws Exception {
        server = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        handler = new ForumHandler(dataFile);
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
        // By default the mapping makes a new handler for each request; this keeps the one.
        mapping.setRequestProcessorFactoryFactory(handlerClass -> request -> handler);
        mapping.addHandler("forum", ForumHandler.class);
        server.getXmlRpcServer().setHandlerMapping(mapping);
    }

    public ForumServer start() throws Exception {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() {
        server.shutdown();
    }
}
