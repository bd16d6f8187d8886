package mil.peldaren.usace.mvn.evangeline;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Serves an RSS 2.0 document. GET and POST are handled identically.
 */
public class RSSServlet extends HttpServlet {

	private String getParentURL(String url) {
		// Returns the text before the last "/", so "a/b/c.lyr" gives "a/b". A URL with no "/"
		// makes the index -1, and substring then throws.
		int index = url.lastIndexOf("/");
		return url.substring(0, index);
	}

	private String getURLName(String url) {
		// Returns the text after the last "/", so "a/b/c.lyr" gives "c.lyr". A URL with no "/"
		// returns the whole string.
		int index = url.lastIndexOf("/");
		return url.substring(index + 1, url.length());
	}

	/**
	 * Null content adds no element and returns null, so callers must check before using the
	 * result.
	 */
	private Element addChild(Element parent, String tagName, String tagContent) {
		if (tagContent != null) {
			Element newEl = new Element(tagName);
			newEl.setText(tagContent);
			parent.addContent(newEl);
			return newEl;
		}
		return null;
	}

	/** The folder named by the init parameter layersPath. */
	private File getLayersDir() {
		String layersPath = "D:\\scratch20\\testSVNKit2";
		if (getInitParameter("layersPath") != null) {
			layersPath = getInitParameter("layersPath");
		}
		return new File(layersPath);
	}

	/**
	 * Reads the layers of the folder named by the init parameter layersPath, each with the metadata
	 * file beside it; their URLs are those of the files below baseURL.
	 */
	private List<Layer> processLayers(String baseURL) throws IOException {
		File layersDir = getLayersDir();
		// The filter ignores case. listFiles returns null when the path is not a readable
		// directory.
		File[] layerFiles = layersDir.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				if (name.toLowerCase().endsWith(".lyr")) {
					return true;
				}
				return false;
			}
		});

		List<Layer> layers = new ArrayList<Layer>();
		for (int j = 0; layerFiles != null && j < layerFiles.length; j++) {
			File layerFile = layerFiles[j];
			// Each layer's metadata file sits beside it as the layer path plus ".xml".
			File metadataFile = new File(layerFile.getPath() + ".xml");
			if (metadataFile.isFile()) {
				String layerURL = baseURL + "/" + layerFile.getName();
				InputStream metadata = new FileInputStream(metadataFile);
				try {
					Layer layer = new Layer(metadata, layerURL, layerURL + ".xml");
					layer.setPubDate(new Date(layerFile.lastModified()));
					layers.add(layer);
				} finally {
					metadata.close();
				}
			}
		}
		return layers;
	}

	/**
	 * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
	 * methods.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String channelRequest = request.getParameter("channel");
		// A missing channel means "all". Only these four names are accepted, and the check is
		// case-sensitive, so "Layers" is rejected.
		if (channelRequest == null) {
			channelRequest = "all";
		}
		if (channelRequest.equals("all") || channelRequest.equals("layers") || channelRequest.equals("announcements") || channelRequest.equals("maps")) {
		} else {
			throw new ServletException("invalid channel request : " + channelRequest);
		}
		response.setContentType("text/xml");
		// Once the output stream is obtained, the servlet API no longer allows getWriter for this
		// response.
		OutputStream out = response.getOutputStream();
		Element rssEl = new Element("rss");
		rssEl.setAttribute("version", "2.0");
		// Day and month names follow the JVM default locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss");

		String feedURL = request.getRequestURL().toString();
		Element channelEl = new Element("channel");
		rssEl.addContent(channelEl);
		addChild(channelEl, "title", "Evangeline " + channelRequest);
		addChild(channelEl, "link", feedURL);
		addChild(channelEl, "description", "Layers of " + getURLName(getParentURL(feedURL)));
		// Only layers are kept, so the announcements and maps channels have no items.
		if (channelRequest.equals("all") || channelRequest.equals("layers")) {
			File layersDir = getLayersDir();
			for (Layer layer : processLayers(getParentURL(feedURL) + "/layers")) {
				Element itemEl = new Element("item");
				channelEl.addContent(itemEl);
				addChild(itemEl, "title", layer.getTitle());
				addChild(itemEl, "description", layer.getDescription());
				addChild(itemEl, "link", layer.getLayerURL());
				Element metadataEl = new Element("enclosure");
				metadataEl.setAttribute("url", layer.getMetadataURL());
				metadataEl.setAttribute("type", "text/xml");
				metadataEl.setAttribute("length", Long.toString(new File(layersDir, getURLName(layer.getMetadataURL())).length()));
				itemEl.addContent(metadataEl);
				addChild(itemEl, "pubDate", dateFormat.format(layer.getPubDate()));
				for (Iterator keywords = layer.getKeywords(); keywords.hasNext();) {
					Keyword keyword = (Keyword) keywords.next();
					Element categoryEl = addChild(itemEl, "category", keyword.getKeyword());
					if (categoryEl != null && keyword.getDomain() != null) {
						categoryEl.setAttribute("domain", keyword.getDomain());
					}
				}
			}
		}
		new XMLOutputter(Format.getPrettyFormat()).output(new Document(rssEl), out);

	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 * @throws ServletException
	 *             if a servlet-specific error occurs
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns a short description of the servlet.
	 * 
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Short description";
	}
}
