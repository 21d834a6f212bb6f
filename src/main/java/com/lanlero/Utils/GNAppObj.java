/*
 * Holds the data for one app entry: its name, icon and Gnr URIs, Gnr content, a bitmap, and a free
 * map of string parameters.
 */
package com.lanlero.Utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class GNAppObj
{
    private String IconUri = "";
    private String AppName = "";
    private String GnrUri = "";
    /**
     * Package-private, so classes in this package can reach the map directly as well as through
     * setParam and getParam.
     */
    Map<String, String> m_params = new HashMap<String, String>();
    
    private Bitmap bitmap   = null;
    /**
     * Unlike the other strings, starts as null until it is set.
     */
    private String GnrContent;
    
    public void setParam(String sKey, String sValue)
    {
        if(m_params == null)
        	return;
    	
    	m_params.put(sKey, sValue);
    }
   
    /**
     * A missing key gives an empty string rather than null.
     */
    public String getParam(String sKey)
    {
    	if(m_params!=null && m_params.containsKey(sKey))
    		return m_params.get(sKey);
    	else
    		return "";
    }
    
	public String getIconUri()
	{
		return IconUri;
	}
	
	public void setIconUri(String iconUri)
	{
		IconUri = iconUri;
	}
	
	public String getAppName()
	{
		return AppName;
	}
	
	public void setAppName(String appName)
	{
		AppName = appName;
	}
	
	public String getGnrUri()
	{
		return GnrUri;
	}
	
	public void setGnrUri(String GnrUri)
	{
		this.GnrUri = GnrUri;
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public String getGnrContent()
	{
		return GnrContent;
	}

	public void setGnrContent(String gnrContent)
	{
		GnrContent = gnrContent;
	}
	

}
