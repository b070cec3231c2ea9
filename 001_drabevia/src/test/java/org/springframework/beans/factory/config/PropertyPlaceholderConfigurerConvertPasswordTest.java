/*
 * Runs the configurer over a bean factory whose one definition uses placeholders for user and
 * password, then fetches the bean to see how each was resolved. Both keys hold the same text, yet
 * only the password comes back changed, so the conversion follows that placeholder and not the
 * value.
 */
package org.springframework.beans.factory.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;

public class PropertyPlaceholderConfigurerConvertPasswordTest {

	public static class DataSource {
		private String user;
		private String password;

		public void setUser(String user) {
			this.user = user;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}

	@Test
	public void resolvesBase64PasswordInBeanFactory() {
		DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
		GenericBeanDefinition def = new GenericBeanDefinition();
		def.setBeanClass(DataSource.class);
		def.getPropertyValues().add("user", "${jdbc.user}");
		def.getPropertyValues().add("password", "${jdbc.password}");
		factory.registerBeanDefinition("dataSource", def);

		Properties props = new Properties();
		props.setProperty("jdbc.user", "c2VjcmV0");
		props.setProperty("jdbc.password", "c2VjcmV0");
		PropertyPlaceholderConfigurerConvertPassword configurer = new PropertyPlaceholderConfigurerConvertPassword();
		configurer.setProperties(props);
		// Placeholders in the registered definition are replaced here, so this must run before
		// getBean creates the bean.
		configurer.postProcessBeanFactory(factory);

		DataSource ds = (DataSource) factory.getBean("dataSource");
		assertEquals("secret", ds.password);
		assertEquals("c2VjcmV0", ds.user);
	}
}
