/*
 * Parses an XML list of image rows with a SAX handler and turns each row into an ImageDate. The
 * handler collects every "tablerow" element as a map from child tag name to text. getXmlParser
 * then copies three of those keys into ImageDate objects.
 */
package com.telvalia.mission21kr;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ImageListParser {
    /**
     * State spans several callbacks: row is the map for the current tablerow, tag is the element
     * whose text is being read, and result holds the finished rows in document order.
     */
    class SAXHandler extends DefaultHandler {
        String tag;
        HashMap<String, String> row;
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        public void startDocument() throws SAXException {
            super.startDocument();
        }

        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Any other element name only sets tag. Nesting depth is not tracked, so each child's
            // local name becomes a key.
            if(localName.equals("tablerow")) {
                row = new HashMap<String,String>();
            }else {
                tag = localName;
            }
            super.startElement(uri, localName, qName, attributes);
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // text between elements is skipped; a value may come in several pieces
            if(row != null && tag != null) {
                // Text pieces for the same tag are concatenated. For example, "pho" followed by
                // "to.jpg" yields "photo.jpg".
                row.put(tag, (row.containsKey(tag) ? row.get(tag) : "") + new StringBuilder().append(ch, start, length).toString());
            }
            super.characters(ch, start, length);
        }

        public void endDocument() throws SAXException {
            super.endDocument();
        }

        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Clearing tag here keeps text that follows a closing tag out of the row.
            tag = null;
            if(localName.equals("tablerow")) {
                result.add(row);
            }
            super.endElement(uri, localName, qName);
        }
    }

    public ImageListParser() {


    }
    public ArrayList<ImageDate> getXmlParser(String xml, int mode) {
        ArrayList<ImageDate> result = new ArrayList<ImageDate>();

        XMLReader reader = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the handler compares
            // against. Without it, localName can be empty.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            reader = parser.getXMLReader();

            SAXHandler handler = new SAXHandler();
            reader.setContentHandler(handler);

            ByteArrayInputStream stream = new ByteArrayInputStream(
                    xml.getBytes());
            reader.parse(new InputSource(stream));
            ArrayList<HashMap<String, String>> parse_result = handler.result;

            // Only mode 0 builds results; any other mode returns an empty list. A missing key
            // leaves the matching ImageDate field null.
            if(mode == 0) {
                for( HashMap<String, String> hm : parse_result ){
                    ImageDate image = new ImageDate();
                    image.setRecID(hm.get("RECID"));
                    image.setImagedate(hm.get("imageDate"));
                   image.setImagefile(hm.get("imagefile"));
                   result.add(image);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return result;
    }
}
