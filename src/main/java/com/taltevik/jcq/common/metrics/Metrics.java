/*
 * Renders a resource id and its data points as one JSON line, tagged with application, service and
 * data center codes. The three codes are process-wide and fixed when the class loads, while the
 * resource id and the data points are set per instance. The data points supply their own text
 * through toString.
 */
package com.taltevik.jcq.common.metrics;

import java.util.List;

public class Metrics {

    /**
     * Each code reads the system property first, falls back to the environment variable of the
     * same name, and becomes null if both are absent. A null code is written as the text null
     * inside quotes.
     */
    private static final String appCode = System.getProperty("mq.application.code", System.getenv("mq.application.code"));
    private static final String serviceCode = System.getProperty("mq.service.code", System.getenv("mq.service.code"));
    private static final String dataCenter = System.getProperty("mq.data.center", System.getenv("mq.data.center"));

    private String resourceId;
    private List<DataPoint> dataPoints;

    public void setDataPoints(List<DataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    // renders the metrics as a single JSON line
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(
                "\"appCode\":\"").append(appCode).append("\","
        ).append(
                "\"serviceCode\":\"").append(serviceCode).append("\","
        ).append(
                "\"dataCenter\":\"").append(dataCenter).append("\","
        ).append(
                "\"resourceId\":\"").append(resourceId).append("\","
        ).append(
                "\"dataPoints\":[");
        // Null data points produce an empty array.
        if (null != dataPoints) {
            int index = 1;
            for (DataPoint dataPoint : dataPoints) {
                sb.append(dataPoint.toString());
                // The index counts items from 1, so a comma follows every item but the last. With
                // three points, commas follow the first and second.
                if(index++ < dataPoints.size()) {
                    sb.append(",");
                }
            }
        }
        // The trailing newline lets successive calls be written as separate lines.
        sb.append("]}\n");
        return sb.toString();
    }
}
