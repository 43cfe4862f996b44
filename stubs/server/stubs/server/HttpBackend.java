/*
 * Stand-in for the app's backend (HTTP, port 35000): POST /QuickTyre/user/userAction.php with the
 * form field "data" (the JSON GetCommand builds, "type" choosing the command), answered
 * {"code":..,"message":..}; GET /QuickTyre/agreement.html, price.html, news.html, notice.html.
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

class HttpBackend implements HttpHandler {
	static final int PORT = 35000;

	private final ServerState state;
	private final String host;
	private HttpServer server;
	private ExecutorService executor;

	HttpBackend(ServerState state, String host) {
		this.state = state;
		this.host = host;
	}

	void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, PORT), 0);
		server.createContext("/QuickTyre/", this);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	void stop() {
		if (server != null)
			server.stop(0);
		if (executor != null) {
			executor.shutdownNow();
			try {
				executor.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equals(ex.getRequestMethod()) && path.equals("/QuickTyre/user/userAction.php")) {
				String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String data = null;
				for (String pair : form.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals("data"))
						data = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
				JsonObject answer;
				try {
					answer = state.command(JsonParser.parseString(data).getAsJsonObject(), host);
				} catch (RuntimeException e) {
					answer = new JsonObject();
					answer.addProperty("code", 0);
					answer.addProperty("message", "请求格式错误");
				}
				send(ex, 200, "application/json; charset=utf-8", ServerState.asciiJson(answer));
			} else if ("GET".equals(ex.getRequestMethod())
					&& state.pages.containsKey(path.substring("/QuickTyre/".length()))) {
				send(ex, 200, "text/html; charset=utf-8", state.pages.get(path.substring("/QuickTyre/".length())));
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "not found");
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
