package com.meldavo.nativenetworking.messaging;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.util.XmppDateTime;

import java.util.Date;

/**
 * Message archive query (XEP-0313): asks the server for the archived messages since the given
 * time. The server answers with the messages, each wrapped in a forwarded extension.
 */
public class XEP313 extends IQ {
    public static final String NAMESPACE = "urn:xmpp:mam:0";

    private final long startTime;

    /**
     * @param startTime milliseconds since the epoch; 0 asks for the whole archive
     */
    public XEP313(long startTime) {
        super("query", NAMESPACE);
        this.startTime = startTime;
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        xml.append("<x xmlns='jabber:x:data' type='submit'>");
        xml.append("<field var='FORM_TYPE' type='hidden'><value>").append(NAMESPACE).append("</value></field>");
        xml.append("<field var='start'><value>").append(XmppDateTime.formatXEP0082Date(new Date(startTime))).append("</value></field>");
        xml.append("</x>");
        return xml;
    }
}
