/*
 * Example caller of the library: prints the callback service's state, does one action (status,
 * start, stop or message TEXT), then prints the state and, while the service runs, its details.
 */

import com.sshtools.callback.lib.CallbackDBusService;
import com.sshtools.callback.lib.CallbackDBusService.CallbackState;
import com.sshtools.callback.lib.CallbackDBusServiceSettings;

public class Example {

	public static void main(String[] args) throws Exception {
		var service = new CallbackDBusService(new CallbackDBusServiceSettings());
		// The listener prints each state change, so "Changed" lines can appear while the action
		// below is still running.
		service.addListener((oldState, newState) -> System.out.println("Changed: " + oldState + " -> " + newState));
		System.out.println("State: " + service.getState());
		try {
			// With no arguments the action is "status", which does nothing, so only the two state
			// lines and the details print.
			switch (args.length == 0 ? "status" : args[0]) {
			case "start" -> service.start();
			case "stop" -> service.stop();
			// The joined arguments start with "message " (8 characters), so the arguments message,
			// hi and there send "hi there". With no text, "message" is only 7 characters long,
			// substring(8) throws, and the catch reports it.
			case "message" -> service.getCallbackDBus().sendMessage(String.join(" ", args).substring(8));
			case "status" -> {
			}
			default -> System.err.println("Usage: Example [status|start|stop|message TEXT]");
			}
		} catch (Exception e) {
			// Any failed action prints only its message, and the state is still printed below.
			System.out.println("Error: " + e.getMessage());
		}
		var state = service.getState();
		System.out.println("State: " + state);
		var callback = service.getCallbackDBus();
		// Details are read only when the service is not stopped and a proxy exists.
		if (state != CallbackState.STOPPED && callback != null) {
			System.out.println("Client identifier: " + callback.getClientIdentifier());
			System.out.println("Memo: " + callback.getMemo());
			System.out.println("Started: " + callback.getStartedTime() + ", TTL: " + callback.getTimeToLive()
					+ " s, expires: " + callback.getExpiryTime() + ", remaining: " + callback.getRemainingTime() + " s");
			System.out.println("API version: " + callback.getAPIVersion() + ", active: " + callback.isCallbackActive());
		}
		// The process exits with status 0 whatever happened, even after a reported error.
		System.exit(0);
	}
}
