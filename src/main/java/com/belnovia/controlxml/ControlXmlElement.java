package com.belnovia.controlxml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the objects read from FlightView's XML documents (the control file and its data
 * sets, the delay data). A data set is an element whose child elements each carry one row in
 * the attribute data="v1|v2|..."; the first row names the columns.
 */
public class ControlXmlElement {

    public ControlXmlElement() {
    }

    /** The value of an element's attribute, "" if it has none. */
    protected static String getAttribute(Node node, String name) {
        Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return a == null ? "" : a.getNodeValue();
    }

    /**
     * The rows of a data set, each a map of column name to value (the header row excluded).
     * A row shorter than the header leaves the missing columns "".
     */
    protected static List<Map<String, String>> getRows(Node dataSet) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        String[] header = null;
        NodeList children = dataSet.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (!(children.item(i) instanceof Element))
                continue;
            String[] v = ((Element) children.item(i)).getAttribute("data").split("\\|", -1);
            if (header == null) {
                header = v;
                continue;
            }
            Map<String, String> row = new HashMap<String, String>();
            for (int f = 0; f < header.length; f++)
                row.put(header[f], f < v.length ? v[f] : "");
            rows.add(row);
        }
        return rows;
    }
}
