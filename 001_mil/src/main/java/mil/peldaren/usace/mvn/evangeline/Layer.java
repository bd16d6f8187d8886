/*
 * Builds a layer record from an XML metadata stream. At class load, the static block reads keyword
 * definitions from the "Evangeline" resource bundle into a shared map. The constructor parses the
 * title, abstract, optional base64 thumbnail, and theme and place keywords, swapping in configured
 * keywords where the text matches. It then copies the title into the name and stores both URLs.
 * JDOM and I/O failures are printed and swallowed, which leaves the parsed fields unset.
 */
package mil.peldaren.usace.mvn.evangeline;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class Layer {

	public enum LayerType {
		LAYER, MAP, KML
	};

	private String name;
	private String title;
	private Date pubDate;
	private String description;
	private String metadataURL;
	private String layerURL;
	private LayerType layerType;
	private byte[] thumbnailData;

	/**
	 * Ordered by Keyword.compareTo, so only one entry is kept for each keyword@domain pair. Every
	 * element must be a Keyword.
	 */
	private TreeSet keywords = new TreeSet();

	/**
	 * Maps keyword text to its configured Keyword. It is filled once at class load and shared by
	 * all instances.
	 */
	static private TreeMap initKeywords = new TreeMap();

	static {
		// If the bundle cannot be found, getBundle throws MissingResourceException, and the class
		// then fails to initialise.
		ResourceBundle keywordConfiguration = ResourceBundle.getBundle("Evangeline");
		Enumeration keywordConfigIterator = keywordConfiguration.getKeys();
		while (keywordConfigIterator.hasMoreElements()) {
			String keywordConfig = (String) keywordConfigIterator.nextElement();
			// Keys have the form thesaurus.keyword, and the value is the domain. For example, key
			// "theme.Levees" with value " Flood " gives keyword "Levees", thesaurus "theme" and
			// domain "Flood". Keys without a dot are skipped, and tokens after the second are
			// ignored.
			StringTokenizer strtok = new StringTokenizer(keywordConfig, ".");
			if (strtok.hasMoreTokens()) {
				String thesaurusToken = strtok.nextToken().trim();
				if (strtok.hasMoreTokens()) {
					String keywordToken = strtok.nextToken().trim();
					Keyword keyword = new Keyword();
					keyword.setKeyword(keywordToken);
					keyword.setDomain(keywordConfiguration.getString(keywordConfig).trim());
					keyword.setThesaurus(thesaurusToken);
					// If two keys share the same keyword text, whichever comes later in the
					// bundle's key order replaces the earlier one.
					initKeywords.put(keyword.getKeyword(), keyword);
				}
			}
		}
	}

	public Layer(InputStream metadataStream, String layerURL, String metadataURL) {

		try {
			System.out.println("loading metadata");
			loadMetadata(metadataStream);
			System.out.println("load metadata complete");
		} catch (JDOMException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		// If loading failed before the title was read, the title is still null here.
		this.setName(title);
		this.setMetadataURL(metadataURL);
		this.setLayerURL(layerURL);
	}

	private void loadMetadata(InputStream metadataStream) throws JDOMException, IOException {
		SAXBuilder builder = new SAXBuilder();
		// These features stop the parser from loading an external DTD or expanding external
		// entities.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document layerDocument = builder.build(metadataStream);
		XPath abstractPath = XPath.newInstance("/metadata/idinfo/descript/abstract");
		XPath titlePath = XPath.newInstance("/metadata/idinfo/citation/citeinfo/title");
		XPath thumbnailPath = XPath.newInstance("/metadata/Binary/Thumbnail/Data");
		XPath themeKeywordPath = XPath.newInstance("/metadata/idinfo/keywords/theme/themekey");
		XPath placeKeywordPath = XPath.newInstance("/metadata/idinfo/keywords/place/placekey");
		// The title and abstract elements must be present. If either is missing, selectSingleNode
		// returns null and getTextTrim throws a NullPointerException, which is not caught here.
		title = ((Element) titlePath.selectSingleNode(layerDocument)).getTextTrim();
		description = ((Element) abstractPath.selectSingleNode(layerDocument)).getTextTrim();

		Element thumbnailEl = (Element) thumbnailPath.selectSingleNode(layerDocument);
		if (thumbnailEl != null) {
			XPath thumbnailLinkPath = XPath.newInstance("/metadata/Binary/Thumbnail");
			Element thumbnailLink = (Element) thumbnailLinkPath.selectSingleNode(layerDocument);
			thumbnailData = Base64.decode(thumbnailEl.getText());
			Element tmbLinkEl = new Element("Link");
			tmbLinkEl.setText("/Evangeline/ViewThumbnail?name=" + title);
			thumbnailLink.addContent(tmbLinkEl);
		}
		// Clearing first means that loading again replaces the old keywords instead of adding to
		// them.
		keywords.clear();
		List[] keywordLists = new List[2];
		keywordLists[0] = themeKeywordPath.selectNodes(layerDocument);
		keywordLists[1] = placeKeywordPath.selectNodes(layerDocument);

		// Index 0 holds the theme keywords and index 1 the place keywords, walked in that order.
		for (int j = 0; j < 2; j++) {
			Iterator kwit = keywordLists[j].iterator();
			while (kwit.hasNext()) {
				Element kwEl = (Element) kwit.next();
				Keyword newKeyWord = new Keyword();
				newKeyWord.setKeyword(kwEl.getTextTrim());
				// A configured match brings its domain and thesaurus with it. Unmatched text keeps
				// a null domain and thesaurus, so it sorts under "text@null".
				if (initKeywords.containsKey(newKeyWord.getKeyword())) {
					keywords.add(initKeywords.get(newKeyWord.getKeyword()));
				} else {
					keywords.add(newKeyWord);
				}
				// This logs the raw text even when the configured keyword was used or the set
				// dropped the entry as a duplicate.
				System.out.println("adding keyword " + newKeyWord.getKeyword());
			}
		}

	}

	public void setLayerType(LayerType ltype) {
		this.layerType = ltype;
	}

	public LayerType getLayerType() {
		return layerType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMetadataURL() {
		return metadataURL;
	}

	public void setMetadataURL(String metadataURL) {
		this.metadataURL = metadataURL;
	}

	public String getLayerURL() {
		return layerURL;
	}

	public void setLayerURL(String layerURL) {
		this.layerURL = layerURL;
	}

	/**
	 * The iterator walks the keywords in keyword@domain order and reads the live set.
	 */
	public Iterator getKeywords() {
		return keywords.iterator();
	}

	@Override
	public String toString() {
		StringBuffer rt = new StringBuffer();
		rt.append("{");
		rt.append("Name : [" + this.getName() + "], ");
		rt.append("Title : [" + this.getTitle() + "], ");
		if (this.getPubDate() != null) {
			rt.append("Pub Date : [" + this.getPubDate().toString() + "], ");
		} else {
			rt.append("Pub Date : [null], ");
		}
		rt.append("Description : [" + this.getDescription() + "], ");
		rt.append("Layer URL : [" + this.getLayerURL() + "], ");
		rt.append("Metadata URL : [" + this.getMetadataURL() + "]");
		rt.append("}");

		return rt.toString();
	}

	public static final void main(String[] args) throws Exception {

	}
}
