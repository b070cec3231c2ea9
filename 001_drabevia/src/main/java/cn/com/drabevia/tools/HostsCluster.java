/*
 * Picks one host and port from a list of servers, dropping entries whose TCP port does not accept
 * a connection. setHost fills two parallel lists, host names and ports, that stay aligned by
 * index. Weight is expressed as repeated entries. randHost reads m_nSize as the count of usable
 * entries, draws random indexes until a reachable server is found, and stores the result in
 * m_sHost and m_nPort for getHost and getPort. Callers must run randHost before reading those two
 * getters, or they get null and 0.
 */
package cn.com.drabevia.tools;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * cn.com.drabevia.tools
 * HostsCluster.java
 * 简单看看hostcluster类，在socket的集群中选取一个host
*/
public class HostsCluster {
    
    /** 
     * <p>初始化<b></b></p>
     */
    public void init(){
        // The lists are cleared and the size goes back to 0.
        m_lsHost.clear();
        m_lsPort.clear();
        setSize(0);
    }

    /** 
     * <p>设置集群中的服务器地址<b></b></p>
     * @param sHost String
     * @param nPort int
     * @return boolean
     */
    public boolean setHost(String sHost,int nPort){
        // Empty or null hosts and non-positive ports are rejected before any list is touched, so
        // both lists always grow together.
        if( null==sHost || sHost.equals("") || nPort<=0 )
            return false;
        
        m_lsHost.add(sHost);
        m_lsPort.add(new Integer(nPort));
        // m_nSize must track the list length, because randHost uses it as the bound for its random
        // index.
        setSize( m_lsHost.size() );
        
        m_Logger.debug("添加服务器地址、端口到集群中"+" m_lsHost.size()["+m_lsHost.size()+"]");
        return true;
    }
    
       
    /** 
     * <p>设置集群中的服务器地址<b>设置服务器权重,通过列表方式实现，最好不要超过10，即生成10个服务器地址对象</b></p>
     * @param sHost String
     * @param nPort int
     * @param nWeight servers的权重，大于0有效
     * @return boolean
     */    
    public boolean setHost(String sHost,int nPort,int nWeight){
        if( null==sHost || sHost.equals("") || nPort<=0 || nWeight<=0 )
            return false;        
        // Weight becomes repetition: weight 3 adds three identical entries, so against one
        // weight-1 server it is drawn with probability 3 of 4.
        for(int i=0;i<nWeight;i++){
            m_lsHost.add(sHost);
            m_lsPort.add(new Integer(nPort)); 
        }
        setSize( m_lsHost.size() );
        
        m_Logger.debug("添加服务器地址、端口到集群中2"+" m_lsHost.size()["+m_lsHost.size()+"]");
        return true;        
    }
    
    /** 
     * <p>设置服务器个数<b>最好由外界设置</b></p>
     * public 
     * @param nSize int
     */
    public void setSize(int nSize){
        m_Logger.debug("设置服务器个数 setSize["+nSize+"]");
        // The value is stored as given and not checked against the list length, which randHost
        // uses as its index bound.
        m_nSize = nSize;
    } 
    
    /** 
     * <p>获取服务器个数<b></b></p>
     * public 
     * @return int
     */
    public int getSize(){
    	m_Logger.debug("获取服务器个数 getSize["+m_nSize+"]");
        return m_nSize ;
    }

    
    /** 
     * <p>随机获取服务器<b>如果服务器只有一个，那么直接返回，否则随机返回服务器</b></p>
     * public 
     */
    public void randHost(){
        // An empty cluster leaves m_sHost and m_nPort unchanged.
        if( this.m_nSize<=0 )
            return;
        
        //如果主机不通，则将其从主机列表中移除
        for(int i=0;i<this.m_nSize;i++){  
            
            //产生随机机
            int nId = m_rand.nextInt(this.m_nSize);         
            m_sHost = (String)m_lsHost.get(nId);
            m_nPort = ((Integer)m_lsPort.get(nId)).intValue();   
            
            m_Logger.debug("产生随机主机 m_sHost:["+m_sHost+"]"+"m_nPort:["+m_nPort+"]");
            
            //主机为（剩）一个时，不进行主机诊断
            if (m_nSize == 1) {
                m_Logger.debug("可选主机只有(剩)一个，不进行诊断");
                return;
            }
            
            //主机健康诊断开始
            m_Logger.debug("主机健康诊断开始.");
            System.out.println("主机健康诊断开始.");
            
            //判断：该主机是否可用
            boolean bResult = hostHealthAnalyzer( m_sHost,m_nPort);
            if (!bResult) {
                m_Logger.error("主机连接失败["+m_sHost+":"+m_nPort+"]从余下的集群中选择另一主机.");
                             
                String sHost = "";
                int nPort =0;
                //移除已确定宕机的主机列表
                int nCount = this.m_nSize;                  
                // Every entry with the same host and port is removed, including weighted copies.
                // The j-- revisits the index that now holds the next element. Example: weight-3
                // host A plus host B gives size 4; if A fails, size drops to 1 and B is returned
                // unchecked on the next pass.
                for(int j=0;j<this.m_nSize;j++){
                    sHost = (String)m_lsHost.get(j);
                    nPort = ((Integer)m_lsPort.get(j)).intValue();
                    //相同IP，相同Port视为相同服务器
                    if (nPort == m_nPort) {
                        if (sHost.equals(m_sHost)) {
                            m_lsHost.remove(j);
                            m_lsPort.remove(j);
                            m_nSize--;
                            j--;
                        }
                    }
                }
                //随机选择主机
                i=i-1; 
                m_Logger.debug("主机健康诊断结束.");             
                continue;
            }   
            // A reachable host was found, so it stays selected.
            break;
        }
    }

    /* （非 Javadoc）是测试主机随机
     * <p>Title: main</p>
     * @param argvs
     */
    public static void main(String[] argvs){
        HostsCluster ttt = new HostsCluster();
        
        ttt.init();
        // The lists are filled directly, bypassing setHost, so m_nSize must be set by hand below.
        // The same address with five ports counts as five servers, because removal matches host
        // and port together.
        ttt.m_lsHost.add(0,"203.0.113.22");
        ttt.m_lsHost.add(1,"203.0.113.22");
        ttt.m_lsHost.add(2,"203.0.113.22");
        ttt.m_lsHost.add(3,"203.0.113.22");
        ttt.m_lsHost.add(4,"203.0.113.22");
        
        ttt.m_lsPort.add(0,new Integer(8000));
        ttt.m_lsPort.add(1,new Integer(8500));
        ttt.m_lsPort.add(2,new Integer(8200));
        ttt.m_lsPort.add(3,new Integer(8300));
        ttt.m_lsPort.add(4,new Integer(8400));
        for(int i=0;i<5;i++){
            System.out.println("第"+i+"个:["+ttt.m_lsHost.get(i)+"]"+((Integer)ttt.m_lsPort.get(i)).intValue());
        }
        
        ttt.m_nSize = 5;
        System.out.println("开始...");
        ttt.randHost();
        System.out.println("结束");
        
    }

    /** 
     * <p>健康诊断器<b></b></p>
     * public 
     * @param sHost String
     * @param iPort int
     * @return boolean
     */
    public boolean hostHealthAnalyzer(String sHost,int iPort) {
      boolean result = true;
      try {
         // Creating the socket connects at once; failing to resolve or connect maps to false, and
         // a successful connection is closed straight away.
         Socket s = new Socket(sHost, iPort);
         s.close();
       } catch (UnknownHostException e) {
           result = false;
       } catch (IOException e) {
           result = false;
       }
       return result;
    }

    /** 
     * <p>获取主机<b></b></p>
     * public 
     * @return String
     */
    public String getHost(){
        return this.m_sHost;
    }

    /** 
     * <p>取得端口<b></b></p>
     * public 
     * @return int
     */
    public int getPort(){
        return this.m_nPort;
    }
    
    /**
     * Holds host names; index i pairs with index i of m_lsPort.
     */
    private List    m_lsHost = new ArrayList(); //host列表
    private List    m_lsPort = new ArrayList(); //port列表
    private Random  m_rand = new Random();      //随机的主机位置
    /**
     * Can be smaller than the lists only until setHost or randHost resynchronise it.
     */
    private int     m_nSize=0;                  //主机位置最大上限
    private String  m_sHost;                    //主机
    private int     m_nPort;                    //端口
    
    //LOG日志       
    private Log m_Logger = LogFactory.getLog(HostsCluster.class);      

}
