// Stand-in for the Brother Print SDK's NetPrinter: one printer found on the network.
package com.brother.ptouch.sdk;

public class NetPrinter {
    public String ipAddress;
}
