package com.horse.racing.news.stubs;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.File;
import java.net.InetAddress;

/**
 * Stand-in for the forum's server: answers the forum's XML-RPC calls on localhost from a small
 * data file.
 */
public class ForumServer {
    public final WebServer server;

    public ForumServer(File dataFile, int port) throws Exception {
        server = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        PropertyHandlerMapping mapping = new PropertyHandlerMapping();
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
