package com.norlelix.transport;

import org.restlet.resource.XmlRepresentation;

/**
 * Callback that receives the XML returned for a POST, keyed by a response identifier.
 */
public interface IPostResponseHandler {
    /**
     * @param responseId Identifier of the response
     * @param rootRep The XML representation returned from the server
     */
    public void handleResponse(String responseId, XmlRepresentation rootRep);
}
