package example;

import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;

import java.net.URI;

/**
 * Logs in to the controller, prints its version and logs out.
 * Arguments: controller URI, user, password.
 */
public class PrintVersion {
	public static void main(String[] args) throws Exception {
		NfiClient client = new NfiClient(new ClientConfig(URI.create(args[0]), args[1], args[2], null, null, false));
		client.login();
		System.out.println("Controller version: " + client.getVersion().getVersion());
		client.logout();
	}
}
