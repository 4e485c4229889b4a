/*
 * Stand-in for the relay server that is wired to the alarm panel (dsc.ntcom.example:8081) and for
 * the push registration server (GCMCommonUtilities.SERVER_URL, port 80), both on 127.0.0.1;
 * stubs/hosts points dsc.ntcom.example there.
 *
 *   java stubs/PanelServer.java EMAIL PASSWORD      (port 80 wants root)
 *
 * Whoever runs it plays the panel: each line typed here goes to the app as one message
 * (LED + 12 digits, D, OFFLINE, CONNECTING, ...). Every line the app sends is printed, and so is
 * each registration or unregistration posted to the registration server.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PanelServer {
	private static volatile Socket app;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/PanelServer.java EMAIL PASSWORD");
			System.exit(2);
		}
		String login = "X" + args[0] + "|" + args[1];

		HttpServer registrations = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		registrations.createContext("/gcm_reg.aspx", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("registration server: " + URLDecoder.decode(form, StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		registrations.start();

		Thread keyboard = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null; ) {
					Socket to = app;
					if (to == null || to.isClosed()) System.out.println("no app connected");
					else send(to, line.trim());
				}
			} catch (IOException e) {
				System.out.println("keyboard: " + e);
			}
		});
		keyboard.setDaemon(true);
		keyboard.start();

		try (ServerSocket relay = new ServerSocket(8081, 50, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("relay server on 127.0.0.1:8081 for " + args[0] + ", registration server on 127.0.0.1:80");
			while (true) {
				Socket socket = relay.accept();
				new Thread(() -> serve(socket, login)).start();
			}
		}
	}

	private static void serve(Socket socket, String login) {
		System.out.println("app connected");
		try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			boolean authenticated = false;
			for (String line; (line = in.readLine()) != null; ) {
				System.out.println("app: " + line);
				if (line.startsWith("X")) {
					if (!line.equals(login)) {
						System.out.println("wrong account: connection closed");
						return;
					}
					authenticated = true;
					app = socket;
					send(socket, "AUTH_OK");
				} else if (authenticated && line.equals("C")) {
					send(socket, "C");
				}
			}
		} catch (IOException e) {
			System.out.println("relay: " + e);
		}
		System.out.println("app disconnected");
	}

	// one write a message: the app takes each read as one message
	private static synchronized void send(Socket socket, String message) throws IOException {
		socket.getOutputStream().write((message + "\n").getBytes(StandardCharsets.UTF_8));
		socket.getOutputStream().flush();
	}
}
