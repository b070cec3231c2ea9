/*
 * Fills a bean from a packed name/value message. NatpHelper parses it with 2-byte lengths, then
 * each parsed name that is a writable property of the bean is converted to that property's type
 * and set.
 */
package cn.com.drabevia.tools.nnatp;

import org.apache.commons.beanutils.PropertyUtils;

public class NatpBeanConvertor implements BeanConvertor {

	/**
	 * One helper per convertor, whose maps are cleared by init at the start of each call.
	 */
	NatpHelper helper = new NatpHelper();

	@Override
	public void unmarshall(byte[] datas, Object bean) throws Exception {
		helper.init();
		helper.unpackData(datas);
		String[] names = helper.getNames();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			if (PropertyUtils.isWriteable(bean, name)) {
				byte[] bytesValue = helper.get(name);
				Class clazz = PropertyUtils.getPropertyType(bean, name);
				PropertyUtils.setSimpleProperty(bean, name, typeConvert(bytesValue, clazz));
			}
		}
	}

	/**
	 * Decodes text with the platform default charset, so bytes "42" for an int property become
	 * Integer 42. Types not listed yield null.
	 */
	private Object typeConvert(byte[] bytesValue, Class clazz) {
		// 现在只支持如下数据类型
		if (clazz == String.class) {
			return new String(bytesValue);
		} else if (clazz == int.class || clazz == Integer.class) {
			return new Integer(new String(bytesValue));
		} else if (clazz == long.class || clazz == Long.class) {
			return new Long(new String(bytesValue));
		} else if (clazz == byte[].class) {
			return bytesValue;
		} else if (clazz == boolean.class || clazz == Boolean.class) {
			return new Boolean(new String(bytesValue));
		}
		return null;
	}
}
