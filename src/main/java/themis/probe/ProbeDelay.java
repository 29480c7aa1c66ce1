/*
 * Hands out probe delays from static state shared by all callers.
 */
package themis.probe;

class ProbeDelay {

    private static int lastDelay = 5;
    private static int attemptCount = 5;
    private static int recursiveFibonacci(int n) {
        if(n <= 1) {
            return n;
        }
        return recursiveFibonacci(n - 1) + recursiveFibonacci(n - 2);
    }
    static int nextDelayMinutes() {
        // Attempts 5 to 9 give the Fibonacci values 5, 8, 13, 21 and 34. The call after 34 resets,
        // returns 5 and leaves the count at 6, so the cycle repeats.
        if (attemptCount <= 9) {
            lastDelay = recursiveFibonacci(attemptCount);

        }else{
            lastDelay = 5;
            attemptCount = 5;
        }
        attemptCount ++;
        return lastDelay;
    }
    // Reset the delay to 5 minutes
    static void reset(){
        attemptCount = 5;
        lastDelay = 5;
    }

    /**
     * Returns the delay to launch the ThemisProbe, in milliseconds
     */
    public static int getProbeDelay(boolean isWifiDocked){
        // A docked Wi-Fi gets a flat 5 minutes, 300000 ms, without advancing the sequence.
        // Otherwise the next delay in minutes is multiplied by 60000.
        return (isWifiDocked ? (5 * 60 * 1000) : nextDelayMinutes()*60*1000);

    }
}
