/*
 * Loads an XML spreadsheet and sends one NATP message per subject code for each tax or finance
 * column and budget level that a row fills in. The constructor parses the file, and readData walks
 * the rows of the first worksheet, turning each row's cells into a map keyed by the names in
 * sColName. It then hands each map to buildData. buildData fills one Analyzer_Natp with the
 * fields, packs it and exchanges it with the host and port taken from system properties.
 */
package cn.com.drabevia.tools;

import cn.com.drabevia.fastxmltools.XmlTool;
import cn.com.drabevia.fastxmltools.XmlToolException;
import cn.com.drabevia.tools.natp.Analyzer_Natp;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SubCodeInserter {

	private XmlTool xtl = new XmlTool();
	// NATP主机地址及端口
	private String m_sHost = System.getProperty("subcode_host", "10.128.160.134");
	private int m_nPort = Integer.parseInt(System.getProperty("subcode_port", "7001"));
	/**
	 * Column order in the sheet; readData maps a cell position to a name by indexing this array.
	 */
	private String[] sColName = {"科目名称","科目代码","滞纳金科目","税","财","中央","市级","区级"};
	
	public SubCodeInserter(String sFileName) {
		this.init(sFileName);
	}
	
	protected boolean init(String sFileName) {
		try {
			xtl.xmlDocumentCreate(new File(sFileName));
			return true;
		} catch (XmlToolException e) {
			System.out.println("初始化科目代码表导入工具失败:"+e);
		}
		return false;
	}
	
	public boolean readData() {
		String sBaseDir = "/Workbook/Worksheet[1]/Table/Row";
		try {
			int nTotal = xtl.xmlCountElement(sBaseDir);
			System.out.println("科目代码表共有"+nTotal+"条记录");
			// Starting at 1 and querying row i+1 skips the first row, which holds the headings.
			for (int i=1; i<nTotal; i++) {
				Map mapValues = new HashMap();
				int nIndex = 0;
				int nCellNo = xtl.xmlCountElement(sBaseDir+"["+(i+1)+"]/Cell");
				// The last cell of each row is not read.
				for (int j=0; j<nCellNo-1; j++) {
					Map mapAttrs = xtl.xmlListElementAttrValue(sBaseDir+"["+(i+1)+"]/Cell["+(j+1)+"]");
					if (xtl.xmlCountElement(sBaseDir+"["+(i+1)+"]/Cell["+(j+1)+"]/Data")>0) {
						String sValue = xtl.xmlQueryElementValue(sBaseDir+"["+(i+1)+"]/Cell["+(j+1)+"]/Data");
						if (!mapAttrs.containsKey("ss:Index")) {
							mapValues.put(sColName[nIndex++], sValue);
						}
						else {
							// ss:Index is 1-based, so it also becomes the next zero-based
							// position. Example: Index 4 stores under sColName[3] "税", and the
							// next unindexed cell goes to sColName[4].
							nIndex = Integer.parseInt((String)mapAttrs.get("ss:Index"));
							mapValues.put(sColName[nIndex-1], sValue);
						}
					}
					else {
						// A cell without Data still takes up a column position.
						nIndex++;
					}
				}
				buildData(mapValues);
			}
			return true;
		} catch (XmlToolException e) {
			System.out.println("读取科目代码表数据失败:"+e);
		}
		return false;
	}
	
	private boolean buildData(Map mapValues) {
		try {
			Analyzer_Natp a = new Analyzer_Natp();
			//判断是否有滞纳金科目
			if (!mapValues.containsKey("滞纳金科目"))
				return false;
			//填充固定长度的域
			for (int i=0; i<3; i++) {
				// Only the late-fee subject is passed through StringTool.fill with '0' and width
				// 6.
				if (sColName[i].equals("滞纳金科目"))
					a.set(sColName[i], StringTool.fill((String)mapValues.get(sColName[i]), '0', 6, true));
				else
					a.set(sColName[i], (String)mapValues.get(sColName[i]) );
			}
			// Each message packs these fields. Each field is deleted when count shows it present
			// and then set again, so the values from the previous pass are replaced.
			for (int i=3; i<5; i++) {
				//依次寻找税、财科目
				if (mapValues.containsKey(sColName[i])) {
					//设置财税标志
					if (a.count("财税标志")>0)
						a.delete("财税标志");
					a.set("财税标志", (String)mapValues.get(sColName[i]));
					for (int j=5; j<8; j++) {
						if (mapValues.containsKey(sColName[j])) {
							//设置预算级次
							if (a.count("预算级次")>0)
								a.delete("预算级次");
							a.set("预算级次", StringTool.fill((String)mapValues.get(sColName[j]), '0', 2, true));
							//设置收支标志
							if (a.count("收支标志")>0)
								a.delete("收支标志");
							a.set("收支标志", "1");	//收入
							//设置科目类型
							if (a.count("科目类型")>0)
								a.delete("科目类型");
							a.set("科目类型", "1");	//正式科目
							
							// One message per pair of tax/finance column and budget level column
							// present. For example, 税 with 中央 and 市级 gives two sends, each
							// followed by a one-second pause.
							byte[] bySend = a.pack("81005","111","111111111","02002","00601","04685");
							System.out.println(new String(Analyzer_Natp.exchange(m_sHost,m_nPort,30000,bySend)));
							Thread.sleep(1000);
						}
					}
				}
			}
			return true;
		} catch (Exception e) {
			System.out.println("科目代码表导入到数据库失败:"+e);
		}
		return false;
	}
	
	public static void main(String[] args) {
		SubCodeInserter ins = new SubCodeInserter("./data/subcode.xml");
		ins.readData();
	}

}
