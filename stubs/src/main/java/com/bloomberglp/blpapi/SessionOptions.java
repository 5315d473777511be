/*
 * Stand-in for the market-data vendor's Java API (see the README): where a session would connect,
 * and how it completes a bare subscription topic. The stand-in opens no connection, so host and
 * port only name the session in logs.
 */
package com.bloomberglp.blpapi;

public class SessionOptions {
    private String serverHost = "localhost";
    private int serverPort = 8194;
    private String defaultSubscriptionService;
    private String defaultTopicPrefix;

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    String getDefaultSubscriptionService() {
        return defaultSubscriptionService;
    }

    public void setDefaultSubscriptionService(String defaultSubscriptionService) {
        this.defaultSubscriptionService = defaultSubscriptionService;
    }

    String getDefaultTopicPrefix() {
        return defaultTopicPrefix;
    }

    public void setDefaultTopicPrefix(String defaultTopicPrefix) {
        this.defaultTopicPrefix = defaultTopicPrefix;
    }
}
