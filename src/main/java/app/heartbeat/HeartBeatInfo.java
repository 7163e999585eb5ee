/*
 * Declares the heartbeat query and its four possible outcomes.
 */
package app.heartbeat;

public interface HeartBeatInfo {

    HeartBeatResult getHeartBeatResult(String heartBeatTag);

    enum HeartBeatResult {
        /**
         * Values work as bits: SDK 1 plus GLOBAL 2 gives COMBINED 3, and NONE is 0.
         */
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;

        private HeartBeatResult(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
