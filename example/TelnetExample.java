import com.ralledor.col.cbb.protocol.exception.CommException;
import com.ralledor.col.cbb.protocol.restproxy.telnet.model.TelParam;
import com.ralledor.col.cbb.protocol.telnet.impl.TelnetProtocolCache;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Logs in to a device and prints the output of each command.
 * Args: HOST PORT USER PASSWORD COMMAND...
 */
public class TelnetExample {

	public static void main(String[] args) {
		TelParam param = new TelParam();
		param.setHostIP(args[0]);
		param.setPort(Integer.parseInt(args[1]));
		param.setUserName(args[2]);
		// TelParam holds the password in the stored form that Encrytor decodes
		param.setPaswd(Base64.getEncoder().encodeToString(args[3].getBytes(StandardCharsets.UTF_8)));
		int status = 0;
		try {
			String key = TelnetProtocolCache.addProtocol(param);
			// Arguments from index 4 on are commands, run in order on the same cached session; the
			// first failure skips the rest.
			for (int i = 4; i < args.length; i++) {
				System.out.println(TelnetProtocolCache.execCmdLine(key, args[i], null, true));
			}
		} catch (CommException e) {
			// Prints the code and then the name, for example 11 FAILED_TO_CONNECT for a port where
			// nothing listens.
			System.out.println(e.getErrorCode() + " " + e.getMessage());
			status = 1;
		}
		// the cache's cleanup timer would keep the JVM alive
		System.exit(status);
	}
}
