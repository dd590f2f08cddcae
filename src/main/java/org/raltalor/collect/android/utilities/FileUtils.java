package org.raltalor.collect.android.utilities;

import android.util.Log;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * File helpers of the forms engine.
 */
public class FileUtils {

    public static final String TITLE = "title";
    public static final String FORMID = "formid";
    public static final String VERSION = "version";

    /**
     * The form-level settings a form carries as direct children of its instance root, read into
     * the forms table under the same names.
     */
    public static final String[] CLSA_ELEMENTS = { "clsaversion", "clsaCategory", "clsaFormType",
            "clsaProcessingFile", "communication_strategy", "region", "show_in", "show_out",
            "rule_file" };

    public static void Log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Reads the title, the instance root's id and version, and the CLSA settings of an XForm.
     * Returns null when the file is not an XForm (no model instance).
     */
    public static HashMap<String, String> parseXML(File xmlFile) {
        HashMap<String, String> fields = new HashMap<String, String>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(xmlFile);
            NodeList titles = doc.getElementsByTagNameNS("*", "title");
            NodeList instances = doc.getElementsByTagNameNS("*", "instance");
            if (instances.getLength() == 0) {
                return null;
            }
            Element root = firstElement(instances.item(0));
            if (root == null) {
                return null;
            }
            fields.put(TITLE, titles.getLength() > 0 ? titles.item(0).getTextContent().trim() : root.getLocalName());
            fields.put(FORMID, root.hasAttribute("id") ? root.getAttribute("id") : root.getLocalName());
            fields.put(VERSION, root.hasAttribute("version") ? root.getAttribute("version") : null);
            for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                for (String name : CLSA_ELEMENTS) {
                    if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
                        fields.put(name, n.getTextContent().trim());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FileUtils", "Not a form: " + xmlFile + " " + e.getMessage());
            return null;
        }
        return fields;
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }
}
