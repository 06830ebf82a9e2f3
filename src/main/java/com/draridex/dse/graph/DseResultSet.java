/*
 * Runs a graph statement or script on a session and prints the returned nodes to standard output,
 * one per line, followed by their count.
 */
package com.draridex.dse.graph;

import com.datastax.driver.dse.DseSession;
import com.datastax.driver.dse.graph.GraphNode;
import com.datastax.driver.dse.graph.GraphResultSet;
import com.datastax.driver.dse.graph.GraphStatement;
import com.datastax.driver.dse.graph.SimpleGraphStatement;

/**
 * @ClassName: DseResultSet
 * @Description: 获取数据集支持GraphStatement SimpleGraphStatement String
 * 
 */
public class DseResultSet {

	/**
	 * 执行GraphStatement或者SimpleGraphStatement或者String，返回GraphResultSet
	 * 
	 * @param session
	 * @param statement
	 * @return
	 */
	public GraphResultSet execute(DseSession session, Object statement) {
		GraphResultSet resultSet = null;
		if (statement instanceof GraphStatement) {
			resultSet = session.executeGraph((GraphStatement) statement);
		} else if (statement instanceof SimpleGraphStatement) {
			resultSet = session.executeGraph((SimpleGraphStatement) statement);
		} else if (statement instanceof String) {
			resultSet = session.executeGraph((String) statement);
		}
		// Null when the statement is of any other type, including null, so callers must check
		// before iterating.
		return resultSet;
	}

	/**
	 * 输出结果
	 * 
	 * @param result
	 */
	public void printIt(GraphResultSet result) {
		int count = 0;
		for (final GraphNode node : result) {
			System.out.println(node.toString());
			count++;
		}
		// For example, three nodes print "返回记录：3条".
		System.out.println("返回记录：" + count + "条");
	}
}
