package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Entry of the device stand-in (stubs/device.sh): starts the stand-in servers unless they already
 * run, then the device session. Argument: an activity to launch instead of the launcher activity.
 */
public final class DeviceMain {
    private DeviceMain() {
    }

    public static void main(String[] args) throws Exception {
        Servers.ensureRunning();
        if (args.length > 0) System.setProperty("standin.activity", args[0]);
        Result result = new JUnitCore().run(DeviceSession.class);
        result.getFailures().forEach(f -> System.out.println("[device] " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
