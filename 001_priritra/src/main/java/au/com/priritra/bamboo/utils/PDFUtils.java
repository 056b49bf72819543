package au.com.priritra.bamboo.utils;

import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.InputSource;

/**
 * Builds PDFs from XHTML strings, and rewrites HTML entity names into references an XML parser
 * accepts.
 */
public class PDFUtils {

	private static final Log LOG = LogFactory.getLog(PDFUtils.class);
	
	/**
	 * The source is parsed as XML, not HTML, so it must be well-formed. escapeCharacters rewrites
	 * the named HTML entities it lists. Any failure while parsing, laying out or writing is logged
	 * and swallowed, so the caller gets no exception and the stream may hold nothing or a partial
	 * PDF. The stream is written here but not closed.
	 */
	public static void generatePDF(String htmlSource, OutputStream outputStream) {
		 if (LOG.isDebugEnabled()) {
	            LOG.debug("pdf from html="+htmlSource);
	        }
		 
		 LOG.info("pdf from html="+htmlSource);
		 try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or external DTDs referenced by the input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A StringReader hands the parser characters, so an encoding declaration in the source
			// does not change how the text is decoded.
			Document doc = builder.parse(new InputSource(new StringReader(htmlSource)));
	        ITextRenderer renderer = new ITextRenderer();
	        // No base URL is passed, so relative resource references have nothing to resolve
	        // against.
	        renderer.setDocument(doc, null);
	        // Layout must run before createPDF, which writes the laid-out pages.
	        renderer.layout();
	        renderer.createPDF(outputStream);
		} catch (Exception e) {
			// Only the exception is logged; nothing is rethrown.
			LOG.error(e);
		}
	}
	
	/**
	 * Escapes ampersands and converts HTML entities and typographic characters
	 * into forms that the XML parser accepts.
	 * @param input - the text to escape
	 * @return null or the formatted text
	 */
	public static String escapeCharacters (String input) throws UnsupportedEncodingException {
		/**
		Escape ampersands first, then turn the escaped curly quote entities into plain quotes.
		 **/
		String output = input;
		// This must run first. Every & becomes &amp;, so all later patterns match entity names in
		// that form, e.g. "&nbsp;" -> "&amp;nbsp;" -> "&#160;". A null input stays null through
		// every replace and is returned as null.
		output = StringUtils.replace(output,"&","&amp;");
		// Undoes the doubling of ampersands that were already escaped: "A &amp; B" becomes "A
		// &amp;amp; B" above and is restored to "A &amp; B" here.
		output = StringUtils.replace(output,"&amp;amp;","&amp;");		
		
 		// Curly-quote entities become plain ASCII quotes rather than numeric references.
 		output = StringUtils.replace(output,"&amp;rsquo;","'");
		output = StringUtils.replace(output,"&amp;lsquo;","'");
		
		output = StringUtils.replace(output,"&amp;rdquo;","\"");
		output = StringUtils.replace(output,"&amp;ldquo;","\"");

		/**
		Take HTML 4.0 Entities and subsitute them manually
		 **/
		 
		/**
		List each character that needs to be converted to a style XML escape
		**/

		output = StringUtils.replace(output,"&amp;nbsp;","&#160;");
		// Plain XML declares no HTML entity names, so the named forms are swapped for numeric
		// character references, which the parser resolves itself.
		output = StringUtils.replace(output,"&amp;pound;","&#163;");
		output = StringUtils.replace(output,"&amp;lt;","&#60;");
		output = StringUtils.replace(output,"&amp;gt;","&#62;");
		output = StringUtils.replace(output,"&amp;copy;","&#169;");
		output = StringUtils.replace(output,"&amp;reg;","&#174;");
		output = StringUtils.replace(output,"&amp;trade;","&#8482;");
		
		output = StringUtils.replace(output,"&amp;ndash;","&#8211;");
		output = StringUtils.replace(output,"&amp;mdash;","&#8212;");
		
		output = StringUtils.replace(output,"&amp;cent;","&#162;");
		output = StringUtils.replace(output,"&amp;yen;","&#165;");
		output = StringUtils.replace(output,"&amp;euro;","&#8364;");
		// &quot; and &apos; are kept as numeric references, so the quote stays escaped rather than
		// appearing as a raw character.
		output = StringUtils.replace(output,"&amp;quot;","&#34;");
		output = StringUtils.replace(output,"&amp;apos;","&#39;");

		//Middle dot
		output = StringUtils.replace(output,"&amp;middot;","&#183;");
		
		//Acute accent = spacing acute
		output = StringUtils.replace(output,"&amp;acute;","&#180;");
		
		//Latin Left-Pointing Double Angle Quotation Mark, U+00AB ISOnum
		output = StringUtils.replace(output,"&amp;laquo;","&#171;");
		
		//Latin Right-Pointing Double Angle Quotation Mark, U+00BB ISOnum
		output = StringUtils.replace(output,"&amp;raquo;","&#187;");
		
		//Multiplication sign 
		output = StringUtils.replace(output,"&amp;times;","&#215;");
		
		//Horizontal ellipsis = three dot leader
		output = StringUtils.replace(output,"&amp;hellip;","...");
		
		/**
		To substitute curly quotes, use char literals
		**/
		output = StringUtils.replaceChars(output,'\u2019','\'');
		// The same curly quotes, as raw Unicode characters, also become ASCII quotes to match the
		// entity forms handled above.
		output = StringUtils.replaceChars(output,'\u2018','\'');

		output = StringUtils.replaceChars(output,'\u201d','"');
		output = StringUtils.replaceChars(output,'\u201c','"');
 		
		/**
		Trademark, registered, copyright and dash characters
		**/

		output = StringUtils.replace(output,"\u2122","&#8482;");
		// Raw ® and © are first turned into "&amp;name;" form. The table below then converts the ®
		// and © forms to numeric references, so these lines must stay ahead of it.
		output = StringUtils.replace(output,"\u00ae","&amp;reg;");
		output = StringUtils.replace(output,"\u00a9"	,"&amp;copy;");
		output = StringUtils.replace(output,"\u2013","&#8211;");
		output = StringUtils.replace(output,"\u2014","&#8212;");
		// Entries already handled above find nothing left to replace here. This table covers the
		// rest of the Latin-1 symbol range.
		output = StringUtils.replace(output,"&amp;nbsp;","&#160;"); 
		output = StringUtils.replace(output,"&amp;iexcl;","&#161;");
		output = StringUtils.replace(output,"&amp;cent;","&#162;");
		output = StringUtils.replace(output,"&amp;pound;","&#163;");
		output = StringUtils.replace(output,"&amp;curren;","&#164;");
		output = StringUtils.replace(output,"&amp;yen;","&#165;");
		output = StringUtils.replace(output,"&amp;brvbar;","&#166;");
		output = StringUtils.replace(output,"&amp;sect;","&#167;");
		output = StringUtils.replace(output,"&amp;uml;","&#168;");
		output = StringUtils.replace(output,"&amp;copy;","&#169;");
		output = StringUtils.replace(output,"&amp;ordf;","&#170;");
		output = StringUtils.replace(output,"&amp;laquo;","&#171;");
		output = StringUtils.replace(output,"&amp;not;","&#172;");
		output = StringUtils.replace(output,"&amp;shy;","&#173;");
		output = StringUtils.replace(output,"&amp;reg;","&#174;");
		output = StringUtils.replace(output,"&amp;macr;","&#175;");
		output = StringUtils.replace(output,"&amp;deg;","&#176;");
		output = StringUtils.replace(output,"&amp;plusmn;","&#177;");
		output = StringUtils.replace(output,"&amp;sup2;","&#178;");
		output = StringUtils.replace(output,"&amp;sup3;","&#179;");
		output = StringUtils.replace(output,"&amp;acute;","&#180;");
		output = StringUtils.replace(output,"&amp;micro;","&#181;");
		output = StringUtils.replace(output,"&amp;para;","&#182;");
		output = StringUtils.replace(output,"&amp;middot;","&#183;"); 
		output = StringUtils.replace(output,"&amp;cedil;","&#184;");
		output = StringUtils.replace(output,"&amp;sup1;","&#185;");
		output = StringUtils.replace(output,"&amp;ordm;","&#186;");
		output = StringUtils.replace(output,"&amp;raquo;","&#187;");
		output = StringUtils.replace(output,"&amp;frac14;","&#188;");
		output = StringUtils.replace(output,"&amp;frac12;","&#189;");
		output = StringUtils.replace(output,"&amp;frac34;","&#190;");
		output = StringUtils.replace(output,"&amp;iquest;","&#191;");

	
        
        output = StringUtils.replace(output,"&amp;times;","&#215;");
        output = StringUtils.replace(output,"&amp;divide;","&#247;");
	      
        //Capital letters 
        output = StringUtils.replace(output,"&amp;Agrave;","&#192;");
        // Matching is case-sensitive, so capital and lower-case entity names map to different code
        // points.
        output = StringUtils.replace(output,"&amp;Aacute;","&#193;");
        output = StringUtils.replace(output,"&amp;Acirc;","&#194;");
        output = StringUtils.replace(output,"&amp;Atilde;","&#195;");
        output = StringUtils.replace(output,"&amp;Auml;","&#196;");
        output = StringUtils.replace(output,"&amp;Aring;","&#197;");
        output = StringUtils.replace(output,"&amp;AElig;","&#198;");
        output = StringUtils.replace(output,"&amp;Ccedil;","&#199;");
        output = StringUtils.replace(output,"&amp;Egrave;","&#200;");
        output = StringUtils.replace(output,"&amp;Eacute;","&#201;");
        output = StringUtils.replace(output,"&amp;Ecirc;","&#202;");
        output = StringUtils.replace(output,"&amp;Euml;","&#203;");
        output = StringUtils.replace(output,"&amp;Igrave;","&#204;");
        output = StringUtils.replace(output,"&amp;Iacute;","&#205;");
        output = StringUtils.replace(output,"&amp;Icirc;","&#206;");
        output = StringUtils.replace(output,"&amp;Iuml;","&#207;");
        output = StringUtils.replace(output,"&amp;ETH;","&#208;");
        output = StringUtils.replace(output,"&amp;Ntilde;","&#209;");
        output = StringUtils.replace(output,"&amp;Ograve;","&#210;");
        output = StringUtils.replace(output,"&amp;Oacute;","&#211;");
        output = StringUtils.replace(output,"&amp;Ocirc;","&#212;");
        output = StringUtils.replace(output,"&amp;Otilde;","&#213;");
        output = StringUtils.replace(output,"&amp;Ouml;","&#214;");
         //&Oslash;     (capital O with stroke) 
        output = StringUtils.replace(output,"&amp;Oslash;","&#216;");
        output = StringUtils.replace(output,"&amp;Ugrave;","&#217;");
        output = StringUtils.replace(output,"&amp;Uacute;","&#218;");
        output = StringUtils.replace(output,"&amp;Ucirc;","&#219;");
        output = StringUtils.replace(output,"&amp;Uuml;","&#220;");
        output = StringUtils.replace(output,"&amp;Yacute;","&#221;");
        output = StringUtils.replace(output,"&amp;THORN;","&#222;");
        output = StringUtils.replace(output,"&amp;szlig;","&#223;");
  
        /** lower case letters **/

       output = StringUtils.replace(output,"&amp;agrave;","&#224;");
       output = StringUtils.replace(output,"&amp;aacute;","&#225;");
       output = StringUtils.replace(output,"&amp;acirc;","&#226;");
       output = StringUtils.replace(output,"&amp;atilde;","&#227;");
       output = StringUtils.replace(output,"&amp;auml;","&#228;");
       output = StringUtils.replace(output,"&amp;aring;","&#229;");
       output = StringUtils.replace(output,"&amp;aelig;","&#230;");
       output = StringUtils.replace(output,"&amp;ccedil;","&#231;");
       output = StringUtils.replace(output,"&amp;egrave;","&#232;");
       output = StringUtils.replace(output,"&amp;eacute;","&#233;");
       output = StringUtils.replace(output,"&amp;ecirc;","&#234;");
       output = StringUtils.replace(output,"&amp;euml;","&#235;");
       output = StringUtils.replace(output,"&amp;igrave;","&#236;");
       output = StringUtils.replace(output,"&amp;iacute;","&#237;");
       output = StringUtils.replace(output,"&amp;icirc;","&#238;");
       output = StringUtils.replace(output,"&amp;iuml;","&#239;");
       output = StringUtils.replace(output,"&amp;eth;","&#240;");
       output = StringUtils.replace(output,"&amp;ntilde;","&#241;");
       output = StringUtils.replace(output,"&amp;ograve;","&#242;");
       output = StringUtils.replace(output,"&amp;oacute;","&#243;");
       output = StringUtils.replace(output,"&amp;ocirc;","&#244;");
       output = StringUtils.replace(output,"&amp;otilde;","&#245;");
       output = StringUtils.replace(output,"&amp;ouml;","&#246;");
    
       //&oslash;     (lowercase o with stroke) 
       output = StringUtils.replace(output,"&amp;oslash;","&#248;"); 
       output = StringUtils.replace(output,"&amp;ugrave;","&#249;");
       output = StringUtils.replace(output,"&amp;uacute;","&#250;");
       output = StringUtils.replace(output,"&amp;ucirc;","&#251;");
       output = StringUtils.replace(output,"&amp;uuml;","&#252;");
       output = StringUtils.replace(output,"&amp;yacute;","&#253;");
      //&thorn;      (lowercase thorn, Icelandic) 
       output = StringUtils.replace(output,"&amp;thorn;","&#254;");
       //&yuml;       (lowercase y with diaeresis) 
       output = StringUtils.replace(output,"&amp;yuml;","&#255;");

		// An entity name not listed stays as "&amp;name;", which the parser reads as the literal
		// text "&name;".
		return output;
	}
 
}
