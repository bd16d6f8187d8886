/*
 * Renders a JSPWiki plugin's HTML table of the current page's attachments whose names end in
 * ".lyr", ignoring case. Each row holds the file name, a download link built from the engine base
 * URL plus "attach/", and a link to viewMetadata.jsp that passes the page name and the file name
 * with ".xml" appended. Every inserted value goes through escapeHtml. If listing the attachments
 * throws a ProviderException, the partly built table is dropped and a short error text is returned
 * instead.
 */
package mil.peldaren.usace.mvn.evangeline;

import com.ecyrd.jspwiki.WikiContext;
import com.ecyrd.jspwiki.attachment.Attachment;
import com.ecyrd.jspwiki.plugin.PluginException;
import com.ecyrd.jspwiki.plugin.WikiPlugin;
import com.ecyrd.jspwiki.providers.ProviderException;

import java.io.File;
import java.util.Collection;
import java.util.Map;

public class EvangelinePlugin implements WikiPlugin {

	@SuppressWarnings("unchecked")
	public String execute(WikiContext context, Map argmap) throws PluginException {
		StringBuffer rt = new StringBuffer();
		context.getRequestContext();
		rt.append("<table>\n");
		try {
			Collection<Attachment> attachments = context.getEngine().getAttachmentManager().listAttachments(context.getPage());
			for (Attachment attachment : attachments) {
				if (attachment.getName().toLowerCase().endsWith(".lyr")) {
					rt.append("<tr>\n");
					String attachmentURL = context.getEngine().getBaseURL() + "attach/" + attachment.getName();
					// new File(...).getName() keeps only the part after the last path separator,
					// so an attachment named "Page/roads.lyr" is shown and linked as "roads.lyr".
					// The "&amp;" between query parameters is already escaped because it sits
					// inside an href attribute.
					rt.append(new StringBuilder("<td>").append(escapeHtml(new File(attachment.getName()).getName()))
							.append("</td><td><a href=\"")
							.append(escapeHtml(attachmentURL))
							.append("\">Download Layer</a></td><td><a href=\"")
							.append(escapeHtml(context.getEngine().getBaseURL()))
							.append("viewMetadata.jsp?page=")
							.append(escapeHtml(context.getPage().getName()))
							.append("&amp;name=")
							.append(escapeHtml(new File(attachment.getName()).getName()))
							.append(".xml")
							.append("\">View Metadata</a></td>\n")
							.toString());
					rt.append("</tr>\n");
				}

			}
			rt.append("</table>");
		} catch (ProviderException pe) {
			pe.printStackTrace();
			return "Provider exception "  +pe.getMessage();
		}
		return rt.toString();
	}

	/**
	 * Replaces & < > " and ' with entities and passes every other character through, so "a<b"
	 * becomes "a&lt;b". A null value gives an empty string.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
