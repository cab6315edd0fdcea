/*
 * Describes a remote machine that is read from or written to a machine XML tag: the host is
 * upper-cased, the user and port are optional, and the autoLogin flag is stored as "1" or "0".
 */
package galreno.config;

import org.w3c.dom.Element;

public class Machine 
{
	String host = null;
	String userName = null;
	int port = 0;
	boolean autoLogin = false;
	boolean localEdit = false;
	boolean mouseSupport = false;

	public Machine(Element element)
	{
		this(
			element.getAttribute("name").trim(),
			element.getAttribute("user").trim(),
			element.getAttribute("port").trim(),
			false
			);

		try {
			String attribute = element.getAttribute("autoLogin");
			// Only the exact value "1" turns auto-login on; any other value leaves it false.
			if(attribute != null && attribute.equals("1")) autoLogin = true;
		} catch(Exception e){}
	}
	public Machine(String name, String user, String portNo, boolean aLogin)
	{
		host = name.toUpperCase();
		userName = user;
		autoLogin = aLogin;
		try {
			// A missing port attribute arrives as an empty string, fails to parse and becomes 0,
			// which getXML then leaves out.
			port = Integer.parseInt(portNo);
		}catch(Exception e){ port = 0;}
		
	}
	public String getHost() { return host;}
	public String getUser() { return userName;}
	public int getPort() { return port;}
	public boolean getAutoLogin() { return autoLogin; }
	public String getXML()
	{
		String returnString = "\r\n<machine name=\""; 
		returnString += AppConfig.escapeXML(host) + "\"";
		if(userName != null && !userName.equalsIgnoreCase(""))
		{
			returnString += " user=\""+AppConfig.escapeXML(userName) + "\"";
		}
		if(port != 0)
		{
			returnString += " port=\""+String.valueOf(port) + "\"";
		}
		String auto = "0";
		if(autoLogin) auto = "1";
		returnString += " autoLogin=\""+auto + "\"";

		returnString +="/>";
		
		return returnString;
	}
}
