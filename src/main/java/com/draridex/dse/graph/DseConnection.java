/*
 * Builds a DSE cluster client from the classpath file dse/cluster.properties, opens sessions on
 * it, optionally setting a graph name, and closes clusters or sessions. One shared instance serves
 * all callers. The expected order is getCluster, then getSession with that cluster, then close on
 * the session and the cluster. getCluster re-reads the file and builds a new cluster on every
 * call, returning null if anything fails, and getSession returns null for a null or closed
 * cluster, so a failed build simply yields null through both.
 */
package com.draridex.dse.graph;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseSession;
import com.datastax.driver.dse.auth.DsePlainTextAuthProvider;
import com.draridex.framework.util.PropertyUtil;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DSE数据库连接连接服务
 */
public class DseConnection {

    private Logger logger = LoggerFactory.getLogger(DseConnection.class);

    /** 默认读取的配置文件 */
    private static final String DSE_CLUSTER_PROP_PATH = "dse/cluster.properties";
    /**
     * Value is a comma-separated list of contact points; "a,b" becomes two entries, and spaces
     * around commas are not trimmed.
     */
    private static final String DSE_CLUSTER_CONNECTION_IP = "ip";
    /** 连接是否需要用户名密码 */
    private static final String DSE_CLUSTER_CONNECTION_SECURITY = "security";
    private static final String DSE_CLUSTER_CONNECTION_USERNAME = "username";
    private static final String DSE_CLUSTER_CONNECTION_PASSWORD = "password";

    /**
     * 禁止用户直接使用构造方法
     */
    private DseConnection() {
        super();
    }

    /**
     * 实例
     */
    private static class Singleton {
        /**
         * Created when the holder class is first loaded, which happens on the first getInstance
         * call; class initialization makes this happen once.
         */
        private static final DseConnection instance = new DseConnection();
    }

    /**
     * 获得DseConnection实例，单例模式
     * 
     * @return
     */
    public static DseConnection getInstance() {
        return Singleton.instance;
    }

    /**
     * Each call returns a new cluster that the caller owns and must close; any exception,
     * including a missing key, is logged and turns into a null return.
     */
    public synchronized DseCluster getCluster() {
        DseCluster cluster = null;
        try {
            Map<String, String> cluster_configs =
                    PropertyUtil.readPropertiesFileMap(DSE_CLUSTER_PROP_PATH);
            String[] ip_address = cluster_configs.get(DSE_CLUSTER_CONNECTION_IP).split(",");
            logger.info("Dse connection ip address [{}]", Arrays.asList(ip_address));
            // Only the exact text "true" enables username/password authentication; any other value
            // builds without credentials, and a missing key throws and yields null.
            boolean security = cluster_configs.get(DSE_CLUSTER_CONNECTION_SECURITY).equals("true");
            if (security) {
                String username = cluster_configs.get(DSE_CLUSTER_CONNECTION_USERNAME);
                String password = cluster_configs.get(DSE_CLUSTER_CONNECTION_PASSWORD);
                AuthProvider authProvider = new DsePlainTextAuthProvider(username, password);
                cluster = DseCluster.builder().addContactPoints(ip_address).withAuthProvider(authProvider).build();
            } else {
                cluster = DseCluster.builder().addContactPoints(ip_address).build();
            }
        } catch (Exception e) {
            logger.error("Dse cluster build failed", e);
             if (cluster != null && !cluster.isClosed()) {
                cluster.close();
            }
        }
        return cluster;
    }

    /**
     * 获得DseSession
     * 
     * @param cluster
     * @return
     * @throws Exception
     */
    public synchronized DseSession getSession(DseCluster cluster) throws Exception {
        // A null graph name leaves the graph options unchanged.
        return getSession(cluster, null);
    }

    /**
     * 获得DseSession
     * 
     * @param cluster
     * @param graphName
     * @return
     */
    public synchronized DseSession getSession(DseCluster cluster, String graphName) {
        // This lets a null from a failed getCluster pass through without throwing.
        if (cluster == null || cluster.isClosed()) {
            return null;
        }

        DseSession session = cluster.connect();
        if (graphName != null) {
            // The name is stored in the cluster's configuration, so it applies to every session of
            // that cluster, not only this one.
            session.getCluster().getConfiguration().getGraphOptions().setGraphName(graphName);
        }
        return session;
    }

    /**
     * 关闭DseCluster连接或DseSession连接
     * 
     * @param obj
     */
    public void close(Object obj) {
        // Any other type is ignored, and objects that are already closed are skipped.
        if (obj != null) {
            if (obj instanceof DseCluster && !((DseCluster) obj).isClosed()) {
                ((DseCluster) obj).close();
            }

            if (obj instanceof DseSession && !((DseSession) obj).isClosed()) {
                ((DseSession) obj).close();
            }
        }
    }

}
