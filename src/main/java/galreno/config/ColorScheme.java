/*
 * Holds a named set of colours parsed from "r,g,b" strings. It keeps both the parsed Color objects
 * and the original strings, so either form can be looked up by the same role name. It also carries
 * a style number and a default flag.
 */
package galreno.config;

import java.awt.Color;

public class ColorScheme 
{
	private Color[] colors = null;
	private String[] colorString = null;
	private String name = null;
	private boolean defaultScheme = false;
	private int style = 0;

	
	public ColorScheme(String[] col_values, String sName, boolean def, int fstyle) 
	{
		colors = new Color[col_values.length];
		this.colorString = col_values;

		for(int i = 0; i<col_values.length; i++)
		{
			// Only the first three comma-separated numbers are used, so "0,128,255" becomes
			// Color(0,128,255); fewer than three parts or non-numeric text makes the constructor
			// throw.
			String[] colorValues = colorString[i].split(",");
			colors[i] = new Color(
				Integer.parseInt(colorValues[0]), 
				Integer.parseInt(colorValues[1]),
				Integer.parseInt(colorValues[2]) 
				); 
		}

		defaultScheme = def;
		name = sName;
		style = fstyle;
	}

	
	public Color getColor(String type)
	{
		// The roles map to fixed positions 0 to 4, and any unrecognised role falls back to white.
		Color returnColor = Color.WHITE;
		if(type.equalsIgnoreCase("foreground")) returnColor = colors[0];
		if(type.equalsIgnoreCase("background")) returnColor = colors[1];
		if(type.equalsIgnoreCase("invert")) returnColor = colors[2];
		if(type.equalsIgnoreCase("dlgbackground")) returnColor = colors[3];
		if(type.equalsIgnoreCase("main")) returnColor = colors[4];
		
		return returnColor;
	}

	public String getColorString(String type)
	{
		String returnString = "255,255,255";
		if(type.equalsIgnoreCase("foreground")) returnString = colorString[0];
		if(type.equalsIgnoreCase("background")) returnString = colorString[1];
		if(type.equalsIgnoreCase("invert")) returnString = colorString[2];
		if(type.equalsIgnoreCase("dlgbackground")) returnString = colorString[3];
		if(type.equalsIgnoreCase("main")) returnString = colorString[4];
		
		return returnString;
	}

	public int getStyle() { return style;}

	public String getName() { return name; }

	public boolean isDefault() { return defaultScheme; }
}
