package standin;

import java.io.PrintStream;

/**
 * The device stand-in's commands for the Flutter shell activity (MainActivity): the user of the
 * Dart side calls its method channel, listens to its event channel and so on.
 */
final class FlutterCommands {
    private FlutterCommands() {
    }

    /** Runs a Flutter command; false when the words are not one. */
    static boolean run(Device device, String[] words, String line, PrintStream out) throws Exception {
        return false;
    }
}
