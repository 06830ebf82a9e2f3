/*
 * A stand-in for a DSE server, which can't be had here: just enough of the native protocol v4 for
 * the DSE Java driver, with TinkerPop doing the graph work in a TinkerGraph per graph name.
 */
package dse;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;

import org.apache.tinkerpop.gremlin.groovy.jsr223.GremlinGroovyScriptEngine;
import org.apache.tinkerpop.gremlin.jsr223.JavaTranslator;
import org.apache.tinkerpop.gremlin.process.traversal.Bytecode;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONMapper;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONVersion;
import org.apache.tinkerpop.gremlin.structure.io.graphson.GraphSONXModuleV2d0;
import org.apache.tinkerpop.gremlin.structure.io.graphson.TypeInfo;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;
import org.apache.tinkerpop.shaded.jackson.databind.ObjectMapper;

/**
 * @ClassName: DseServer
 * @Description: DSE服务器替身，监听127.0.0.1:9042，给定用户名时要求认证
 * 
 */
public class DseServer {

	private static final ObjectMapper GRAPHSON_1 = GraphSONMapper.build().version(GraphSONVersion.V1_0).create()
			.createMapper();
	private static final ObjectMapper GRAPHSON_2 = GraphSONMapper.build().version(GraphSONVersion.V2_0)
			.typeInfo(TypeInfo.PARTIAL_TYPES).addCustomModule(GraphSONXModuleV2d0.build().create(false)).create()
			.createMapper();
	private static final String[] LOCAL = { "cluster_name", "partitioner", "data_center", "rack", "release_version",
			"host_id", "schema_version" };

	/**
	 * This stub answers system.local with one fixed row, unlike a real DSE node, which reports its
	 * own cluster name, data centre, rack and ids.
	 */
	private static final byte[][] LOCAL_ROW = { utf8("Stand-in"), null, utf8("dc1"), utf8("r1"), utf8("3.11.0"),
			new byte[16], new byte[16] };

	private final Map<String, TinkerGraph> graphs = new ConcurrentHashMap<>();
	private final GremlinGroovyScriptEngine engine = new GremlinGroovyScriptEngine();
	private final ServerSocket server = new ServerSocket();
	private final String credentials;

	public DseServer(String username, String password) throws IOException {
		credentials = username == null ? null : "\0" + username + "\0" + password;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", 9042));
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
	}

	public static void main(String[] args) throws IOException {
		new DseServer(null, null);
	}

	public void close() throws IOException {
		server.close();
	}

	/** A frame is [version][flags][short stream][opcode][int length][body]. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				byte[] header = new byte[5];
				in.readFully(header);
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				header[4] = answer(header, ByteBuffer.wrap(body), new DataOutputStream(reply));
				header[0] = (byte) 0x84;
				header[1] = 0;
				out.write(header, 0, 5);
				out.writeInt(reply.size());
				reply.writeTo(out);
			}
		} catch (IOException e) {
			// the client closed the connection
		}
	}

	private byte answer(byte[] header, ByteBuffer in, DataOutputStream out) throws IOException {
		if (header[0] != 4) {
			return error(out, 0x000A, "Invalid or unsupported protocol version");
		}
		switch (header[4]) {
		case 0x01: // STARTUP: READY or AUTHENTICATE
			if (credentials == null) {
				return 0x02;
			}
			writeString(out, "org.apache.cassandra.auth.PasswordAuthenticator");
			return 0x03;
		case 0x0F: // AUTH_RESPONSE: AUTH_SUCCESS
			if (!credentials.equals(bytes(in))) {
				return error(out, 0x0100, "Bad credentials");
			}
			out.writeInt(-1);
			return 0x10;
		case 0x05: // OPTIONS: SUPPORTED
			// OPTIONS gets an empty SUPPORTED map here, while a real node lists the options it
			// supports.
			out.writeShort(0);
			return 0x06;
		case 0x0B: // REGISTER: READY
			return 0x02;
		default: // QUERY
			return query(header[1], in, out);
		}
	}

	private byte query(int flags, ByteBuffer in, DataOutputStream out) throws IOException {
		Map<String, String> payload = new HashMap<>();
		for (int n = (flags & 0x04) != 0 ? in.getShort() : 0; n > 0; n--) {
			byte[] key = new byte[in.getShort()];
			in.get(key);
			payload.put(new String(key, StandardCharsets.UTF_8), bytes(in));
		}
		String query = bytes(in);
		// The consistency level is read and ignored, unlike a real node.
		in.getShort(); // consistency
		String parameters = (in.get() & 0x01) != 0 && in.getShort() > 0 ? bytes(in) : "{}";
		String language = payload.get("graph-language");
		List<byte[][]> rows = new ArrayList<>();
		if (language == null) {
			// the driver's own queries: one row for system.local, none for the others
			if (!query.contains("system.local")) {
				// Every driver query other than system.local gets zero rows in this stub, whereas
				// a real node returns its peers and schema tables.
				return rows(out, new String[0], rows);
			}
			rows.add(LOCAL_ROW);
			return rows(out, LOCAL, rows);
		}
		try {
			// Graphs are TinkerGraphs held only in memory, created on the first query for a name
			// and lost when the stub stops, unlike the stored graphs of a real DSE node.
			GraphTraversalSource g = graphs
					.computeIfAbsent(String.valueOf(payload.get("graph-name")), name -> TinkerGraph.open()).traversal();
			ObjectMapper mapper = GRAPHSON_2;
			Iterator<?> results;
			if (language.equals("bytecode-json")) {
				results = JavaTranslator.of(g).translate(GRAPHSON_2.readValue(query, Bytecode.class));
			} else {
				mapper = GRAPHSON_1;
				Bindings bindings = engine.createBindings();
				bindings.putAll(GRAPHSON_1.readValue(parameters, Map.class));
				bindings.put("g", g);
				results = IteratorUtils.asIterator(engine.eval(query, bindings));
			}
			while (results.hasNext()) {
				rows.add(new byte[][] { mapper.writeValueAsBytes(Collections.singletonMap("result", results.next())) });
			}
			return rows(out, new String[] { "gremlin" }, rows);
		} catch (Exception e) {
			return error(out, 0x2200, String.valueOf(e.getMessage()));
		}
	}

	/** A ROWS result of varchar columns, but for the uuid columns of system.local. */
	private static byte rows(DataOutputStream out, String[] columns, List<byte[][]> rows) throws IOException {
		out.writeInt(2);
		out.writeInt(0x0001); // one keyspace and table for all columns
		out.writeInt(columns.length);
		writeString(out, "system");
		writeString(out, "local");
		for (String column : columns) {
			writeString(out, column);
			out.writeShort(column.matches("host_id|schema_version") ? 0x000C : 0x000D);
		}
		out.writeInt(rows.size());
		for (byte[][] row : rows) {
			for (byte[] cell : row) {
				out.writeInt(cell == null ? -1 : cell.length);
				out.write(cell == null ? new byte[0] : cell);
			}
		}
		return 0x08;
	}

	private static byte error(DataOutputStream out, int code, String message) throws IOException {
		out.writeInt(code);
		writeString(out, message);
		return 0x00;
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeShort(utf8(value).length);
		out.write(utf8(value));
	}

	private static byte[] utf8(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	/** [bytes] or [long string]: an int length, -1 for null, then the UTF-8 bytes */
	private static String bytes(ByteBuffer in) {
		byte[] bytes = new byte[Math.max(in.getInt(), 0)];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
