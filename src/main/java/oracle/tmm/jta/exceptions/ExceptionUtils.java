/*
 * Turns an exception into a one-line summary for log messages: the cause's class name and text,
 * then the exception's own message, each part followed by a space. When both the cause and the
 * message are missing, the stack trace is logged at error level instead, since the summary would
 * carry nothing.
 */
package oracle.tmm.jta.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains convenience methods used when handling
 * exceptions.
 *
 */
public class ExceptionUtils {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionUtils.class);

    public static String getExceptionMetadata(Exception e) {
        Throwable cause =  e.getCause();
        StringBuilder exceptionMetadata  = new StringBuilder();
        // Missing parts become empty text, so an exception with only the message "boom" gives "
        // boom ".
        exceptionMetadata.append( (cause != null ? cause.getClass().getName() : "") )
                .append( (cause != null ? cause : "") )
                .append(" ")
                .append(Optional.ofNullable(e.getMessage()).orElse(""))
                .append(" ");
        if(cause == null && (e.getMessage() == null || e.getMessage().isEmpty()) ) {
            logger.error("Exception stack : " + getStackTrace(e));
        }
        return exceptionMetadata.toString();
    }

    private static String getStackTrace(Exception e) {
        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
