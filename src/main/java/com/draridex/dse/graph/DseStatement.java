/*
 * Builds the statements that DseResultSet.execute runs, either from a Gremlin traversal (such as
 * one from DseG's source) or from a script string, optionally with one named String parameter.
 * Null arguments raise NullPointerException with a message naming the argument instead of
 * producing a statement.
 */
package com.draridex.dse.graph;

import com.datastax.driver.dse.graph.GraphStatement;
import com.datastax.driver.dse.graph.SimpleGraphStatement;
import com.datastax.dse.graph.api.DseGraph;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;

/**
 * @ClassName: DseStatement
 * @Description: 构建GraphStatement SimpleGraphStatement
 * 
 */
public class DseStatement {

	/**
	 * 把Traversal封装成GraphStatement
	 * 
	 * @param traversal
	 * @return
	 */
	public GraphStatement getStatement(GraphTraversal traversal) {
		if (traversal != null) {
			// The traversal is converted into a statement object here rather than executed.
			return DseGraph.statementFromTraversal(traversal);
		} else {
			throw new NullPointerException("GraphTraversal traversal value is null. please check its parameters");
		}
	}

	/**
	 * 根据Cql或者Gremlin脚本获取SimpleGraphStatement
	 * 
	 * @param queryStr
	 * @return
	 */
	public SimpleGraphStatement getSimpleStatement(String queryStr) {
		if (queryStr != null) {
			return new SimpleGraphStatement(queryStr);
		} else {
			throw new NullPointerException("SimpleGraphStatement queryStr is null. please check its parameters");
		}

	}

	/**
	 * 根据Cql或者Gremlin脚本获取SimpleGraphStatement
	 * 
	 * @param queryStr
	 * @param paramKey
	 * @param paramValue
	 * @return
	 */
	public SimpleGraphStatement getSimpleStatement(String queryStr, String paramKey, String paramValue) {
		// Arguments are checked in the order query, key, value, and the first null one decides the
		// message; with both key and value null, the error names paramKey.
		if (queryStr != null) {
			if (paramKey != null) {
				if (paramValue != null) {
					// Binds a single parameter that the script refers to by name; for example key
					// "name" with value "x" lets the script use name as "x".
					return new SimpleGraphStatement(queryStr).set(paramKey, paramValue);
				} else {
					throw new NullPointerException(
							"SimpleGraphStatement paramValue is null. please check its parameters");
				}
			} else {
				throw new NullPointerException("SimpleGraphStatement paramKey is null. please check its parameters");
			}
		} else {
			throw new NullPointerException("SimpleGraphStatement queryStr is null. please check its parameters");
		}

	}

}
