/*
 * Shared helpers for the runtime's messages: t picks the Chinese or English text by the default
 * locale, and warning logs through java.util.logging with MessageFormat arguments.
 */
package melnovia.common;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MelnoVia 公共入口：双语文本与日志
 */
public final class MelnoVia {

    private static final Logger LOGGER = Logger.getLogger("MelnoVia");

    private MelnoVia() {
    }

    /** 默认语言为中文时返回 zh，否则返回 en。 */
    public static String t(String zh, String en) {
        return "zh".equals(Locale.getDefault().getLanguage()) ? zh : en;
    }

    /** 以 WARNING 级别记录，message 按 {@link MessageFormat} 填入 args（{0}、{1}…）。 */
    public static void warning(Throwable error, String message, Object... args) {
        LOGGER.log(Level.WARNING, MessageFormat.format(message, args), error);
    }
}
