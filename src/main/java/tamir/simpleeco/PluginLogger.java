package tamir.simpleeco;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger with {} placeholders: each argument takes the place of the next {}, and a Throwable left
 * after them is logged with the message.
 */
public class PluginLogger {
    private final Logger logger;

    public PluginLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public void error(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    private void log(Level level, String message, Object... args) {
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        // Stops at whichever runs out first. Extra {} stay in the text literally, and extra
        // arguments are not printed.
        for (int at = message.indexOf("{}"); at >= 0 && used < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[used++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        // The last argument becomes the logged exception only when no placeholder used it. For
        // example, error("x {}", e) prints e in the text instead.
        Throwable thrown = used < args.length && args[args.length - 1] instanceof Throwable t ? t : null;
        logger.log(level, text.toString(), thrown);
    }
}
