/*
 * Converts REST request and response bodies to and from objects whose class carries Simple XML's
 * @Root annotation, for application/xml and text/xml. Every read and write builds a fresh
 * Persister whose date matcher is set to UTC, so dates match the data files. Serializer failures
 * are wrapped in Spring's not-readable or not-writable exceptions, and the cause is kept.
 */
package de.drarotra.timetracker.rest;

import de.drarotra.timetracker.data.XmlDAO;

import java.io.IOException;
import java.util.TimeZone;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;

/**
 * Reads and writes the model's Simple XML classes (those annotated with @Root) for the REST API,
 * with the dates in the format of the data files.
 */
public class SimpleXmlHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    /**
     * Constructor.
     */
    public SimpleXmlHttpMessageConverter() {
        super(MediaType.APPLICATION_XML, MediaType.TEXT_XML);
    }

    /**
     * @return a serializer writing dates in UTC, as XmlDAO does
     */
    private Serializer createSerializer() {
        XmlDAO.DateMatcher matcher = new XmlDAO.DateMatcher();
        matcher.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new Persister(matcher);
    }

    @Override
    protected boolean supports(final Class<?> clazz) {
        // Classes without @Root, such as String or plain lists, are not handled by this converter.
        return clazz.isAnnotationPresent(Root.class);
    }

    @Override
    protected Object readInternal(final Class<? extends Object> clazz, final HttpInputMessage inputMessage)
            throws IOException, HttpMessageNotReadableException {
        try {
            // The false argument turns strict mode off, so elements or attributes the class does
            // not know are skipped instead of failing the read.
            return createSerializer().read(clazz, inputMessage.getBody(), false);
        } catch (Exception e) {
            // Any serializer exception, including a missing required element, is reported as
            // unreadable input with its message.
            throw new HttpMessageNotReadableException("Invalid XML: " + e.getMessage(), e, inputMessage);
        }
    }

    @Override
    protected void writeInternal(final Object t, final HttpOutputMessage outputMessage)
            throws IOException, HttpMessageNotWritableException {
        try {
            createSerializer().write(t, outputMessage.getBody());
        } catch (Exception e) {
            throw new HttpMessageNotWritableException("Could not write XML: " + e.getMessage(), e);
        }
    }
}
