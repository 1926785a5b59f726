package com.norlelix.transport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import junit.framework.TestCase;

import org.restlet.data.MediaType;
import org.restlet.resource.StringRepresentation;

import com.norlelix.model.datatypes.TransportException;
import com.norlelix.util.ModelParameters;

import standin.StandInBackEnd;

/**
 * Each job of Transport, as the model calls it, against the stand-in back ends.
 */
public class TransportTest extends TestCase {

    /**
     * The media type every POS request must list as accepted and that a POS write's body must
     * carry.
     */
    private static final String POS_MEDIA_TYPE = "application/vnd.livepepper.posapi-v1+xml";

    private StandInBackEnd shop = new StandInBackEnd("shopper", "shop-secret");
    private StandInBackEnd pos = new StandInBackEnd("cashier", "pos-secret");
    private Transport transport;
    private String shopUrl;

    @Override
    protected void setUp() throws Exception {
        // The POS port must be known before the transport is built, because the orders URL
        // contains it.
        int posPort = pos.startServer();
        transport = new Transport("http", "localhost", shop.startServer(), "http://posapi.localhost:" + posPort + "/orders");
        transport.start();
        transport.turnAuthOn("shopper", "shop-secret");
        shopUrl = transport.getBaseUrl() + "/shops/29";
        // Store does not go through handle, so it records nothing; a test's first recorded request
        // is therefore its own.
        shop.store("/shops/29", "<shop><name>Sample</name></shop>");
    }

    @Override
    protected void tearDown() throws Exception {
        transport.stop();
        shop.stopServer();
        pos.stopServer();
    }

    private static StringRepresentation xml(String text) {
        return new StringRepresentation(text, MediaType.APPLICATION_XML);
    }

    /**
     * Matches the URL exactly, query included, so a request whose query was built differently does
     * not count.
     */
    private List<StandInBackEnd.Received> received(StandInBackEnd backEnd, String method, String url) {
        List<StandInBackEnd.Received> found = new ArrayList<StandInBackEnd.Received>();
        for (StandInBackEnd.Received request : backEnd.getRequests()) {
            if (request.method.equals(method) && request.url.equals(url)) {
                found.add(request);
            }
        }
        return found;
    }

    public void testSyncGetParsesXmlAndThrowsOnFailure() throws Exception {
        assertEquals("Sample", transport.syncGet(shopUrl).getText("/shop/name"));
        try {
            transport.syncGet(shopUrl + "/missing");
            fail("A 404 must throw");
        } catch (TransportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("404"));
        }
    }

    public void testSyncGetSendsParamsAsQuery() throws Exception {
        Properties params = new Properties();
        params.setProperty("include", "products");
        assertEquals("Sample", transport.syncGet(shopUrl, params).getText("/shop/name"));
        // Exactly one request carrying the query shows that the params went onto the URL and the
        // call was made once.
        assertEquals(1, received(shop, "GET", shopUrl + "?include=products").size());
    }

    public void testSyncGetXMLGivesTextAndStopsOnNotFound() throws Exception {
        assertEquals("<shop><name>Sample</name></shop>", transport.syncGetXML(shopUrl));
        try {
            transport.syncGetXML(shopUrl + "/missing");
            fail("A missing resource must throw");
        } catch (TransportException e) {
            // Only one GET reaches the missing path, so a not-found read is not retried, unlike a
            // delete.
            assertEquals(1, received(shop, "GET", shopUrl + "/missing").size());
        }
    }

    public void testSyncGetXMLQueryDividers() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("a", "1");
        transport.syncGetXML(shopUrl, properties);
        // An existing query is extended with & rather than a second ?.
        transport.syncGetXML(shopUrl + "?x=0", properties);
        assertEquals(1, received(shop, "GET", shopUrl + "?a=1").size());
        assertEquals(1, received(shop, "GET", shopUrl + "?x=0&a=1").size());
        properties.setProperty("b", "2");
        // A bare trailing ? takes the first pair with no added divider. Properties keeps no order,
        // so either order of a and b passes.
        transport.syncGetXML(shopUrl + "?", properties);
        assertEquals(1, received(shop, "GET", shopUrl + "?a=1&b=2").size() + received(shop, "GET", shopUrl + "?b=2&a=1").size());
    }

    public void testPostAndPutSendTheBody() throws Exception {
        String product = "<product><name>Tea</name></product>";
        assertEquals(product, transport.syncPostXML(shopUrl + "/products", xml(product)));
        String renamed = "<shop><name>Renamed</name></shop>";
        assertEquals(renamed, transport.putXML(shopUrl, xml(renamed)));
        assertEquals(renamed, transport.syncGetXML(shopUrl));
    }

    public void testSyncDeleteRemovesAndRetriesAMissingOne() throws Exception {
        transport.syncDelete(shopUrl);
        try {
            // The first delete removed the document, so this one meets 404 on every attempt.
            transport.syncDelete(shopUrl);
            fail("Deleting a missing resource must throw");
        } catch (TransportException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed on deletion"));
        }
        // One request for the first delete plus one per attempt for the second: with
        // httpCallAttemts at 3, that makes 4.
        assertEquals(1 + ModelParameters.httpCallAttemts, received(shop, "DELETE", shopUrl).size());
    }

    public void testAuthOnSendsCredentialsAndOffIsRefused() throws Exception {
        transport.syncGet(shopUrl);
        // Index 0 is this test's GET, since the store in setUp records nothing.
        assertEquals("shopper", shop.getRequests().get(0).login);
        assertEquals("shop-secret", shop.getRequests().get(0).password);
        transport.turnAuthOff();
        try {
            transport.syncGet(shopUrl);
            fail("A request without credentials must be refused");
        } catch (TransportException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    public void testPosCredentialsMediaTypeAndETag() throws Exception {
        pos.store("/orders/7", "<order><total>12.50</total></order>");
        String orderUrl = transport.getPOSOrdersUrl() + "/7";
        transport.setPosCredentials("cashier", "pos-secret");
        // This read gives the transport the order's tag, which the conditional PUT that follows
        // carries.
        transport.syncGetXML(orderUrl);
        // The stored order is unchanged, so a write carrying its tag goes through.
        assertEquals("<order><total>15.00</total></order>", transport.putXML(orderUrl, xml("<order><total>15.00</total></order>")));

        StandInBackEnd.Received get = received(pos, "GET", orderUrl).get(0);
        StandInBackEnd.Received put = received(pos, "PUT", orderUrl).get(0);
        // Both calls must carry the POS credentials and ask for the POS media type.
        for (StandInBackEnd.Received request : Arrays.asList(get, put)) {
            assertEquals("cashier", request.login);
            assertEquals("pos-secret", request.password);
            assertTrue(request.acceptedMediaTypes.contains(POS_MEDIA_TYPE));
        }
        // The body was built as application/xml, yet the server must see the POS type.
        assertEquals(POS_MEDIA_TYPE, put.bodyMediaType);
        // The stand-in tagged the stored order with its first write.
        assertEquals(Arrays.asList("\"w1\""), put.match);
    }

    public void testJournalLines() throws Exception {
        ByteArrayOutputStream journal = new ByteArrayOutputStream();
        // Journal lines go to a buffer the test can read back.
        transport.setJournal(new PrintStream(journal, true));
        shop.store("/peers/5", "<peer/>");
        transport.syncGetXML(shopUrl);
        transport.syncGetXML(transport.getBaseUrl() + "/peers/5");
        assertTrue(journal.toString(), journal.toString().startsWith("Get " + shopUrl + " "));
        // JournalEntry prints an empty string for an entry that is not printable. The test
        // requires the peers call to leave no text, while the shop read's line starts with Get and
        // its URL.
        assertFalse(journal.toString(), journal.toString().contains("peers"));
    }
}
