package cn.com.drabevia.tools.nnatp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class NatpHelper {
	private ByteArrayOutputStream bout = new ByteArrayOutputStream();

	private DataOutputStream dout = new DataOutputStream(bout);

	// ordered HashMap,for field position maybe important
	private HashMap vars = new LinkedHashMap();

	// mark the repeat times of the same variable name
	private HashMap repeatVars = new HashMap();

	private boolean isToList;

	private boolean isByte;

	/**
	 * @param isToList
	 *            whether put the value of a var to a list
	 * @param isByte
	 *            the value of a list is byte[] or String
	 */
	public NatpHelper(boolean isToList, boolean isByte) {
		this.isToList = isToList;
		this.isByte = isByte;
	}

	public NatpHelper() {

	}

	/**
	 * list var
	 */
	private HashMap<String, ArrayList> listVars = new HashMap<String, ArrayList>();

	/**
	 * get value by name
	 * 
	 * @param name
	 *            result field name
	 * @return the value of field, if not exist then throw exception
	 * @throws Exception
	 *             if the field does not exist
	 */
	public byte[] get(String name) throws Exception {
		if (vars.containsKey(name)) {
			return (byte[]) vars.get(name);
		} else if (name.endsWith("[1]")) {
			String realName = name.substring(0, name.indexOf("[1]"));
			return get(realName);
		} else {
			throw new Exception("变量'" + name + "'不存在");
		}
	}

	/**
	 * get value by name, if the name is listvar ,then return List
	 * 
	 * @param name
	 *            result field name
	 * @return the value of field, if not exist then throw exception
	 * @throws Exception
	 *             if the field does not exist
	 */
	public Object getWhenList(String name) throws Exception {
		if (vars.containsKey(name)) {
			return (byte[]) vars.get(name);
		} else if (listVars.containsKey(name)) {
			return listVars.get(name);
		} else {
			throw new Exception("变量'" + name + "'不存在");
		}
	}

	/**
	 * whether the var name is available
	 * 
	 * @param name
	 *            var name
	 * @return boolean
	 */
	public boolean isAvalible(String name) {
		if (vars.containsKey(name)) {
			return true;
		} else if (name.endsWith("[1]")) {
			String realName = name.substring(0, name.indexOf("[1]"));
			return isAvalible(realName);
		} else {
			return false;
		}
	}

	/**
	 * get value by name and index
	 * 
	 * @param name
	 *            result field name
	 * @param index
	 *            the index position of same name field
	 * @return the value of field, if not exist then throw exception
	 * @throws Exception
	 *             if the field does not exist
	 */
	public byte[] get(String name, int index) throws Exception {
		String realName = name + "[" + index + "]";
		if (vars.containsKey(realName)) {
			return (byte[]) vars.get(realName);
		} else {
			throw new Exception("变量'" + realName + "'不存在");
		}
	}

	/**
	 * gather all field name contained in vars hashMap, and in listVars when
	 * isToList
	 * 
	 * @return all field name
	 */
	public String[] getNames() {
		if (!this.isToList) {
			String[] names = new String[vars.size()];

			int i = 0;
			for (Iterator iter = vars.entrySet().iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				names[i++] = (String) element.getKey();
			}
			return names;
		} else {
			String[] names = new String[vars.size() + this.listVars.size()];

			int i = 0;
			for (Iterator iter = vars.entrySet().iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				names[i++] = (String) element.getKey();
			}

			for (Iterator iter = listVars.entrySet().iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				names[i++] = (String) element.getKey();
			}
			return names;
		}
	}

	/**
	 * init paramter
	 */
	public void init() {
		vars.clear();
		repeatVars.clear();
		listVars.clear();
		/* 清空数据 */
		bout.reset();
	}

	public byte[] packData() throws Exception {
		return this.packData("2.0");
	}

	/**
	 * marshall data to NATP format
	 * 
	 * @param version
	 *            version of NATP, "3.0" uses a 1-byte name length and a
	 *            4-byte value length, others use 2-byte lengths
	 * @return packaged byte[] data
	 * @throws Exception
	 *             if writing the data fails
	 */
	public byte[] packData(String version) throws Exception {
		try {
			bout.reset();

			for (Iterator iter = vars.entrySet().iterator(); iter.hasNext();) {
				Map.Entry element = (Map.Entry) iter.next();
				String element1 = (String) element.getKey();
				byte[] value = this.get(element1);

				if (element1.lastIndexOf("[") > 0 && this.repeatVars.containsKey(element1.substring(0, element1.lastIndexOf("[")))) {
					element1 = element1.substring(0, element1.lastIndexOf("["));
				}

				byte[] name = element1.getBytes();

				if ("3.0".equals(version)) {
					dout.writeByte(name.length);
					dout.write(name);
					dout.writeInt(value.length);
					dout.write(value);
				} else {
					dout.writeShort(name.length);
					dout.write(name);
					dout.writeShort(value.length);
					dout.write(value);
				}
			}

			return bout.toByteArray();
		} catch (IOException e) {
			throw new Exception("转换数据为NATP格式异常", e);
		}
	}

	/**
	 * set a field value; a repeated name is stored as name[1], name[2], ...
	 * or collected into a list when isToList
	 * 
	 * @param name
	 *            field name
	 * @param value
	 *            field value
	 */
	public void set(String name, byte[] value) {

		if (!this.isToList) {
			if (this.repeatVars.containsKey(name)) {
				int index = ((Integer) this.repeatVars.get(name)).intValue();
				this.repeatVars.put(name, new Integer(++index));
				vars.put(name + "[" + index + "]", value);
				return;
			}
			if (vars.containsKey(name)) {
				repeatVars.put(name, new Integer(2));

				byte[] old = (byte[]) vars.get(name);

				HashMap hm = new LinkedHashMap();
				for (Iterator iter = vars.entrySet().iterator(); iter.hasNext();) {
					Map.Entry element = (Map.Entry) iter.next();
					String key = (String) element.getKey();
					if (key.equals(name)) {
						hm.put(name + "[1]", old);
					} else {
						hm.put(key, vars.get(key));
					}
				}
				vars.clear();
				vars.putAll(hm);
				vars.put(name + "[2]", value);
				hm.clear();
			} else {
				vars.put(name, value);
			}
			return;
		} else {
			if (this.listVars.containsKey(name)) {
				if (isByte) {
					this.listVars.get(name).add(value);
				} else {
					this.listVars.get(name).add(new String(value));
				}
			} else if (vars.containsKey(name)) {
				ArrayList list = new ArrayList();
				if (isByte) {
					list.add(vars.get(name));
					list.add(value);
				} else {
					list.add(new String((byte[]) vars.get(name)));
					list.add(new String(value));
				}
				listVars.put(name, list);
				vars.remove(name);
			} else {
				vars.put(name, value);
			}
		}

	}

	/**
	 * 从startPos开始得到数据长度为len的数据
	 * 
	 * @param data
	 *            data
	 * @param start
	 *            start position
	 * @param len
	 *            data length to be parsed
	 * @param version
	 *            version of NATP, "3.0" uses a 1-byte name length and a
	 *            4-byte value length, others use 2-byte lengths
	 * @throws Exception
	 *             if reading the data fails
	 */
	public void unpackData(byte[] data, int start, int len, String version) throws Exception {
		// 数据回收
		vars.clear();
		repeatVars.clear();
		listVars.clear();

		int startPos = start >= 0 ? start : 0;
		ByteArrayInputStream bin = new ByteArrayInputStream(data, startPos, len > 0 ? len : data.length - startPos);
		DataInputStream din = new DataInputStream(bin);
		try {
			// unmarshall all data
			while (din.available() > 0) {
				// 从二进制流到对象
				byte[] byName;

				int nLen;
				String sName;
				byte[] byValue;

				if ("3.0".equals(version)) {
					nLen = din.readUnsignedByte();
					byName = new byte[nLen];
					din.read(byName);
					sName = new String(byName);

					nLen = din.readInt();
					byValue = new byte[nLen];
					din.read(byValue);

					this.set(sName, byValue);
				} else {
					nLen = din.readShort();
					byName = new byte[nLen];
					din.read(byName);
					sName = new String(byName);

					nLen = din.readShort();
					if (nLen < 0) {
						nLen += 65536;
					}

					byValue = new byte[nLen];
					din.read(byValue);
					this.set(sName, byValue);
				}
			}
			bin.close();
			din.close();
		} catch (IOException e) {
			throw new Exception(e);
		}
	}

	/**
	 * 将收到的二进制包根据NATP的格定重新拆包
	 * 
	 * @param data
	 *            byte array data package
	 * @throws Exception
	 *             if reading the data fails
	 */
	public void unpackData(byte[] data) throws Exception {
		/* 将收到的二进制包根据NATP的格定重新拆包 */
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream din = new DataInputStream(bin);
		try {
			while (din.available() > 0) {
				int nLen = din.readShort();
				byte[] byName = new byte[nLen];
				din.read(byName);
				String sName = new String(byName);

				nLen = din.readShort();
				if (nLen < 0) {
					nLen += 65536;
				}
				byte[] byValue = new byte[nLen];
				din.read(byValue);
				this.set(sName, byValue);
			}
		} catch (IOException e) {
			throw new Exception(e);
		} finally {
			bin.close();
			din.close();
		}
	}

	public HashMap getRepeatVars() {
		return repeatVars;
	}
}
