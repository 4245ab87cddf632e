/*
 * Turns an XML string into an instance of a class named at run time, using SAX parsing and
 * reflection. parse resets the static object field and runs an XmlParser over the text.
 * startDocument creates the instance, startElement fills its fields from attributes with matching
 * names, and endDocument hands it to object, which parse returns. Because the result passes
 * through a static field, each parse overwrites the one before.
 */
package com.drarano.dsmmedia.comm;

import com.drarano.dsmmedia.exception.XmlDataException;

import java.io.StringReader;
import java.lang.reflect.Field;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Xml2Obj {
    
    /**
     * Written by XmlParser.endDocument and read by parse; stays null unless a document is parsed
     * through to its end.
     */
    static Object object = null;
    
    /**
     * Returns null when parsing fails before the document ends; errors are printed, not thrown to
     * the caller.
     */
    public static Object parse(String protocolXML,String CLASSNAME) {
        object = null;
        try {
            SAXParserFactory saxfac = SAXParserFactory.newInstance();
            // Do not resolve external entities; ignore parsers that lack these features
            try {
                saxfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception fe) {
                fe.printStackTrace();
            }
            SAXParser saxparser = saxfac.newSAXParser();
            XmlParser xp = new XmlParser(CLASSNAME);
            saxparser.parse(new InputSource(new StringReader(protocolXML)), xp);
        } catch (Exception e) {
          e.printStackTrace();
          try {
            throw new XmlDataException();
        } catch (XmlDataException e1) {
            e1.printStackTrace();
        }
        }
        return object;
    }
    
    static class XmlParser extends DefaultHandler{
        
        String className ;
        Class<?> clazz ;
        Object o ;
        Field[] fields ;
        
        public XmlParser(String className){
            this.className = className;
        }

        /**
         * className needs a no-argument constructor that reflection can call; if loading or
         * creating fails, o and fields stay null.
         */
        public void startDocument() throws SAXException {
            object = null;
            try {
                clazz = Class.forName(className);
                o = clazz.newInstance();
                fields = clazz.getDeclaredFields();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }   
        }

        public void endDocument() throws SAXException {
            object = o;
            clazz = null;
            o = null;
            fields = null;
        }

        /**
         * Runs for every element, so attributes on a later element overwrite earlier values, and a
         * field with no matching attribute is set to null; each field must accept a String value.
         */
        public void startElement(String uri, String localName, String qName, 
                        Attributes attributes) throws SAXException {
            try {
                for (Field field : fields) {
                    // serialVersionUID is static final and never appears as an attribute in
                    // Obj2Xml output, so it is left untouched.
                    if(!field.getName().equals("serialVersionUID")){
                        String fieldName = field.getName();
                        field.setAccessible(true);
                        field.set(o, attributes.getValue(fieldName));
                    }
                    
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } 
        
    }

}
