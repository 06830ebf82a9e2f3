package com.draridex.dse.graph;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.datastax.driver.dse.DseCluster;

/**
 * @ClassName: DseConnectionTest
 * @Description: 测试DseConnection，配置文件可写到target/test-classes覆盖默认配置
 * 
 */
public class DseConnectionTest {

    /** target/test-classes comes before target/classes on the test classpath */
    static final File SETTINGS = new File("target/test-classes/dse/cluster.properties");

    static void settings(String... lines) throws Exception {
        SETTINGS.getParentFile().mkdirs();
        Files.write(SETTINGS.toPath(), Arrays.asList(lines));
    }

    @After
    public void removeSettings() {
        SETTINGS.delete();
    }

    @Test
    public void getClusterReadsShippedSettings() {
        DseCluster cluster = DseConnection.getInstance().getCluster();
        assertNotNull(cluster);
        DseConnection.getInstance().close(cluster);
    }

    @Test
    public void getClusterWithoutSecurityKeyIsNull() throws Exception {
        settings("ip=127.0.0.1");
        assertNull(DseConnection.getInstance().getCluster());
    }
}
