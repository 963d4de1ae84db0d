/*
 * Stand-in for the host platform's log factory: a log that writes to standard error, "{}" taking
 * the arguments in turn; a Throwable argument prints its stack.
 */
package kd.bos.logging;

public final class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", name, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", name, message, args);
            }
        };
    }

    private static void write(String level, String name, String message, Object... args) {
        StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
        String text = String.valueOf(message);
        int from = 0;
        for (Object arg : args) {
            int at = text.indexOf("{}", from);
            if (arg instanceof Throwable || at < 0) {
                continue;
            }
            sb.append(text, from, at).append(arg);
            from = at + 2;
        }
        System.err.println(sb.append(text.substring(from)));
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                ((Throwable) arg).printStackTrace();
            }
        }
    }
}
