/*
 * Sends tasks to one shared static TaskExecutor whose threads are named from "Global".
 */
package app.thread;

public class GlobalExecutor {

    public static TaskExecutor instance = new TaskExecutor();

    public static void execute(Runnable r) {
        instance.execute(r);
    }

}
