/*
 * Extends the base wrapper for the POS endpoint with its own per-thread clients, credentials and
 * started flag, which shadow the base class's private fields, so every public method is overridden
 * to use them. Each request declares the POS media type on its entity and in Accept. GET, POST and
 * PUT responses that carry an eTag store it per URL, and later requests with a body to that URL
 * send it as the entity tag and an If-Match condition. For an HTTPS base URL the constructor
 * replaces the JVM-wide default SSL socket factory of HttpsURLConnection.
 */
package com.norlelix.transport;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Guard;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Tag;
import org.restlet.resource.Representation;

/**
 * Client for the POS API: sets the POS media type, keeps eTags per URL
 * and validates server certificates over HTTPS with the platform's trust store.
 */
public class PosClientWrapper extends ClientWrapper {

    private String authIdentifier = null;
    private String authSecret = null;

    // Multiple Client instances, one per thread, are kept here
    // to support multi-threading.
    private List<Client> allClients = new ArrayList<Client>();
    private boolean started = false;
    /**
     * Latest eTag seen for each URL. It is sent back as an If-Match condition on later
     * requests that carry a body.
     */
    private Map<String, Tag> tagMap = Collections.synchronizedMap(new HashMap<String, Tag>());

    private ThreadLocal<Client> threadDelegate = new ThreadLocal<Client>() {
        @Override
        protected synchronized Client initialValue() {
            Client result = new Client(new Context(), baseUrl.getSchemeProtocol());

            // Uses the credentials present when this thread's client is first created; with none
            // set, no Guard is added, while prepareRequest still reads the current credentials on
            // every request.
            authenticate(result);
            synchronized (PosClientWrapper.this) {
                allClients.add(result);
            }
            return result;
        }

        @Override
        public Client get() {
            Client result = super.get();

            // Start the thread's client lazily once the wrapper has been started.
            if (!result.isStarted() && PosClientWrapper.this.started) {
                try {
                    result.start();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return result;
        }
    };

    private void installDefaultSSLSocketFactory() {

        // Use the platform's default trust managers for certificate validation.
        try {
            // Passing null key and trust managers makes init use the platform defaults; on any
            // exception the previous default factory stays installed.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new SecureRandom());
            // This setter is static, so it affects every later HttpsURLConnection in the JVM, not
            // only this wrapper.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    private void authenticate(Client client) {
        if (authIdentifier != null && authSecret != null) {
            Guard guard = new Guard(client.getContext(), ChallengeScheme.HTTP_BASIC, "POSAPI");
            guard.getSecrets().put(authIdentifier, authSecret.toCharArray());
        }
    }

    public PosClientWrapper(Reference baseUrl) {
        super(baseUrl);

        // Validate the server certificate with the platform's trust store for HTTPS.
        if ("https".equals(baseUrl.getSchemeProtocol().getSchemeName())) {
            installDefaultSSLSocketFactory();
        }
    }

    private void setTimeout(String timeout) {
        threadDelegate.get().getContext().getParameters().set("readTimeout", timeout, false);
        threadDelegate.get().getContext().getParameters().set("connectionManagerTimeout", timeout, false);
    }

    private Request prepareRequest(Method method, String url) {
        return prepareRequest(method, url, null);
    }

    private Request prepareRequest(Method method, String url, Representation entity) {
        setTimeout(TimeoutManager.getTimeoutForUrl(url));

        // The same media type is set on any request body and added to the accepted media types.
        MediaType mediaType = new MediaType("application/vnd.livepepper.posapi-v1+xml");

        if (entity != null) {
            entity.setCharacterSet(null);
            entity.setMediaType(mediaType);

            // Set Etag
            Tag tag = tagMap.get(url);

            // The lookup key is the exact URL string, so /orders/1 and /orders/1?x=2 keep separate
            // tags.
            if (tag != null) {
                entity.setTag(tag);
                System.err.println("Sending eTag " + entity.getTag().format() + " for resource " + url);
            }
        }

        Request request = new Request(method, url, entity);

        // Set Etag
        if (entity != null && entity.getTag() != null) {
            // A tag the caller already set on the entity is sent too, even when tagMap holds none
            // for this URL.
            List<Tag> tags = new ArrayList<Tag>();
            tags.add(entity.getTag());

            request.getConditions().setMatch(tags);
        }

        // Set accepted media type
        request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(mediaType));

        // Set authentication if necessary
        if (authIdentifier != null && authSecret != null) {
            // Now use this to create a Request
            ChallengeResponse challenge = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, authIdentifier, authSecret);
            request.setChallengeResponse(challenge);
        }

        return request;
    }

    @Override
    public Response get(String url) {
        Response response = threadDelegate.get().handle(prepareRequest(Method.GET, url));
        // Storing the response tag lets the next write to this URL carry If-Match.
        rememberTag(url, response);
        return response;
    }

    @Override
    public Response post(String url, Representation representation) {

        Response response = threadDelegate.get().handle(prepareRequest(Method.POST, url, representation));
        rememberTag(url, response);
        return response;
    }

    @Override
    public Response put(String url, Representation representation) {
        Response response = threadDelegate.get().handle(prepareRequest(Method.PUT, url, representation));
        rememberTag(url, response);
        return response;
    }

    @Override
    public Response delete(String url) {
        // DELETE records no tag and keeps any stored tag for this URL.
        return threadDelegate.get().handle(prepareRequest(Method.DELETE, url));
    }

    private void rememberTag(String url, Response response) {
        // A response without an entity, or whose entity has no tag, leaves the stored tag
        // unchanged.
        if (response.getEntity() == null) {
            return;
        }
        Tag tag = response.getEntity().getTag();
        if (tag != null) {
            tagMap.put(url, tag);
        }
    }

    @Override
    public synchronized void start() throws Exception {
        started = true;
    }

    @Override
    public synchronized void stop() throws Exception {
        // Stops each client created so far; since started turns false, those clients are not
        // restarted until start() runs again.
        for (Client client : allClients) {
            client.stop();
        }

        started = false;
    }

    @Override
    public synchronized void turnAuthOn(String identifier, String secret) {
        // Affects Guards only for threads whose client is not yet created; challenge headers pick
        // up the change on the next request.
        this.authIdentifier = identifier;
        this.authSecret = secret;
    }

    @Override
    public synchronized void turnAuthOff() {
        this.authIdentifier = null;
        this.authSecret = null;
    }
}
