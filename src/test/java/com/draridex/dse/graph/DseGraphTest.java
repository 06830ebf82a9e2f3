package com.draridex.dse.graph;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseSession;

import dse.DseServer;

/**
 * @ClassName: DseGraphTest
 * @Description: 通过stubs/下的DSE服务器替身测试每个公开调用
 * 
 */
public class DseGraphTest {

	/** Written over the shipped file: target/test-classes comes first on the test classpath. */
	private static final File SETTINGS = new File("target/test-classes/dse/cluster.properties");
	/**
	 * The field is static and reassigned by securityChecksPassword, so later tests still find an
	 * open server that has no credentials.
	 */
	private static DseServer server;
	private final DseConnection connection = DseConnection.getInstance();
	private final DseResultSet resultSet = new DseResultSet();
	private final DseStatement statement = new DseStatement();

	@BeforeClass
	public static void startServer() throws IOException {
		// A null username makes the server answer STARTUP with READY, so no authentication takes
		// place.
		server = new DseServer(null, null);
	}

	@After
	public void removeSettings() {
		// delete just returns false when the test wrote no settings.
		SETTINGS.delete();
	}

	private static void settings(String... lines) throws IOException {
		SETTINGS.getParentFile().mkdirs();
		Files.write(SETTINGS.toPath(), asList(lines));
	}

	private long count(DseSession session) {
		// Counts the vertices of the graph the session is bound to, through a Gremlin script.
		return resultSet.execute(session, statement.getSimpleStatement("g.V().count()")).one().asLong();
	}

	@Test
	public void jobsRunThroughSessionOnNamedGraphs() throws Exception {
		DseCluster cluster = connection.getCluster();
		DseSession session = connection.getSession(cluster, "a");
		resultSet.execute(session,
				statement.getSimpleStatement("g.addV('person').property('name', name)", "name", "x"));
		GraphTraversalSource g = new DseG().g(session);
		// iterate is required because a traversal is lazy and would otherwise add nothing.
		g.addV("person").property("name", "y").iterate();
		// order makes the comparison independent of the order in which the vertices were stored.
		assertEquals(asList("x", "y"), g.V().values("name").order().toList());
		assertEquals(2, resultSet.execute(session, statement.getStatement(g.V().count())).one().asLong());
		// The server keeps one graph per name, so "b" is empty while a second session on "a" sees
		// both vertices.
		assertEquals(0, count(connection.getSession(cluster, "b")));
		assertEquals(2, count(connection.getSession(cluster, "a")));
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures what printIt writes so it can be compared; the real stdout is put back before
		// the assertion.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		resultSet.printIt(resultSet.execute(session, "g.V().values('name').order()"));
		// The Groovy script "[]" yields no results, so only the count line "0" is printed.
		resultSet.printIt(resultSet.execute(session, "[]"));
		System.setOut(stdout);
		assertEquals("\"x\"\n\"y\"\n返回记录：2条\n返回记录：0条\n", printed.toString("UTF-8"));
		connection.close(session);
		assertTrue(session.isClosed());
		// Closing twice, closing a String and closing null must all pass without an exception.
		connection.close(cluster);
		connection.close(cluster);
		connection.close("x");
		connection.close(null);
		assertTrue(cluster.isClosed());
		// A closed cluster gives a null session, as a null cluster does.
		assertNull(connection.getSession(cluster));
		assertNull(connection.getSession(null));
	}

	@Test
	public void getClusterNeedsIpAndSecurity() throws IOException {
		// Settings with only ip, or only security, give no cluster.
		settings("ip=127.0.0.1");
		assertNull(connection.getCluster());
		settings("security=false");
		assertNull(connection.getCluster());
	}

	@Test
	public void securityChecksPassword() throws Exception {
		// Only one server can bind port 9042, so the open one is closed first.
		server.close();
		DseServer secure = new DseServer("cassandra", "secret");
		try {
			settings("ip=127.0.0.2,127.0.0.1", "security=true", "username=cassandra", "password=secret");
			DseCluster cluster = connection.getCluster();
			assertEquals(0, count(connection.getSession(cluster)));
			connection.close(cluster);
			settings("ip=127.0.0.1", "security=true", "username=cassandra", "password=wrong");
			DseCluster refused = connection.getCluster();
			// getCluster still returns a cluster; the wrong password fails only when getSession
			// connects and the server replies "Bad credentials".
			assertThrows(AuthenticationException.class, () -> connection.getSession(refused));
			connection.close(refused);
		} finally {
			secure.close();
			server = new DseServer(null, null);
		}
	}

	private static String message(ThrowingRunnable runnable) {
		// Takes the second space-separated word of the NullPointerException message, which names
		// the argument.
		return assertThrows(NullPointerException.class, runnable).getMessage().split(" ")[1];
	}

	@Test
	public void statementsRejectTheFirstNull() {
		assertEquals("traversal", message(() -> statement.getStatement(null)));
		assertEquals("queryStr", message(() -> statement.getSimpleStatement(null)));
		assertEquals("queryStr", message(() -> statement.getSimpleStatement(null, null, null)));
		// The key is reported even though the value is null too, because the checks run in
		// parameter order.
		assertEquals("paramKey", message(() -> statement.getSimpleStatement("q", null, null)));
		assertEquals("paramValue", message(() -> statement.getSimpleStatement("q", "k", null)));
		// A null session gives null rather than an exception, whatever the statement is.
		assertNull(resultSet.execute(null, 1));
		assertNull(resultSet.execute(null, null));
	}
}
