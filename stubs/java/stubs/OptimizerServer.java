/*
 * Stand-in for the optimizer server at balance-optimizer.example:8080 that ConfigureActivity
 * names. It is not that server: served by OperatorSites on this machine, it answers the method list
 * (optimizer.json) and each method's icon (the app's own placeholder art). The actions that the
 * list names are answered by OperatorSites with "balance":"N" from the same accounts.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class OptimizerServer {
	private OptimizerServer() {
	}

	/** Answers the method list and the icons; false leaves any other request to the sites. */
	static boolean handle(HttpExchange exchange, String path) throws IOException {
		if (!exchange.getRequestHeaders().getFirst("Host").startsWith("balance-optimizer.example")) {
			return false;
		}
		if (path.equals("/BalanceRobot/MethodsServlet")) {
			OperatorSites.reply(exchange, 200, "application/json; charset=utf-8",
					Files.readAllBytes(new File(OperatorSites.DIR, "optimizer.json").toPath()));
			return true;
		}
		if (path.startsWith("/BalanceRobot/icons/")) {
			File icon = new File("src/main/res/drawable", path.substring("/BalanceRobot/icons/".length()));
			OperatorSites.reply(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
			return true;
		}
		return false;
	}
}
