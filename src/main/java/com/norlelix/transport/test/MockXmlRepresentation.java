/*
 * Holds a fixed XML string and answers XPath queries against it in place of a fetched Restlet
 * representation; each evaluate call parses the stored text afresh through the JDK XPath API.
 */
package com.norlelix.transport.test;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.restlet.data.MediaType;
import org.restlet.resource.XmlRepresentation;
import org.xml.sax.InputSource;

public class MockXmlRepresentation extends XmlRepresentation {

    private String myXmlText;
    
    public MockXmlRepresentation(String xmlText) {
        super(MediaType.APPLICATION_XML);
        this.myXmlText = xmlText;
    }

    @Override
    public Object evaluate(String expression, QName returnType) {
        XPath path = XPathFactory.newInstance().newXPath();
        InputSource input = new InputSource(new StringReader(getText()));
        Object o = null;
        
        try {
            // Uses the string-returning overload, so the result is the text of the first matching
            // node, or an empty string when none match; a malformed expression prints its stack
            // trace and leaves null.
            o = path.evaluate(expression, input);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        
        return o;
    }

    @Override
    public void write(OutputStream out) throws IOException {
    }
    
    public String getText() {
        return myXmlText;
    }
}
