package com.sonyericsson.cs.logging;

/**
 * Stand-in for the client's logging library, which is not here. Each logger is named after the
 * class that created it and writes the level, its name and the message (and a Throwable's stack)
 * to standard error.
 */
public final class LoggingHandler
{
    private static final StackWalker STACK_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private LoggingHandler()
    {
    }

    /**
     * Creates a logger named after the calling class.
     *
     * @return the logger
     */
    public static LoggerInterface createLogger()
    {
        return new StandardErrorLogger(STACK_WALKER.getCallerClass().getName());
    }

    private static final class StandardErrorLogger implements LoggerInterface
    {
        private final String aName;
        private volatile boolean aBoundToAllSessions;

        private StandardErrorLogger(final String pName)
        {
            aName = pName;
        }

        private void log(final String pLevel, final String pMessage, final Throwable pThrowable)
        {
            final String vSessions = aBoundToAllSessions ? " [all sessions]" : "";
            System.err.println(pLevel + " " + aName + vSessions + ": " + pMessage);
            if (pThrowable != null) {
                pThrowable.printStackTrace(System.err);
            }
        }

        @Override
        public void info(final String pMessage)
        {
            log("INFO", pMessage, null);
        }

        @Override
        public void debug(final String pMessage)
        {
            log("DEBUG", pMessage, null);
        }

        @Override
        public void debug(final String pMessage, final Throwable pThrowable)
        {
            log("DEBUG", pMessage, pThrowable);
        }

        @Override
        public void trace(final Throwable pThrowable)
        {
            log("TRACE", String.valueOf(pThrowable), pThrowable);
        }

        @Override
        public void warn(final ErrorCode pErrorCode, final String pMessage, final Throwable pThrowable)
        {
            log("WARN [" + pErrorCode.name() + "]", pMessage, pThrowable);
        }

        @Override
        public void warn(final String pMessage, final Throwable pThrowable)
        {
            log("WARN", pMessage, pThrowable);
        }

        @Override
        public void error(final String pMessage)
        {
            log("ERROR", pMessage, null);
        }

        @Override
        public void bindToAllSessions()
        {
            aBoundToAllSessions = true;
        }

        @Override
        public void removeSessionBindings()
        {
            aBoundToAllSessions = false;
        }
    }
}
