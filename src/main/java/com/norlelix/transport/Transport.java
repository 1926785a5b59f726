/*
 * Implements the transport contract over two client wrappers created by start(): a plain one for
 * the base URL and a POS one for the POS orders URL, chosen per request by getClient. The
 * text-returning methods and deletes run as retrying tasks through a TimeTracker, which journals
 * each call. The XML-returning syncGet calls a client once and parses the body as a DOM. start()
 * must run before any request or credential call, since both wrappers are null until then.
 */
package com.norlelix.transport;

import com.norlelix.model.datatypes.TransportException;
import com.norlelix.util.ModelParameters;

import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.restlet.data.Reference;
import org.restlet.data.Response;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.XmlRepresentation;

/**
 * The transport class implements the various low-level operations for
 * accessing the REST URLs.
 */
public class Transport implements ITransport {

    public Transport(String scheme, String host, int port, String posHost) {
        this.baseUrl = new Reference(scheme, host, port, null, null, null);
        try {
            URL posUrl = new URL(posHost);
            // posUrl.getPort() is -1 when posHost names no port.
            this.posOrderUrl = new Reference(posUrl.getProtocol(), posUrl.getHost(), posUrl.getPort(), posUrl.getPath(), null, null);
        } catch (MalformedURLException e) {
            // An unparsable posHost makes construction fail with an unchecked exception.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setJournal(PrintStream journal) {
        // Works before start(), since timeTracker is created along with the object.
        timeTracker.setJournal(journal);
    }

    private final Reference baseUrl;
    private final Reference posOrderUrl;
    private ClientWrapper client;
    private ClientWrapper posClient;

    private abstract class StringTimeTrackerTask extends StubbornTimeTrackerTask<String, Response> {

        public StringTimeTrackerTask(String operation, String url, Object... parameters) {
            super(operation, url, parameters);
        }
        /**
         * Each call builds a new task, so this list holds only the failure descriptions of that
         * call's attempts.
         */
        private List<String> badResponses = new ArrayList<String>();

        @Override
        protected String failed(Response lastResult) throws TransportException{
            StringBuffer message = new StringBuffer();
            message.append("Operation ");
            message.append(operation);
            message.append(" failed for ");
            message.append(target);
            message.append(" after ");
            message.append(ModelParameters.httpCallAttemts);
            message.append(" attempts. Details:\n");
            for (String badResponse : badResponses){
                message.append(badResponse);
                message.append("\n");
            }
            // Always throws, so the retry loop ends with an exception carrying the recorded
            // descriptions plus the last status code and description.
            throw new TransportException(message.toString() + ": " + lastResult.getStatus().getCode() + ": " + lastResult.getStatus().getDescription());
            
        }

        @Override
        protected String extract(Response value) throws IOException {
            // Reached only after isValid accepted the response.
            return value.getEntity().getText();
        }

        @Override
        protected boolean isValid(Response value) {
            if (!value.getStatus().isSuccess() || value.getEntity() == null){
                // A not found status is not retried: setting shouldRetry to false ends the loop
                // after this attempt, since run() resets it to true only before calling isValid.
                // Tasks of this type are named Put, Get and Post, so the result here is false and
                // failed() runs.
                if ("not found".equalsIgnoreCase(value.getStatus().getDescription())){
                    shouldRetry = false;
                    return "delete".equalsIgnoreCase(operation); // no retries; not found counts as success only when deleting
                }
                System.err.println(value.getStatus().getDescription());
                badResponses.add(value.getStatus().getDescription());
            }
            // Any other failed status, or a success with no entity, is recorded and retried until
            // the attempts run out.
            return value.getStatus().isSuccess() && value.getEntity() != null;
        }

        @Override
        protected abstract Response runOnce() throws TransportException, IOException;

    }

    @Override
    public Reference getBaseUrl() {
        return baseUrl;
    }

    @Override
    public Reference getPOSOrdersUrl() {
        return posOrderUrl;
    }

    @Override
    public void start() throws TransportException {
        // Each call builds fresh wrappers, so credentials set before an earlier start() do not
        // carry over.
        client = new ClientWrapper(baseUrl);

        posClient = new PosClientWrapper(posOrderUrl);

        try {
            client.start();
            posClient.start();
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    @Override
    public void stop() throws TransportException {
        try {
            client.stop();
            posClient.stop();
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    @Override
    public void turnAuthOn(String identifier, String secret) {
        client.turnAuthOn(identifier, secret);
    }

    @Override
    public void turnAuthOff() {
        client.turnAuthOff();
    }

    private ClientWrapper getClient(String url) {
        // The match is on the lower-cased URL, so http or https followed by posapi in any case
        // goes to posClient; every other URL goes to the main client.
        return url.toLowerCase().matches("https?://posapi.*") ? posClient : client;
    }

    private TimeTracker timeTracker = new TimeTracker();

    /**
     * Puts the representation to the given URL and returns the response text.
     *
     * @param shopUrl the URL of the resource to put
     * @throws TransportException
     * @throws IOException
     */
    @Override
    public String putXML(String shopUrl, final Representation xmlRep) throws TransportException, IOException {
        return timeTracker.run(new StringTimeTrackerTask("Put", shopUrl, xmlRep) {
            @Override
            protected Response runOnce() throws TransportException, IOException {
                // parameters[0] is the xmlRep passed to the task constructor.
                return getClient(target).put(target, ((Representation) parameters[0]));
            }
        });
    }

    private Response delete(String url) throws TransportException {
        try {
            // Unlike StringTimeTrackerTask, any non-success status, not found included, is retried
            // until success or the attempts run out.
            return timeTracker.run(new StubbornTimeTrackerTask<Response, Response>("Delete", url) {
                

                @Override
                protected boolean isValid(Response value) {
                    return value.getStatus().isSuccess();
                }

                @Override
                protected Response runOnce() throws TransportException, IOException {
                    return getClient(target).delete(target);
                }

                @Override
                protected Response failed(Response lastResult) throws TransportException {
                    throw new TransportException("Failed on deletion: " + target + " after " + ModelParameters.httpCallAttemts + " attempts");
                }

                @Override
                protected Response extract(Response value) throws IOException {
                    return value;
                }
            });
        } catch (IOException e) {
            // TimeTracker.run declares IOException, which is rethrown unchecked because this
            // method declares only TransportException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Make a synchronous GET request, immediately retrieve XML representation
     * from the response.
     *
     * @param url
     * @return The XML-representation, otherwise null.
     */
    @Override
    public XmlRepresentation syncGet(String url) throws TransportException {
        // A single attempt with no retries or journal entry; a non-success status throws, and an
        // unparsable body yields null.
        return getRepresentation(getClient(url).get(url));
    }

    @Override
    public String syncGetXML(final String url) throws TransportException, IOException {
        return timeTracker.run(new StringTimeTrackerTask("Get", url) {

            @Override
            protected Response runOnce() throws TransportException, IOException {

                return getClient(target).get(target);
            }
        });
    }

    @Override
    public String syncGetXML(final String url, Properties properties) throws TransportException, IOException {
        StringBuffer queryString = new StringBuffer(url);
        String divider = "?";
        // Picks the joiner for the first parameter: url x gives x?a=1, x? gives x?a=1, and x?y=0
        // gives x?y=0&a=1.
        if (url.endsWith("?")) {
            divider = "";
        } else if (url.contains("?")) {
            divider = "&";
        }
        for (Object propNameObj : properties.keySet()) {
            String propName = (String) propNameObj;
            String propValue = properties.getProperty(propName);

            // getProperty returns null for a non-String value, so such entries are skipped; names
            // and values are appended without encoding.
            if (propValue != null) {
                queryString.append(divider);
                divider = "&";
                queryString.append(propName);
                queryString.append("=");
                queryString.append(propValue);
            }
        }
        // Goes through the single-URL variant, so the request is retried and journaled the same
        // way.
        return syncGetXML(queryString.toString());
    }

    @Override
    public XmlRepresentation syncGet(String url, Properties params) throws TransportException {
        if (params.isEmpty()) {
            return syncGet(url);
        }
        // propertyNames also yields names from the defaults of params, though isEmpty above checks
        // only its own entries.
        Enumeration<?> propNames = params.propertyNames();
        String queryString = new String();
        do {
            String propName = (String) propNames.nextElement();
            // Pairs are joined with & in enumeration order and without encoding; for a=1 and b=2
            // on x?y=0 the final URL is x?y=0&a=1&b=2 or with the pairs swapped, and on x? it
            // becomes x?&a=1&b=2.
            queryString += propName + '=' + params.getProperty(propName);
            if (!propNames.hasMoreElements()) {
                break;
            }
            queryString += "&";
        } while (true);
        // Adds "&" instead of "?" when the URL already has a query string.
        return syncGet(url + (url.contains("?") ? '&' : '?') + queryString);
    }

    /**
     * @return the text of the server's response to the POST
     * @throws IOException
     * @throws TransportException
     */
    @Override
    public String syncPostXML(String url, final Representation xmlRep) throws TransportException, IOException {
        return timeTracker.run(new StringTimeTrackerTask("Post", url, xmlRep) {

            @Override
            protected Response runOnce() throws TransportException, IOException {
                return getClient(target).post(target, ((Representation) parameters[0]));
            }
        });
    }

    @Override
    public void syncDelete(String url) throws TransportException {
        // The parsed body, if any, is discarded; only a failure to delete reaches the caller, as a
        // TransportException.
        getRepresentation(delete(url));
    }

    private XmlRepresentation getRepresentation(Response res) throws TransportException {
        if (!res.getStatus().isSuccess()) {
            throw new TransportException(res.getStatus().toString());
        }
        try {
            DomRepresentation dom = res.getEntityAsDom();
            // The assert runs only with assertions enabled; its AssertionError, like any parse
            // failure, is caught below and turns into a null return.
            assert dom != null : "Invalid representation";
            return dom;
        } catch (Throwable e) {
            System.out.println("ERROR in getRepresentation(): " + e.getMessage());
            return null;
        }
    }

    @Override
    public void setPosCredentials(String loginName, String password)
    {
        // Unlike turnAuthOn, this sets credentials on the POS wrapper only.
        posClient.turnAuthOn(loginName, password);
    }
}
