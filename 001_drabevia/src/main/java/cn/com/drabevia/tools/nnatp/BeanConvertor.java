/*
 * Contract for filling an object's properties from a packed byte message.
 */
package cn.com.drabevia.tools.nnatp;

public interface BeanConvertor {

	public void unmarshall(byte[] datas, Object bean) throws Exception;

}
