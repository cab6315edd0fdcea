/*
 * Represents an FTP site read from a DOM element or given directly, with the host name
 * upper-cased, and writes it back as a one-line site XML tag.
 */
package galreno.config;

import org.w3c.dom.Element;

public class FTPSite 
{
	String host = null;
	String userName = null;
	String password = null;

	public FTPSite(Element element)
	{
		this(
			element.getAttribute("name").trim(),
			element.getAttribute("user").trim(),
			element.getAttribute("password").trim()
			);
	}
	public FTPSite(String name, String user, String pass)
	{
		host = name.toUpperCase();
		userName = user;
		password = pass;
	}
	public String getHost() { return host;}
	public String getUser() { return userName;}
	public String getPassword() { return password;}
	public String getXML()
	{
		String returnString = "\r\n<site name=\""; 
		returnString += AppConfig.escapeXML(host) + "\"";
		if(userName != null && !userName.equalsIgnoreCase(""))
		{
			returnString += " user=\""+AppConfig.escapeXML(userName) + "\"";
		}
		// A site built from an element always has a non-null password, so an absent attribute is
		// written back as password="".
		if(password != null)
		{
			returnString += " password=\""+AppConfig.escapeXML(password) + "\"";
		}
		returnString +="/>";
		
		return returnString;
	}
}
