package app.usage2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

/**
 * Accumulates traffic as differences between successive cumulative readings. Subclasses supply the
 * readings through updateInitial and updateUsages.
 */
class UsageCounter implements Serializable{

    enum UsageSource
    { DEFAULT, NETWORK_STATS, INTERNAL_FILE, TRAFFIC_STATS }

    UsageSource usageSource = UsageSource.DEFAULT;

    private long txBytes = 0;
    private long rxBytes = 0;

    /**
     * -1 means there is no base yet; updateUsages adds nothing while either base is -1.
     */
    private long initialRxBytesBase = -1;
    private long initialTxBytesBase = -1;
    private long startTimeStamp;
    private long endTimeStamp;

    public UsageCounter()
    {
        startTimeStamp = System.currentTimeMillis();
    }

    /**
     * Increment the overall Rx bytes counter
     */
    void addRxBytes(long bytes)
    {
        rxBytes += bytes;
    }

    /**
     * Increment the overall Tx bytes counter
     */
    void addTxBytes(long bytes)
    {
        txBytes += bytes;
    }

    /**
     * Returns -1 when the file is missing, empty or not a number. Callers use -1 as the failure
     * value.
     */
    long readLongFromFile(String filePath) {
        long result = -1;
        File file = new File(filePath);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            result = Long.parseLong(reader.readLine());
        } catch (Exception e) {
            //Unreadable or invalid value, keep -1
        }
        finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    /**
     * Return the overall accumulated amount of RX bytes since last reset
     */
    protected long getBytesRx()
    {
        return rxBytes;
    }

    /**
     * Return the overall accumulated amount of TX bytes since last reset
     */
    protected long getBytesTx()
    {
        return txBytes;
    }

    public long getEndTimeStamp() {
        return endTimeStamp;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    /**
     * Reset both the RX & TX overall counters
     */
    protected void reset()
    {
        startTimeStamp = System.currentTimeMillis();
        txBytes = 0;
        rxBytes = 0;
    }

    /**
     * Sets the previous reading that the next updateUsages call will subtract from.
     */
    protected void updateInitial(long rxinitial, long txinitial) {
        initialRxBytesBase  = rxinitial;
        initialTxBytesBase =  txinitial;
    }

    /**
     * Calculate the accumulated difference between each polling.
     * Set the recent RX & TX polling values as base values for next polling
     */
    protected void updateUsages(long currentRX, long currentTX) {
        long rxDiff = currentRX - initialRxBytesBase;
        long txDiff = currentTX - initialTxBytesBase;
        // No usage is added until a base exists. A negative difference, for example after the
        // counters restart, is also dropped. For example, base 100 and current 40 gives -60, so
        // nothing is added.
        if(initialRxBytesBase != -1 && initialTxBytesBase != -1) {
            if(rxDiff >= 0 && txDiff >= 0) {
                addRxBytes(txDiff);
                addTxBytes(rxDiff);
            }
        }
        // The base moves forward only when both readings are positive, so a zero reading does not
        // become the next base.
        if(currentRX > 0 && currentTX > 0){
            initialRxBytesBase = currentRX;
            initialTxBytesBase = currentTX;
        }
        endTimeStamp =  System.currentTimeMillis();
    }

}
