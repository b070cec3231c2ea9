/*
 * Resolves Spring property placeholders, Base64-decoding the jdbc.password value before
 * substitution and returning every other placeholder's value unchanged.
 */
package org.springframework.beans.factory.config;

import cn.com.drabevia.util.Base64;

import java.util.Properties;

public class PropertyPlaceholderConfigurerConvertPassword
	extends PropertyPlaceholderConfigurer
{
	// jdbc.password is kept Base64-encoded in the properties and decoded here
	protected String resolvePlaceholder(String placeholder, Properties props)
	{
		if (placeholder.equals("jdbc.password"))
		{
			String pwd = props.getProperty(placeholder);
			// A missing or empty password skips decoding and is returned as found.
			if((pwd != null) && (!pwd.equals("")))
			{
				pwd = new String(Base64.decode(pwd));
				return pwd;
			}else
			{
				return props.getProperty(placeholder);
			}
		}
		return props.getProperty(placeholder);
	}

}
