/*
 * Callback interface that receives the XML representation a server returned.
 */
package com.norlelix.transport;

import org.restlet.resource.XmlRepresentation;

public interface IResponseHandler {
    public void handleResponse(XmlRepresentation rootRep);
}
