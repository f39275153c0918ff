// Stand-in for the host platform: loggers that write warnings and errors to stderr ("{}" in a
// message takes the next argument; a last Throwable argument is printed with its trace).
package kd.bos.logging;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error), error);
            }

            @Override
            public boolean isInfoEnabled() {
                return false;
            }

            private void write(String level, String message, Object... args) {
                String text = String.valueOf(message);
                for (Object arg : args) {
                    if (!(arg instanceof Throwable) && text.contains("{}")) {
                        text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                System.err.println(level + " " + name + ": " + text);
                if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
                    ((Throwable) args[args.length - 1]).printStackTrace();
                }
            }
        };
    }
}
