/*
 * Connects to a DSE server and opens a session on the graph named "example". It adds a "marko"
 * vertex through a Gremlin script string and a "vadas" vertex through a fluent traversal from
 * DseG. It then prints every vertex name through a statement built from a traversal, and finally
 * closes the cluster.
 */
package dse;

import com.datastax.driver.dse.DseCluster;
import com.datastax.driver.dse.DseSession;
import com.draridex.dse.graph.DseConnection;
import com.draridex.dse.graph.DseG;
import com.draridex.dse.graph.DseResultSet;
import com.draridex.dse.graph.DseStatement;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

/**
 * @ClassName: Example
 * @Description: 示例，连接dse/cluster.properties中的服务器
 * 
 */
public class Example {

	public static void main(String[] args) {
		DseCluster cluster = DseConnection.getInstance().getCluster();
		DseSession session = DseConnection.getInstance().getSession(cluster, "example");
		DseResultSet resultSet = new DseResultSet();
		DseStatement statement = new DseStatement();
		// The name is passed as the bound parameter "name" next to the script rather than written
		// into the query text.
		resultSet.printIt(resultSet.execute(session,
				statement.getSimpleStatement("g.addV('person').property('name', name)", "name", "marko")));
		GraphTraversalSource g = new DseG().g(session);
		// toList sends the traversal at once and prints the values of the vertex just added, e.g.
		// [vadas].
		System.out.println(g.addV("person").property("name", "vadas").values("name").toList());
		resultSet.printIt(resultSet.execute(session, statement.getStatement(g.V().values("name"))));
		DseConnection.getInstance().close(cluster);
	}
}
