/*
 * Reads the AuthenticationToken SOAP header of an incoming CXF message and stores its text as the
 * "ticket" attribute in request scope. Code that runs later in the same request can then get it
 * through Spring's RequestContextHolder.
 */
package de.drarotra.timetracker.cxf;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.SoapHeaderInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.w3c.dom.Element;

/**
 * Interceptor for incoming CXF messages. Copies the ticket
 * if set to the request attributes.
 * 
 *
 */
public class TicketInInterceptor extends SoapHeaderInterceptor {

    /**
     * Constructor.
     */
    public TicketInInterceptor() {
        super();
    }

    @Override
    public void handleMessage(final Message message) throws Fault {
        if (message instanceof SoapMessage) {
            SoapMessage soapMsg = (SoapMessage) message;
            QName name = new QName("http://timetracker.drarotra.de/", "AuthenticationToken");
            // Non-SOAP messages and messages without this header pass through unchanged, and no
            // fault is raised.
            if (soapMsg.getHeader(name) != null) {
                Object content = soapMsg.getHeader(name).getObject();
                // A ticket is taken only when the header content is a DOM element; getTextContent
                // joins all the text beneath it.
                if (content instanceof Element) {
                    String ticket = ((Element) content).getTextContent();
                    // write to request
                    RequestContextHolder.getRequestAttributes().setAttribute("ticket", ticket, RequestAttributes.SCOPE_REQUEST);
                }
            }
        }
    }

}
