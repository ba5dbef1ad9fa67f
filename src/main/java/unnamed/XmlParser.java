package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * kxml2's pull parser, keeping the name and attribute count of the current tag in public fields.
 */
public final class XmlParser extends KXmlParser
{
	public String tagName;
	public int attributeCount;

	public final int next() throws XmlPullParserException, IOException
	{
		int type = super.next();
		tagName = getName();
		attributeCount = getAttributeCount();
		return type;
	}
}
