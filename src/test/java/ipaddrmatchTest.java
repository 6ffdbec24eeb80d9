/*
 * Checks that validate accepts four dotted numeric parts up to 255 and rejects host names, three
 * parts and a part of 256.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ipaddrmatchTest
{
	@Test
	public void validateacceptsdottedipv4only()
	{
		ipaddrmatch ipmatch = new ipaddrmatch();
		assertTrue(ipmatch.validate("127.0.0.1"));
		assertTrue(ipmatch.validate("255.255.255.0"));
		assertFalse(ipmatch.validate("alpha.test"));
		assertFalse(ipmatch.validate("1.2.3"));
		assertFalse(ipmatch.validate("10.0.256.1"));
	}
}
