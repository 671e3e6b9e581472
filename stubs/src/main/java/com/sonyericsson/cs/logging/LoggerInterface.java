package com.sonyericsson.cs.logging;

/**
 * Stand-in for the client's logging library, which is not here: the logger each class creates
 * through {@link LoggingHandler#createLogger()}.
 */
public interface LoggerInterface
{
    void info(String pMessage);

    void debug(String pMessage);

    void debug(String pMessage, Throwable pThrowable);

    void trace(Throwable pThrowable);

    void warn(ErrorCode pErrorCode, String pMessage, Throwable pThrowable);

    void warn(String pMessage, Throwable pThrowable);

    void error(String pMessage);

    /**
     * Marks the messages logged from now on as meant for all sessions.
     */
    void bindToAllSessions();

    /**
     * Ends what {@link #bindToAllSessions()} started.
     */
    void removeSessionBindings();
}
