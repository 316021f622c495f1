/*
 * Pulls the display text out of an RSS document with a SAX parser. The constructor parses the
 * whole string with this object as the handler, and the element callbacks toggle flags so
 * characters() knows whether text belongs to an item's description or to the first title.
 * Afterwards getFeed returns all such description text run together, and getTitle returns the
 * first title that had text.
 */
package com.melvovan.avsignapp.podium.fragment.content.RSSWidget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLReader extends DefaultHandler
{
   private StringBuilder feed = new StringBuilder();
   private String Title;

   private Boolean isDescription = false, isItem = false, isTitleFirst = true, isTitle = false;

   XMLReader(String content) throws ParserConfigurationException, SAXException, IOException {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser parser = factory.newSAXParser();

      // Parsing finishes inside the constructor, so the getters are ready once construction
      // succeeds. Malformed XML throws a SAXException out of the constructor.
      parser.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), this);
   }

   // External entities are never loaded from the remote feed
   @Override
   public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
   {
      return new InputSource(new StringReader(""));
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes)
           throws SAXException
   {
      switch(qName)
      {
         case "description":
            isDescription = true;
            break;
         case "item":
            // isItem is never reset, so every description after the first item opens is collected,
            // with no separator between them.
            isItem = true;
            break;
         case "title":
            isTitle = true;
            break;
      }
   }

   @Override
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      if(isDescription && isItem)
      {
         feed.append(new String(ch, start, length));
      }
      else if(isTitle && isTitleFirst)
      {
         // SAX may split one text node across several calls, so the text is appended rather than
         // assigned.
         Title = (Title == null ? "" : Title) + new String(ch, start, length);
      }
   }

   String getFeed()
   {
      return feed.toString();
   }

   String getTitle()
   {
      return Title;
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      // A title that closes with no text leaves Title null, so the next title is taken instead:
      // <title></title><title>News</title> yields News.
      if(qName.equals("description")) isDescription = false;
      // The first title with text is kept whole, however many chunks it came in.
      if(qName.equals("title")) { isTitle = false; isTitleFirst = Title == null; }
   }

   @Override
   public void startDocument() throws SAXException
   {

   }

   @Override
   public void endDocument() throws SAXException
   {
   }
}
