/*
 * Supplies the bundled airport list and a starting control record for it. getAirports parses the
 * airports.xml asset. Its first element row's pipe-separated data names the columns, and each
 * later row becomes an Airport with codes, location, labels, a numeric priority and coordinates.
 * getControl returns lastcheck set 25 hours back, a control version and VERSION. VERSION keeps its
 * built-in value until getAirports replaces it with the asset's revision attribute.
 */
package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;

import com.belnovia.controlxml.Airport;
import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultAirports {
	
	public static String VERSION = "20180430";
	
	public static ContentValues getControl()
	{
		ContentValues vals = new ContentValues();
		Date d = new Date();
		d.setTime(d.getTime() - 90000000L); // 25 hours ago
		vals.put("lastcheck", Flight.DATECOMPAREFORMAT.format(d));
		vals.put("controlversion", "1.0");
		// VERSION is read at call time, so this reflects whatever getAirports last stored.
		vals.put("airportdate", VERSION);
		return(vals);
	}
	
	public static Vector<Airport>getAirports(Context ctx)
	{
		Vector<Airport>a = new Vector<Airport>();
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try 
        {
            DocumentBuilder parser = dbf.newDocumentBuilder();
            Document doc = parser.parse(ctx.getAssets().open("airports.xml"));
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
                	// Each char's low byte is re-decoded as UTF-8, which restores UTF-8 text that
                	// was read as Latin-1; for example, Ã© becomes é.
                	byte[] d = data.getBytes("ISO-8859-1");
                	String t = new String(d,"UTF-8");
                	// With a limit of -1, trailing empty fields are kept: "a|b||" gives ["a","b","",""].
                	// A row with blank last columns keeps its full length.
                	String[] v = t.split("\\|", -1);
                	if(v.length>0)
                	{
                		// The first element row is the header, mapping each column name to its
                		// position for the lookups below.
                		if(fields.isEmpty())
                		{
                			for(int f=0; f<v.length; f++)
                			{
                				fields.put(v[f], f);
                			}
                		} else {
                			// A missing priority column or a non-numeric value, such as an empty
                			// field, is logged and leaves priority at 0 without dropping the row.
                			int priority = 0;
                			try {
                				priority = Integer.parseInt(v[fields.get("priority")]);
                			} catch (Exception ex)
							{
								ex.printStackTrace();
							}
                			// Every other column must be present; a missing name or a short row
                			// throws to the outer catch, which ends the parse and returns the
                			// airports already read.
                			a.add(new Airport(v[fields.get("code")], v[fields.get("locationCity")], v[fields.get("locationState")], v[fields.get("locationCountry")],
								v[fields.get("labelBrief")],v[fields.get("labelFull")],priority,
								v[fields.get("listOnlyLookup")],v[fields.get("latitude")],v[fields.get("longitude")]));
                		}
                	}
                }
            }
        } catch (Exception e) 
        {e.printStackTrace();}
        return(a);
    }

}
