package cn.com.drabevia.tools.dsr;

import cn.com.drabevia.tools.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DsrPacker {
	private int nDsrType;
	private int nStatus;
	private String sTradeCode;
	private long lTime;
	private long lCrc32;
	private List lstCommName;
	private Map mapComm;
	private byte[] byDsr;

	/**
	 * Construct a DsrPacker instance
	 */
	public DsrPacker() {
		nDsrType = 0;
		nStatus = 0;
		sTradeCode = "";
		lTime = 0;
		lCrc32 = 0;

		lstCommName = new ArrayList();
		mapComm = new HashMap();

		init();
	}

	/**
	 * Initialization
	 */
	public void init() {
		nDsrType = -1;
		nStatus = 0;
		lTime = -1;
		lCrc32 = -1;
		sTradeCode = StringTool.fillChar("", '\0', 9, false);
		lstCommName.clear();
		mapComm.clear();
	}

	/**
	 * Set the dynamic string type
	 * 
	 * @param nType
	 *            int
	 */
	public void setDsrType(int nType) {
		nDsrType = nType;
	}

	/**
	 * Get the dynamics string type
	 * 
	 * @return int
	 */
	public int getDsrType() {
		return nDsrType;
	}

	/**
	 * Set the dynamic string status
	 * 
	 * @param nStatus
	 *            The status (0 normal)
	 */
	public void setDsrStatus(int nStatus) {
		this.nStatus = nStatus;
	}

	/**
	 * Get the dynamic string status
	 * 
	 * @return -1err 0ok
	 */
	public int getDsrStatus() {
		return nStatus;
	}

	/**
	 * Set the dynamic string sending time
	 */
	public void setSendTime() {
		lTime = System.currentTimeMillis();
	}

	/**
	 * Get the dynamic string sending time
	 * 
	 * @return long
	 */
	public long getSendTime() {
		return lTime;
	}

	/**
	 * Set the transaction code
	 * 
	 * @param sTradeCode
	 *            sTradeCode
	 */
	public void setTradeCode(String sTradeCode) {
		this.sTradeCode = StringTool.fillChar(sTradeCode, '\0', 9, false);
	}

	/**
	 * get the transaction code
	 * 
	 * @return transaction code
	 */
	public String getTradeCode() {
		return sTradeCode.trim();
	}

	/**
	 * Add the return field
	 * 
	 * @param sCommName
	 *            Communication area's name
	 * @param sData
	 *            data
	 * @throws DsrAnalyzeException
	 *             DRS analysis class exception
	 */
	public void add(String sCommName, String sData) throws DsrAnalyzeException {
		if (!lstCommName.contains(sCommName)) {
			lstCommName.add(sCommName);
			mapComm.put(sCommName, new DsrCommField(sCommName));
		}
		DsrCommField CommField = (DsrCommField) mapComm.get(sCommName);
		CommField.add(sData);
	}

	/**
	 * Get the return field
	 * 
	 * @param sCommName
	 *            Communication area's name
	 * @param nPos
	 *            index
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 * @return String
	 */
	public String get(String sCommName, int nPos) throws DsrAnalyzeException {
		DsrCommField CommField = (DsrCommField) mapComm.get(sCommName);
		return CommField.get(nPos);
	}

	/**
	 * Get the Communications area field number
	 * 
	 * @param sCommName
	 *            sCommName
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 * @return int
	 */
	public int count(String sCommName) throws DsrAnalyzeException {
		DsrCommField CommField = (DsrCommField) mapComm.get(sCommName);
		if (CommField == null)
			throw new DsrAnalyzeException("未返回通讯区'" + sCommName + "'");
		return CommField.count();
	}

	/**
	 * Pack
	 * 
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 * @return the DRS
	 */
	public byte[] packData() throws DsrAnalyzeException {
		try {
			byte[] byComm = new byte[0];
			Iterator iter = lstCommName.iterator();
			while (iter.hasNext()) {
				String sCommName = (String) iter.next();
				DsrCommField CommField = (DsrCommField) mapComm.get(sCommName);
				byte[] byCommField = CommField.build();
				byComm = appendBytes(byComm, byCommField);
			}

			ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
			DataOutputStream outDataAll = new DataOutputStream(byteOutAll);

			setSendTime();
			outDataAll.writeInt((int) (lTime / 1000));
			outDataAll.write(sTradeCode.getBytes(), 0, sTradeCode.getBytes().length);

			outDataAll.write(new byte[30], 0, 30);

			outDataAll.write(byComm, 0, byComm.length);

			outDataAll.close();

			return byteOutAll.toByteArray();
		} catch (IOException e) {
			throw new DsrAnalyzeException("通讯区数据段转换为byte数组出错 : " + e);
		}
	}

	/**
	 * Pack
	 * 
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 * @return DRS
	 */
	public byte[] pack() throws DsrAnalyzeException {
		try {
			ByteArrayOutputStream byteOutAll = new ByteArrayOutputStream();
			DataOutputStream outDataAll = new DataOutputStream(byteOutAll);

			byte[] byComm = packData();

			outDataAll.writeInt(nDsrType);
			outDataAll.writeInt(nStatus);
			outDataAll.writeInt(getCrc32(byComm));

			outDataAll.write(new byte[20], 0, 20);

			outDataAll.writeInt(byComm.length);
			outDataAll.write(byComm, 0, byComm.length);

			byte[] byRet = byteOutAll.toByteArray();

			outDataAll.close();
			byteOutAll.close();

			return byRet;
		} catch (IOException e) {
			throw new DsrAnalyzeException("通讯区转换为byte数组出错 : " + e);
		}
	}

	/**
	 * Unpack
	 * 
	 * @param byData
	 *            byData
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 */
	public void unpackData(byte[] byData) throws DsrAnalyzeException {
		try {
			ByteArrayInputStream byteInAll = new ByteArrayInputStream(byData);
			DataInputStream inDataAll = new DataInputStream(byteInAll);

			lTime = inDataAll.readInt() * 1000L;

			byte[] byTradeCode = new byte[9];
			inDataAll.read(byTradeCode);
			sTradeCode = new String(byTradeCode);

			byte[] byReserved = new byte[30];
			inDataAll.read(byReserved);

			boolean bStop = false;
			while (!bStop) {
				byte[] byCommName = new byte[8];
				if (inDataAll.read(byCommName) < 0) {
					bStop = true;
					break;
				}
				String sCommName = new String(byCommName).trim();
				short nAreaField = inDataAll.readShort();

				DsrCommField CommField = new DsrCommField(sCommName);

				for (int i = 0; i < nAreaField; i++) {
					short nFieldLen = inDataAll.readShort();
					byte[] byFieldValue = new byte[nFieldLen];
					inDataAll.read(byFieldValue);
					String sFieldValue = new String(byFieldValue);
					CommField.add(sFieldValue);
				}

				lstCommName.add(sCommName);
				mapComm.put(sCommName, CommField);
			}
		} catch (IOException e) {
			throw new DsrAnalyzeException("数据段byte数组转换为通讯区出错 : " + e);
		}
	}

	/**
	 * Unpack
	 * 
	 * @param bySrc
	 *            原始byte数组
	 * @exception DsrAnalyzeException
	 *            DRS analysis class exception
	 */
	public void unpack(byte[] bySrc) throws DsrAnalyzeException {
		try {
			init();
			ByteArrayInputStream byteInAll = new ByteArrayInputStream(bySrc);
			DataInputStream inDataAll = new DataInputStream(byteInAll);

			nDsrType = inDataAll.readInt();
			nStatus = inDataAll.readInt();
			lCrc32 = inDataAll.readInt();

			byte[] byReserved = new byte[20];
			inDataAll.read(byReserved);
			int lLen = inDataAll.readInt();

			byte[] byText = new byte[lLen];
			inDataAll.read(byText);

			if (nStatus < 0)
				throw new DsrAnalyzeException("byte数组转换为通讯区出错 : " + new String(byText));

			unpackData(byText);
		} catch (IOException e) {
			throw new DsrAnalyzeException("byte数组转换为通讯区出错 : " + e);
		}

	}

	/**
	 * 添加数组
	 * 
	 * @param bySrc
	 *            原始数组
	 * @param byAdd
	 *            添加数组
	 * @return 添加数组後的byte数组
	 */
	public static byte[] appendBytes(byte[] bySrc, byte[] byAdd) {
		int nSrc = bySrc.length;
		int nAdd = byAdd.length;

		byte[] byRet = new byte[nSrc + nAdd];
		int i;
		for (i = 0; i < nSrc; i++)
			byRet[i] = bySrc[i];
		for (i = 0; i < nAdd; i++)
			byRet[(i + nSrc)] = byAdd[i];
		return byRet;
	}

	/**
	 * CRC
	 * 
	 * @param bySrc
	 *            source
	 * @return crc
	 */
	public int getCrc32(byte[] bySrc) {
		Crc32_Agree nCrc32 = new Crc32_Agree();
		return nCrc32.crc32(bySrc, 0, bySrc.length);
	}

	@Override
	public String toString() {
		StringBuffer sbRet = new StringBuffer();
		sbRet.append("Type = " + nDsrType + "\n");
		sbRet.append("Status = " + nStatus + "\n");
		sbRet.append("TradeCode = " + sTradeCode + "\n");
		sbRet.append("Sending Time = " + new Date(lTime) + "\n");
		int n = lstCommName.size();
		for (int i = 0; i < n; i++) {
			String sCommName = (String) lstCommName.get(i);
			DsrCommField CommField = (DsrCommField) mapComm.get(sCommName);
			sbRet.append(CommField.toString());
			sbRet.append("\n");
		}
		return sbRet.toString();
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			DsrPacker d = new DsrPacker();

			long lTime = System.currentTimeMillis();
			for (int i = 0; i < 1; i++) {
				d.init();
				d.setDsrType(4);
				d.setDsrStatus(0);
				d.setTradeCode("1100");
				d.add("21100001", "00000001");
				d.add("21100001", "00001");
				d.add("21100001", "8888");
				d.add("21100001", "20020923");

				d.add("COMM", "0");
				d.add("COMM", "0000");
				d.add("COMM", "0009");
				d.add("COMM", "20021");
				d.add("COMM", "示例公司");

				byte[] byRet = d.pack();
				System.out.println(StringTool.formatInHex(byRet, 16));

				d.unpack(byRet);
			}

			System.out.println("pack time = [" + (System.currentTimeMillis() - lTime) + "]");

			System.out.println(d.toString());
			System.out.println(d.get("COMM", 2));

		} catch (DsrAnalyzeException e) {
			e.printStackTrace();
		}
	}

}
