/*
 * A java.util.logging LogRecord at INFO level for one HTTP log line. It carries the timestamp,
 * request id, message, URL, status code, duration, header strings and payloads. It keeps its own
 * message field and overrides getMessage and setMessage to use it. toString writes only the fields
 * that are set, as "name = value, " pairs, and includes headers and payloads only while the level
 * is INFO.
 */
package oracle.tmm.util;

import java.util.logging.Level;
import java.util.logging.LogRecord;

public class TrmLog extends LogRecord {
    private Double timestamp;
    private String requestId;
    /**
     * Shadows LogRecord's message. Both constructors also pass the text to super, but setMessage
     * changes only this field, so the superclass copy keeps the constructor value.
     */
    private String message;
    private String requestUrl;
    /**
     * Never set by either constructor; it stays null until setStatusCode is called.
     */
    private Integer statusCode;
    private Double duration;

    private String requestHeaders;
    private String responseHeaders;
    private String requestPayload;
    private String responseEntity;

    /**
     * Leaves timestamp, duration and statusCode null, so their primitive getters would throw when
     * unboxing.
     */
    public TrmLog(final String msg) {
        super(Level.INFO, msg);
        message = msg;
    }

    public TrmLog(final double timestamp,
                  final String requestId,
                  final String message,
                  String requestUrl,
                  Double duration,
                  String requestHeaders,
                  String responseHeaders,
                  String requestPayload,
                  String responseEntity){
        // Fixes the level at INFO, which is what lets toString include headers and payloads.
        super(Level.INFO, message);
        this.timestamp = timestamp;
        this.requestId = requestId;
        this.message = message;
        this.requestUrl = requestUrl;
        this.duration = duration;

        this.requestHeaders = requestHeaders;
        this.responseHeaders = responseHeaders;
        this.requestPayload = requestPayload;
        this.responseEntity = responseEntity;
    }

    /**
     * Unboxes the Double field, so it throws NullPointerException when timestamp is null, as after
     * the one-argument constructor. getStatusCode and getDuration behave the same way.
     */
    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * duration is null when the caller passed null, for example when no request start time was
     * recorded.
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Each present field adds a trailing ", ", so the text always ends with that separator
        // unless no field is present. Example: new TrmLog("x").toString() returns "message = x, ".
        StringBuilder stringBuilder = new StringBuilder();
        if (timestamp != null) {
            stringBuilder.append("timestamp = ").append(timestamp).append(", ");
        }
        if (requestId != null) {
            stringBuilder.append("requestId = ").append(requestId).append(", ");
        }
        if (message != null) {
            stringBuilder.append("message = ").append(message).append(", ");
        }
        if (requestUrl != null) {
            stringBuilder.append("requestUrl = ").append(requestUrl).append(", ");
        }
        // Negative status codes are left out, just like null ones.
        if (statusCode != null && statusCode >= 0) {
            stringBuilder.append("statusCode = ").append(statusCode).append(", ");
        }
        if (duration != null) {
            stringBuilder.append("duration = ").append(duration).append(", ");
        }

        // Both constructors set INFO, so only a later setLevel call on this record hides the
        // header and payload fields.
        if(super.getLevel() == Level.INFO) {
            if (requestHeaders != null) {
                stringBuilder.append("requestheaders = ").append(requestHeaders).append(", ");
            }
            if (responseHeaders != null) {
                stringBuilder.append("responseHeaders = ").append(responseHeaders).append(", ");
            }
            if (requestPayload != null) {
                stringBuilder.append("requestPayload = ").append(requestPayload).append(", ");
            }
            if (responseEntity != null) {
                stringBuilder.append("responseEntity = ").append(responseEntity).append(", ");
            }
        }

        return stringBuilder.toString();
    }
}
