/**
 * Tells a host that is an IP address (dotted IPv4) from a host name.
 */
public class ipaddrmatch
{
	// true when the host has four dot-separated parts, each a number from 0 to 255
	public boolean validate(String host)
	{
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) return false;
		for (String p : parts)
		{
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) return false;
		}
		return true;
	}
}
