package de.fenletec.ito.common.xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML document kept in a file. Subclasses read their data from it in parse() and change it with the
 * element helpers before saving.
 */
public abstract class FileXML {
    private final DocumentBuilder builder;
    private Document document;

    protected FileXML(String rootName) throws ParserConfigurationException {
        builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = builder.newDocument();
        document.appendChild(document.createElement(rootName));
    }

    /**
     * Reads the file and calls parse(); a missing file throws FileNotFoundException and leaves the empty document.
     */
    public void readAndParseFile(String filename) throws Exception {
        File file = new File(filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(filename);
        }
        document = builder.parse(file);
        parse();
    }

    /**
     * Reads the data of the document just loaded.
     */
    protected abstract void parse() throws Exception;

    public void saveFile(String filename) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(document), new StreamResult(new File(filename)));
        } catch (Exception e) {
            throw new IllegalStateException("can't save " + filename, e);
        }
    }

    /** Every element of that name in the document. */
    public Element[] getElements(String name) {
        return getElements(document.getDocumentElement(), name);
    }

    /** Every element of that name below the parent, at any depth. */
    public Element[] getElements(Element parent, String name) {
        return toArray(parent.getElementsByTagName(name));
    }

    /** The parent's direct children of that name. */
    public Element[] getChildElements(Element parent, String name) {
        List<Node> children = new ArrayList<Node>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                children.add(n);
            }
        }
        return children.toArray(new Element[children.size()]);
    }

    public Element addElement(String name) {
        return addElement(document.getDocumentElement(), name);
    }

    public Element addElement(Element parent, String name) {
        return (Element) parent.appendChild(document.createElement(name));
    }

    /** Removes every direct child of that name. */
    public void removeElement(Element parent, String name) {
        for (Element child : getChildElements(parent, name)) {
            parent.removeChild(child);
        }
    }

    public void removeElement(Element parent, Element child) {
        parent.removeChild(child);
    }

    public void removeElement(Element element) {
        element.getParentNode().removeChild(element);
    }

    private static Element[] toArray(NodeList nodes) {
        Element[] result = new Element[nodes.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Element) nodes.item(i);
        }
        return result;
    }
}
