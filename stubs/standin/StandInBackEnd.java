/*
 * Stand-in for the shop REST API and the POS API, which can't be had here: a small HTTP server on
 * Restlet 1.1's own server connector that keeps XML documents in memory by resource path, for the
 * tests and the example. It is not the real back end.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Protocol;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.data.Tag;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

public class StandInBackEnd extends Restlet {

    /**
     * What the stand-in saw of one request.
     */
    public static class Received {
        public String method;
        public String url;
        public String login;
        public String password;
        public List<String> acceptedMediaTypes = new ArrayList<String>();
        public String bodyMediaType;
        public List<String> match = new ArrayList<String>();
    }

    private final String login;
    private final String password;
    private final Map<String, StringRepresentation> documents = new HashMap<String, StringRepresentation>();
    private final List<Received> requests = Collections.synchronizedList(new ArrayList<Received>());
    private int writes = 0;
    private Server server;

    /**
     * @param login with password, the basic credentials every request must carry; null for none
     */
    public StandInBackEnd(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /**
     * Starts on a free localhost port and returns it.
     */
    public int startServer() throws Exception {
        server = new Server(new Context(), Protocol.HTTP, "localhost", 0, this);
        server.start();
        return server.getEphemeralPort();
    }

    public void stopServer() throws Exception {
        server.stop();
    }

    public List<Received> getRequests() {
        return requests;
    }

    /**
     * Stores a document as a PUT to the path would.
     */
    public synchronized void store(String path, String xml) {
        store(path, xml, MediaType.APPLICATION_XML);
    }

    private StringRepresentation store(String path, String text, MediaType mediaType) {
        StringRepresentation document = new StringRepresentation(text, mediaType);
        document.setTag(new Tag("w" + (++writes), false));
        documents.put(path, document);
        return document;
    }

    @Override
    public synchronized void handle(Request request, Response response) {
        Received received = record(request);
        if (login != null && !(login.equals(received.login) && password.equals(received.password))) {
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            return;
        }
        String path = request.getResourceRef().getPath();
        Method method = request.getMethod();
        // If-Match and If-None-Match are weighed against the stored document, as an HTTP server does.
        Status condition = request.getConditions().getStatus(method, documents.get(path));
        if (condition != null) {
            response.setStatus(condition);
            return;
        }
        StringRepresentation document;
        try {
            if (Method.PUT.equals(method)) {
                document = store(path, request.getEntity().getText(), request.getEntity().getMediaType());
            } else if (Method.POST.equals(method)) {
                document = store(path + "/" + (writes + 1), request.getEntity().getText(), request.getEntity().getMediaType());
            } else if (Method.DELETE.equals(method)) {
                document = documents.remove(path);
            } else {
                document = documents.get(path);
            }
        } catch (IOException e) {
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
            return;
        }
        if (document == null) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Not Found");
            return;
        }
        // A copy, since the connector may release what it sends.
        StringRepresentation answer = new StringRepresentation(document.getText(), document.getMediaType());
        answer.setTag(document.getTag());
        response.setEntity(answer);
    }

    private Received record(Request request) {
        Received received = new Received();
        received.method = request.getMethod().getName();
        received.url = request.getResourceRef().toString();
        ChallengeResponse credentials = request.getChallengeResponse();
        if (credentials != null) {
            received.login = credentials.getIdentifier();
            received.password = new String(credentials.getSecret());
        }
        for (Preference<MediaType> accepted : request.getClientInfo().getAcceptedMediaTypes()) {
            received.acceptedMediaTypes.add(accepted.getMetadata().toString());
        }
        Representation body = request.getEntity();
        if (body != null && body.getMediaType() != null) {
            received.bodyMediaType = body.getMediaType().toString();
        }
        for (Tag tag : request.getConditions().getMatch()) {
            received.match.add(tag.format());
        }
        requests.add(received);
        return received;
    }
}
