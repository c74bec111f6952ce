/*
 * Supplies the bundled airline list and a starting control record for it. getAirlines parses the
 * airlines.xml asset. The first element row's pipe-separated data names the columns, and each
 * later row becomes an Airline built from seven named columns. getControl returns a lastcheck
 * time, a control version and VERSION. VERSION keeps its built-in value until getAirlines replaces
 * it with the asset's revision attribute, so calling getAirlines first makes the control record
 * carry the asset's revision.
 */
package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;

import com.belnovia.controlxml.Airline;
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

public class DefaultAirlines {
	
	public static String VERSION = "20190301";
	
	public static ContentValues getControl()
	{
		ContentValues vals = new ContentValues();
		Date d = new Date();
		d.setTime(d.getTime() - 90000000L); // 25 hours ago
		// Formatted with Flight.DATECOMPAREFORMAT, the same formatter the airport control record
		// uses.
		vals.put("lastcheck", Flight.DATECOMPAREFORMAT.format(d));
		vals.put("controlversion", "1.0");
		vals.put("airlinedate", VERSION);
		return(vals);		
	}
	
	public static Vector<Airline>getAirlines(Context ctx)
	{
		Vector<Airline>a = new Vector<Airline>();
		
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try 
        {
            DocumentBuilder parser = dbf.newDocumentBuilder();
            Document doc = parser.parse(ctx.getAssets().open("airlines.xml"));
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
                	// Re-decodes each char's low byte as UTF-8, turning UTF-8 text that was read
                	// as Latin-1 back into its real characters.
                	byte[] d = data.getBytes("ISO-8859-1");
                	String t = new String(d,"UTF-8");
                	//a negative limit keeps trailing empty fields in the array
                	String[] v = t.split("\\|", -1);
                	if(v.length>0)
                	{
                		// Only the first element row fills the map; for example, a header of
                		// code|label maps code to 0 and label to 1 for the lookups below.
                		if(fields.isEmpty())
                		{
                			for(int f=0; f<v.length; f++)
                			{
                				fields.put(v[f], f);
                			}
                		} else {
                			// If the header lacks any of these seven names, or a row is shorter
                			// than the header, this throws; the outer catch then stops parsing and
                			// returns the airlines already added.
                			a.add(new Airline(v[fields.get("code")], v[fields.get("label")],
                					v[fields.get("useForRandom")], v[fields.get("phoneFree")],
                					v[fields.get("phoneOther")], v[fields.get("isRegionalOnly")], v[fields.get("typeaheadHelper")]));
                		}
                	}
                }
            }
        } catch (Exception e) 
        {e.printStackTrace();}
        return(a);
    }

}
