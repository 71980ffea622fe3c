/*
 * Installed as the default uncaught-exception handler. It queues an error record carrying the
 * throwable's toString text, then passes the crash to the handler that was installed before it, if
 * there was one.
 */
package com.lab.collection;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler{

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final DataAgent agent;

    public ExceptionReporter(DataAgent agent, Thread.UncaughtExceptionHandler handler) {
        this.defaultHandler = handler;
        this.agent = agent;
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        agent.send(LogEntryBuilder.createError(getClass().getCanonicalName(), "Fatel")
                .setDescription(e.toString()).build());
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
