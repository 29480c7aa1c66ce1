/*
 * Holds, for one application type, a maximum latency, minimum download and upload rates and a
 * packet loss percentage; all are set once by the package-private constructor and read through
 * getters.
 */
package app.profile;

public class TrafficProfile {
  public static int UNSET = -1;
  private ProfilerParser.ApplicationType appType;
  private int maxLatency;
  private long minDownloadBytesPerSecond;
  private long minUploadBytesPerSecond;
  private int packetLossPercent;

  /**
   * The speed arguments arrive as int and are widened to long on assignment; no range checks are
   * made, so any value, UNSET included, is stored unchanged.
   */
  TrafficProfile(ProfilerParser.ApplicationType applicationType,
      int maxLatency,
      int minDownloadSpeed,
      int minUploadSpeed,
      int packetlosspercent) {
    this.appType = applicationType;
    this.maxLatency = maxLatency;
    this.minDownloadBytesPerSecond = minDownloadSpeed;
    this.minUploadBytesPerSecond = minUploadSpeed;
    this.packetLossPercent = packetlosspercent;
  }

  public ProfilerParser.ApplicationType getAppType() {
    return appType;
  }

  public int getMaxLatency() {
    return maxLatency;
  }

  public long getMinDownloadBytesPerSecond() {
    return minDownloadBytesPerSecond;
  }

  public long getMinUploadBytesPerSecond() {
    return minUploadBytesPerSecond;
  }

  public int getPacketLossPercent() {
    return packetLossPercent;
  }
}
