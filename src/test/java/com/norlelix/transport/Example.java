package com.norlelix.transport;

import java.util.Properties;

import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

import com.norlelix.model.datatypes.TransportException;

import standin.StandInBackEnd;

/**
 * Goes once through the transport's calls against a stand-in shop API and a stand-in POS API on
 * this machine, printing each result. Run it with: mvn -q test-compile exec:exec
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StandInBackEnd shop = new StandInBackEnd("shopper", "shop-secret");
        StandInBackEnd pos = new StandInBackEnd("cashier", "pos-secret");
        int shopPort = shop.startServer();
        int posPort = pos.startServer();
        shop.store("/shops/29", "<shop><name>Sample shop</name></shop>");
        pos.store("/orders/7", "<order><total>12.50</total></order>");

        // The shop side is given as scheme, host and port, and getBaseUrl is built from these; the
        // POS orders URL is passed whole.
        Transport transport = new Transport("http", "localhost", shopPort, "http://posapi.localhost:" + posPort + "/orders");
        transport.setJournal(System.out);
        transport.start();
        transport.turnAuthOn("shopper", "shop-secret");
        String shopUrl = transport.getBaseUrl() + "/shops/29";

        System.out.println("syncGet: " + transport.syncGet(shopUrl).getText("/shop/name"));
        Properties params = new Properties();
        params.setProperty("include", "products");
        System.out.println("syncGet with params: " + transport.syncGet(shopUrl, params).getText("/shop/name"));
        System.out.println("syncGetXML: " + transport.syncGetXML(shopUrl));
        System.out.println("syncGetXML with properties: " + transport.syncGetXML(shopUrl, params));
        System.out.println("syncPostXML: " + transport.syncPostXML(shopUrl + "/products", xml("<product><name>Tea</name></product>")));
        System.out.println("putXML: " + transport.putXML(shopUrl, xml("<shop><name>Renamed shop</name></shop>")));
        transport.syncDelete(shopUrl);
        System.out.println("syncDelete: removed " + shopUrl);
        try {
            transport.syncGetXML(shopUrl);
        } catch (TransportException e) {
            System.out.println("syncGetXML after the delete: " + e.getMessage());
        }
        transport.turnAuthOff();
        try {
            transport.syncGet(transport.getBaseUrl() + "/shops/1");
        } catch (TransportException e) {
            System.out.println("Without auth: " + e.getMessage());
        }

        transport.setPosCredentials("cashier", "pos-secret");
        String orderUrl = transport.getPOSOrdersUrl() + "/7";
        System.out.println("POS GET: " + transport.syncGetXML(orderUrl));
        System.out.println("POS PUT: " + transport.putXML(orderUrl, xml("<order><total>15.00</total></order>")));
        StandInBackEnd.Received put = pos.getRequests().get(pos.getRequests().size() - 1);
        // The helper built the body as application/xml; this prints the media type the POS server
        // actually saw and the tag sent in If-Match.
        System.out.println("  sent as " + put.bodyMediaType + " by " + put.login + ", If-Match " + put.match);

        transport.stop();
        shop.stopServer();
        pos.stopServer();
    }

    /**
     * Wraps text as an XML body for POST and PUT.
     */
    private static StringRepresentation xml(String text) {
        return new StringRepresentation(text, MediaType.APPLICATION_XML);
    }
}
