package cn.com.drabevia.fastxmltools;

import java.util.List;

/**
 * Lists are raw, so callers cast each element; single results come back as Object.
 */
public interface LXpathAPI {

	/**
	 * 根据给定的路径返回所有符合条件的节点
	 * 
	 * @param contextNode the context node
	 * @param pattern      路径表达式
	 * @return 所选择节点组成的队列
	 * @throws ElementNameInvalidException
	 * @throws AttrInvalidException
	 */
	public List selectNodes(Object contextNode, String pattern)
			throws ElementNameInvalidException, AttrInvalidException;

	/**
	 * 返回路径唯一确定的一个节点
	 * 
	 * @param contextNode the context node
	 * @param pattern      路径表达式
	 * @return 所选择的节点
	 * @throws ElementNameInvalidException
	 * @throws AttrInvalidException
	 */
	public Object selectSingleNode(Object contextNode, String pattern)
			throws ElementNameInvalidException, AttrInvalidException;

	/**
	 * Unlike the other methods, this one declares no checked exceptions.
	 */
	public List parseElements(List realPatternList, List patternArgList, int beginIndex);

	public List parseDir(String xmlDir)
			throws ElementNameInvalidException, AttrInvalidException;
}
