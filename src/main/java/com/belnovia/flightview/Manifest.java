package com.belnovia.flightview;

/** 
 * <p>This class resembles the Manifest class generated automatically by the Android Plugin,
 * providing the <code>C2D_MESSAGE</code> permission.</p> 
 */
public final class Manifest {
	   /**
	    * Read as Manifest.permission.C2D_MESSAGE. The string must match the declared permission
	    * name exactly.
	    */
	   public static final class permission {
		   public static final String C2D_MESSAGE = "com.belnovia.flightview_elite.permission.C2D_MESSAGE";
	   }
	
}
