/*
 * Gives a Gremlin traversal source bound to a session, whose traversals DseStatement can turn into
 * executable statements.
 */
package com.draridex.dse.graph;

import com.datastax.driver.dse.DseSession;
import com.datastax.dse.graph.api.DseGraph;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

/**
 * @ClassName: DseG
 * @Description: 获取GraphTraversalSource
 * 
 */
public class DseG {

    /**
     * 获取GraphTraversalSource
     * 
     * @param session
     * @return
     */
    public GraphTraversalSource g(DseSession session) {
        return DseGraph.traversal(session);
    }

}
