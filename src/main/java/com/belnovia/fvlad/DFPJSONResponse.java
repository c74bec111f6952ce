package com.belnovia.fvlad;

/**
 * The JSON that the ad server may return instead of HTML; Gson fills the fields by their names.
 * action "provider" with pid "amazon" (or A9Priority "1") asks for an Amazon ad with app id appid.
 */
public class DFPJSONResponse {
	public String cid;
	public String A9Priority;
	public String action;
	public String pid;
	public String appid;
}
