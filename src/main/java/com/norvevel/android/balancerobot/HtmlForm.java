/*
 * Turns a web page's forms into Form objects with a name, an action and a list of Inputs (type,
 * name, value), and resolves a form's action against the page URL. parseForms reads the compact
 * XML sent by the injected script: <f> elements with n and a attributes, holding <i> children with
 * t and n attributes and the value as text. parseFormsHtml instead cleans full HTML with
 * HtmlCleaner and reads the real form and input tags.
 */
package com.norvevel.android.balancerobot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HtmlForm {
	public static class Input {
		public String type = null;
		public String name = null;
		public String value = null;		
	}

	public static class Form {
		public String name = null;
		public String action = null;
		public List<Input> inputs = new ArrayList<Input>();
	}
	
	/**
	 * Returns the value of the first direct text child, or null when there is none; <i>abc</i>
	 * gives abc and <i/> gives null.
	 */
	private static String getTextValue(Node item)
	{
		NodeList textFNList = item.getChildNodes();
		for(int i = 0 ; i < textFNList.getLength() ; i++) { 
			Node text = textFNList.item(i); 
			if(text.getNodeType() == Node.TEXT_NODE )
				return text.getNodeValue();
		}
		return null;
	}
	
	// Parses the form description produced by the injected script
	public static List<Form> parseForms(String string)
	{
		List<Form> list = new ArrayList<Form>();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Refusing DOCTYPE declarations stops entity definitions in the reported text from
			// being expanded; parsers without this feature are used unchanged.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try
		{
			DocumentBuilder builder = factory.newDocumentBuilder();
			// UTF-8 matches the parser's default encoding when the text has no XML declaration.
			InputStream stream = new ByteArrayInputStream(string.getBytes("UTF-8"));
			Document dom = builder.parse(stream);
			Element root = dom.getDocumentElement();
			// This search covers all descendants, so <f> elements are found at any depth.
			NodeList items = root.getElementsByTagName("f");

			for (int i = 0 ; i < items.getLength(); i++) {
				Form form = new Form();
				Node item = items.item(i);
				if(item.hasAttributes()) {
					NamedNodeMap nm = item.getAttributes();
					for( int j = 0 ; j < nm.getLength() ; j++) {
						Node node = nm.item(j);
						if(node==null) continue;
						String name = node.getNodeName();
						// Attribute names are compared ignoring case, and unknown ones are
						// skipped.
						if(name!=null && name.equalsIgnoreCase("a"))
							form.action = node.getNodeValue();
						else if(name!=null && name.equalsIgnoreCase("n"))
							form.name = node.getNodeValue();
					}					
				}
				NodeList textFNList = item.getChildNodes();

				for (int j = 0 ; j < textFNList.getLength() ; j++) { 
					Node property = textFNList.item(j);
					String nn = property.getNodeName();
					if(property==null || nn==null) continue;
					// Only direct <i> children count; text nodes and other elements between them
					// are ignored.
					if(nn.equalsIgnoreCase("i"))
					{
						Input input = new Input();
						input.value=getTextValue(property);
						if(property.hasAttributes()) {
							NamedNodeMap nm = property.getAttributes();
							for( int k = 0 ; k < nm.getLength() ; k++) {
								Node node = nm.item(k);
								if(node==null) continue;
								String name = node.getNodeName();
								if(name!=null && name.equalsIgnoreCase("t"))
									input.type = node.getNodeValue();
								else if(name!=null && name.equalsIgnoreCase("n"))
									input.name = node.getNodeValue();
							}					
						}
						form.inputs.add(input);
					}
				}
				// A form without <i> children is still added, with an empty input list.
				list.add(form);
			}
		} catch( Exception ex ) {
			// return whatever was parsed so far
		}
		return list;
	}	
	
	
	// This is for full html parsing
	public static List<Form> parseFormsHtml(String html) throws IOException, ParserConfigurationException
	{
		List<Form> formList = new ArrayList<Form>();
		// Null input gives an empty list instead of an exception.
		if(html == null) return formList;
		
		HtmlCleaner cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        
        props.setAdvancedXmlEscape(true);
        props.setOmitDoctypeDeclaration(false);
        props.setOmitXmlDeclaration(true);
        props.setRecognizeUnicodeChars(false);
        props.setTranslateSpecialEntities(false);
        props.setTreatUnknownTagsAsContent(false);
        props.setUseCdataForScriptAndStyle(false);
        props.setUseEmptyElementTags(false);
        
        InputStream is = new ByteArrayInputStream(html.getBytes("UTF-8"));        
		TagNode tagNode = cleaner.clean(is, "UTF-8");
		DomSerializer domSerializer = new DomSerializer(props, true);
		Document document = domSerializer.createDOM(tagNode);
		if(document==null) return formList;
        
        NodeList xFormList = document.getElementsByTagName("form");
        for (int i = 0; i < xFormList.getLength(); i++) {
			Node xformItem = xFormList.item(i);
			Form form = new Form();
			NamedNodeMap nmap = xformItem.getAttributes();
			if(nmap!=null)
			{
				Node x = nmap.getNamedItem("name");
				if(x!=null)
					form.name = x.getNodeValue();
				
				x = nmap.getNamedItem("action");
				if(x!=null)
					form.action = x.getNodeValue();
			}
			
			Element xformElement = (Element) xformItem;
			// Inputs are taken from any depth inside the form element itself.
			NodeList xInputList = xformElement.getElementsByTagName("input");
			for (int j = 0; j < xInputList.getLength(); j++) {
				Node xInput = xInputList.item(j);
				Input input = new Input();
				
	        	nmap = xInput.getAttributes();
				if(nmap!=null)
				{
					Node x = nmap.getNamedItem("name");
					if(x!=null)
						input.name = x.getNodeValue();

					x = nmap.getNamedItem("type");
					if(x!=null)
						input.type = x.getNodeValue();

					x = nmap.getNamedItem("value");
					if(x!=null)
						input.value = x.getNodeValue();
				}
				
				// An input with no attributes is still added, with every field null.
				form.inputs.add(input);
	        }
			
	        formList.add(form);
        }
        
        return formList;
	}

	
	public static String setUrl(String url, String action)
	{
		// A missing URL returns the action as it is, and a missing action keeps the page URL.
		if(url==null || url.length()==0) return action;
		if(action==null || action.length()==0) return url;
		if(action.startsWith("http://") || action.startsWith("https://"))
			return action;
		else {
			int iq = 0;
			if(action.startsWith("/")) {
				iq = url.indexOf("/",8);//"https://" length is 8
				if(iq==-1) iq = url.length();
			}
			else {
				iq = url.lastIndexOf("/")+1;
				//no path after the host (8 is the length of "https://"), append a slash
				if(iq<=8) {
					url = url+"/";
					iq = url.length();
				}
			}
			return (url.substring(0, iq) + action);
		}
	}
	
};
