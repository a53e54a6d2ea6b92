// Stand-in for Android's SAX parser behaviour: with namespaces off, Android's parser reports the
// element name as localName, the JDK's reports an empty one. This factory hands on to the JDK's
// parser and gives element names as Android does. Chosen through the
// javax.xml.parsers.SAXParserFactory system property in the tests and the start.
package com.samsung.dockingaudio2.phone.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class AndroidSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        jdk.setNamespaceAware(isNamespaceAware());
        jdk.setValidating(isValidating());
        final SAXParser parser = jdk.newSAXParser();
        final XMLReader reader = new XMLFilterImpl(parser.getXMLReader()) {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                super.startElement(uri, localName.isEmpty() ? qName : localName, qName, atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName.isEmpty() ? qName : localName, qName);
            }
        };
        return new SAXParser() {
            @SuppressWarnings("deprecation")
            @Override
            public Parser getParser() throws SAXException {
                return parser.getParser();
            }

            @Override
            public XMLReader getXMLReader() {
                return reader;
            }

            @Override
            public boolean isNamespaceAware() {
                return parser.isNamespaceAware();
            }

            @Override
            public boolean isValidating() {
                return parser.isValidating();
            }

            @Override
            public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
                parser.setProperty(name, value);
            }

            @Override
            public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
                return parser.getProperty(name);
            }
        };
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdk.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdk.getFeature(name);
    }
}
