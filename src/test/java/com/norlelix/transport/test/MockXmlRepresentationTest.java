package com.norlelix.transport.test;

import junit.framework.TestCase;

public class MockXmlRepresentationTest extends TestCase {

    public void testXPathReadsTheText() throws Exception {
        MockXmlRepresentation rep = new MockXmlRepresentation("<shop><name>Sample</name><id>29</id></shop>");
        assertEquals("Sample", rep.getText("/shop/name"));
        // Every read parses from the start, so a second read works too.
        assertEquals("29", rep.getText("/shop/id"));
        assertNull(rep.getText("/shop/["));
    }
}
