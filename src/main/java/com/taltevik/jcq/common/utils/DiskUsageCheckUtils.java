/*
 * Logs an error when disk usage for a path crosses a threshold. A shared static mark holds back
 * repeated alarms until usage grows by more than the alarm step.
 */
package com.taltevik.jcq.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskUsageCheckUtils {
  private static final Logger logger = LoggerFactory.getLogger(DiskUsageCheckUtils.class);

  private static double defaultThresholdPercent = 0.8f;
  private static double lastAlarmPercent;

  private static double defaultAlarmFrequency = 0.01f;

  private static String defaultFilePath = "/export/mnt";

  public static void checkDiskUsage(String fileName, double threshold, double alarmFrequency) {
    double diskSpaceUsedPercent = SystemUtils.getDiskSpaceUsedPercent(fileName);

    // Lowering the mark when usage falls re-arms the alarm. With threshold 0.8 and step 0.01, an
    // alarm at 0.85 sets the mark to 0.85; then 0.855 stays silent and 0.87 alarms again.
    lastAlarmPercent = Math.min(lastAlarmPercent, diskSpaceUsedPercent);
    if (diskSpaceUsedPercent > threshold && diskSpaceUsedPercent - lastAlarmPercent > alarmFrequency) {
      logger.error("disk used percent is {} for path:{}, more than defined threshold:{}",
        diskSpaceUsedPercent, fileName, threshold);
      lastAlarmPercent = diskSpaceUsedPercent;
    }
  }

  public static void checkDiskUsage() {

    checkDiskUsage(defaultFilePath, defaultThresholdPercent, defaultAlarmFrequency);
  }

  public static double getDiskSpaceUsedPercent(String fileName) {
    return SystemUtils.getDiskSpaceUsedPercent(fileName);
  }

  public static double getDiskSpaceUsedPercent() {
    return SystemUtils.getDiskSpaceUsedPercent(defaultFilePath);
  }
}
