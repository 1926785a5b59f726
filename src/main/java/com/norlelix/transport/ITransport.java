/*
 * Contract for the transport layer: start and stop it, set a journal stream, turn Basic
 * credentials on or off, and run synchronous requests against URLs. Requests return either a
 * parsed XML representation or the raw response text, and optional Properties become query
 * parameters. Transport implements it with separate clients for the main and POS endpoints.
 */
package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.restlet.data.Reference;
import org.restlet.resource.Representation;
import org.restlet.resource.XmlRepresentation;

public interface ITransport {
    public void setJournal(PrintStream journal);

    public void start() throws TransportException;

    public void stop() throws TransportException;

    public void turnAuthOn(String identifier, String secret);

    public void turnAuthOff();

    public Reference getBaseUrl();

    public Reference getPOSOrdersUrl();

    public XmlRepresentation syncGet(String id) throws TransportException;

    public void syncDelete(String id) throws TransportException;

    public XmlRepresentation syncGet(String id, Properties params) throws TransportException;

    public String syncPostXML(String id, Representation xmlRep) throws TransportException, IOException;

    public String syncGetXML(String id) throws TransportException, IOException;

    public String putXML(String id, Representation xmlRep) throws TransportException, IOException;

    public String syncGetXML(String id, Properties params) throws TransportException, IOException;

    /**
     * Credentials for the POS endpoint only; in Transport, turnAuthOn applies to the main client.
     */
    public void setPosCredentials(String loginName, String password);
}
