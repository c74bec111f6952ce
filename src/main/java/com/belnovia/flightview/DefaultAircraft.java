/*
 * Loads the bundled aircraft list from the aircraft.xml asset into Aircraft objects. Each child
 * element carries a pipe-separated data attribute. The first such row names the columns, and each
 * later row is read through its code and label columns. VERSION holds a built-in value until it is
 * replaced by the file's revision attribute.
 */
package com.belnovia.flightview;

import android.content.Context;

import com.belnovia.controlxml.Aircraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultAircraft {
	
	public static String VERSION = "20180501";
	
	public static Vector<Aircraft>getAircraft(Context ctx)
	{
		Vector<Aircraft>a = new Vector<Aircraft>();
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try 
        {
            DocumentBuilder parser = dbf.newDocumentBuilder();
            Document doc = parser.parse(ctx.getAssets().open("aircraft.xml"));
            Element root=doc.getDocumentElement();

            //get VERSION
            VERSION = root.getAttribute("revision");
            //get row data
            NodeList rows=root.getChildNodes();
            Map<String, Integer>fields = new HashMap<String, Integer>();
            for(int i=0;i<rows.getLength(); i++) 
            {
                Node n = rows.item(i);
                if(n instanceof Element) 
                {
                	Element row = (Element)n;
                	String data = row.getAttribute("data");
                	// Takes each char's low byte and decodes those bytes as UTF-8, so UTF-8 text
                	// that was read as Latin-1 turns back into its characters; for example, Ã©
                	// becomes é.
                	byte[] d = data.getBytes("ISO-8859-1");
                	String t = new String(d,"UTF-8");
                	String[] v = t.split("\\|", -1);
                	if(v.length>0)
                	{
                		// The first element row is the header and maps each column name to its
                		// index; for example, code|label gives code 0 and label 1.
                		if(fields.isEmpty())
                		{
                			for(int f=0; f<v.length; f++)
                			{
                				fields.put(v[f], f);
                			}
                		} else {
                			// A header without code or label, or a row shorter than the header,
                			// throws here; the outer catch then ends the parse, and the aircraft
                			// read so far are returned.
                			a.add(new Aircraft(v[fields.get("code")], v[fields.get("label")]));
                		}
                	}
                }
            }
        } catch (Exception e) 
        {e.printStackTrace();}
        return(a);
    }

}
