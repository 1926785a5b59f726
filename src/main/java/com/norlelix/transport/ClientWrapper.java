/*
 * Sends GET, POST, PUT and DELETE requests through Restlet clients, one per calling thread. Each
 * public call fetches the thread's Client from a ThreadLocal, which on first use creates it for
 * the base URL's protocol and records it in a shared list. That client is started lazily once
 * start() has run. Before a request is handled, prepareRequest sets the URL's timeout on that
 * client's context and attaches Basic credentials when both are set. stop() stops every recorded
 * client and clears the started flag.
 */
package com.norlelix.transport;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Guard;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * Base client class wrapping a Restlet REST client, one instance per thread.
 */
public class ClientWrapper {

    /**
     * Only its scheme protocol is used, to pick the connector for new clients; each request
     * carries its own full URL.
     */
    protected Reference baseUrl;
    private String authIdentifier = null;
    private String authSecret = null;

    // Multiple Client instances, one per thread, are kept here
    // to support multi-threading.
    private List<Client> allClients = new ArrayList<Client>();
    /**
     * Set only by start() and stop(); a thread's client is started on its next request after this
     * turns true.
     */
    private boolean started = false;
    private ThreadLocal<Client> threadDelegate = new ThreadLocal<Client>() {
        @Override
        protected synchronized Client initialValue() {
            Client result = new Client(new Context(), baseUrl.getSchemeProtocol());
            if("a".equals("b")) {
                authenticate(result);
            }

            // The list is shared by all threads, so additions lock the wrapper, the same monitor
            // stop() holds while it iterates.
            synchronized (ClientWrapper.this) {
                allClients.add(result);
            }
            return result;
        }

        @Override
        public Client get() {
          Client result = super.get();

          // Start the thread's client lazily once the wrapper has been started.
          if(!result.isStarted() && ClientWrapper.this.started)
            try {
              result.start();
            }
            catch(Exception e) {
              // Checked exceptions from start() are rethrown unchecked, since this override of
              // get() cannot declare them.
              throw new RuntimeException(e);
            }

          return result;
        }

    };


    private void authenticate(Client client) {
        Guard guard = new Guard(client.getContext(), ChallengeScheme.HTTP_BASIC, "Tutorial");
        guard.getSecrets().put("login", "password".toCharArray());
    }

    public ClientWrapper(Reference baseUrl) {
        this.baseUrl = baseUrl;
    }

    private void setTimeout(String timeout) {
        // Both values go to the calling thread's own client context, so concurrent threads do not
        // overwrite each other's timeouts.
        threadDelegate.get().getContext().getParameters().set("readTimeout", timeout, false);
        threadDelegate.get().getContext().getParameters().set("connectionManagerTimeout", timeout, false);
    }

    private Request prepareRequest(Method method, String url) {
        return prepareRequest(method, url, null);
    }

    private Request prepareRequest(Method method, String url, Representation entity) {
        // For example, a URL containing /shops/7/products gets ModelParameters.productsTimeout,
        // while a URL matching no pattern gets the default read timeout.
        setTimeout(TimeoutManager.getTimeoutForUrl(url));

        if (entity != null) {
            entity.setCharacterSet(null);
        }

        Request request = new Request(method, url, entity);

        // Set authentication if necessary
        if(authIdentifier != null && authSecret != null) {
            // Now use this to create a Request
            ChallengeResponse challenge = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, authIdentifier, authSecret);
            request.setChallengeResponse(challenge);
        }

        return request;
    }

    public Response get(String url) {
        return threadDelegate.get().handle(prepareRequest(Method.GET, url));
    }

    public Response post(String url, Representation representation) {
        return threadDelegate.get().handle(prepareRequest(Method.POST, url, representation));
    }

    public Response put(String url, Representation representation) {
        return threadDelegate.get().handle(prepareRequest(Method.PUT, url, representation));
    }

    public Response delete(String url) {
        return threadDelegate.get().handle(prepareRequest(Method.DELETE, url));
    }

    /**
     * No client is started here; each thread starts its own on its next call through the
     * ThreadLocal.
     */
    public synchronized void start() throws Exception {
        started = true;
    }

    public synchronized void stop() throws Exception {
        for(Client client : allClients) {
            client.stop();
        }

        started = false;
    }


    /**
     * Takes effect on the next request prepared by any thread; turnAuthOff makes later requests go
     * without credentials.
     */
    public synchronized void turnAuthOn(String identifier, String secret) {
        this.authIdentifier = identifier;
        this.authSecret = secret;
    }

    public synchronized void turnAuthOff() {
        this.authIdentifier = null;
        this.authSecret = null;
    }
}
