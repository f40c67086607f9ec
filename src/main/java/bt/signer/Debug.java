package bt.signer;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Static facade over one java.util.logging logger that writes to the console and a log file; all
 * filtering happens in log() before a record reaches the handlers.
 */
public class Debug {
    private static final Logger logger = Logger.getLogger(Debug.class.getName());
    // File handler attached to the logger for the lifetime of the process
    private static FileHandler fileHandler;

    /**
     * When true, log() drops messages from classes that are not on
     * {@code SIGNING_ALLOWLIST} (always-logged messages still pass).
     */
    private static final boolean SIGNING_ONLY = false;
    /**
     * Matched by prefix, so an entry also covers nested and anonymous classes such as Main$1.
     */
    private static final Set<String> SIGNING_ALLOWLIST = new HashSet<>(Arrays.asList(
        "bt.signer.Main",
        "bt.signer.BTCertificateManager",
        "bt.signer.MacTokenManager",
        "bt.signer.crypto.Pkcs11SignerBuilder",
        "bt.signer.BTCreateVisibleSignatureWindowsStore"
    ));
//Enumeration for log levels, from least to most verbose.
public enum LogLevel {
        /**
         * Order matters: a message passes when currentLogLevel.ordinal() is at least the message's
         * ordinal, so the constants must stay ordered from least to most verbose.
         */
        CRITICAL, // Only critical errors
        HIGH,     // Warnings and critical errors
        MEDIUM,   // Major operations and important info
        LOW,      // Design details and framework info
        DEBUG     // Everything
    }
// Default to less verbose
private static LogLevel currentLogLevel = LogLevel.MEDIUM;
// Compiled patterns for level detection and filtering 
private static final Pattern CRITICAL_PATTERN = Pattern.compile(
	"(?i)\\[SEVERE\\]|\\[ERROR\\]|\\b(failed|exception|corrupt|invalid)\\b"
);
/**
 * Checked after CRITICAL_PATTERN, so [SEVERE] and [ERROR] always classify as CRITICAL.
 */
private static final Pattern HIGH_PATTERN = Pattern.compile(
	"(?i)\\[SEVERE\\]|\\[ERROR\\]|\\[WARNING\\]|\\b(failed|timeout|unauthorized)\\b"
);
private static final Pattern MEDIUM_PATTERN = Pattern.compile("(?i)Starting|Completed|Processing|Validating|Executing");
private static final Pattern LOW_PATTERN = Pattern.compile(
    "(?i)\\b(Matrix decomposition|Extracting rectangle data|Generating image identifier|ICC profile assigned|ScaleX|ScaleY|Rotation|Shear|Color space embedded)\\b"
);
/**
 * A match here bypasses both SIGNING_ONLY and the level filter; it is tested on the already
 * redacted text.
 */
private static final Pattern ALWAYS_LOG_PATTERN = Pattern.compile(
    "(?i)(QR Code detection results|Signed and validated file|SignatureResult:|BTSigner build|TSA URL|SSL context|revocation:|NETDIAG|Windows-ROOT)"
);
private static final Pattern FILE_PATH_PATTERN = Pattern.compile(
    "(?:[A-Z]:\\\\|/)(?:[^\\\\/\\n]+[\\\\/])*[^\\\\/]+\\.(?:pdf|bin|png|crt|key|config|json)"
);
private static final Pattern EMAIL_PATTERN = Pattern.compile(
	"[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}"
);
/**
 * The value runs to the next comma or line end, or is one double-quoted string; the replacement
 * keeps the key.
 */
private static final Pattern NAME_PATTERN = Pattern.compile(
	"(?i)\\b(GIVENNAME|SURNAME|CN)=(?:\"[^\"]*\"|[^,\\n]+)"
);
// The same names in JSON form ("KEY":"value"), which the X.500-style rule
// above never matches (it requires `KEY=`).
private static final Pattern NAME_JSON_PATTERN = Pattern.compile(
    "(?i)(\"(?:GIVENNAME|SURNAME|CN)\"\\s*:\\s*)\"[^\"]*\""
);
/**
 * Matches a run of 40 to 64 hex digits between word boundaries, e.g. a 40-digit SHA-1 or 64-digit
 * SHA-256 value; a digits-only run of that length matches as well.
 */
private static final Pattern HASH_PATTERN = Pattern.compile(
	"\\b[0-9a-fA-F]{40,64}\\b"
);
    // Size above which the existing log is moved aside to .prev before opening.
    private static final long LOG_MAX_BYTES = 5L * 1024 * 1024;
    static final String ROTATED_SUFFIX = ".prev";
    // Absolute path of the log file, set once below; DiagnosticReporter packs it.
    static String logFilePath;

    static {
        try {
            logger.setUseParentHandlers(false);
            // Level ALL here and on both handlers leaves all filtering to shouldLog(); turning off
            // parent handlers keeps the root console handler from printing every line twice.
            logger.setLevel(Level.ALL);

            // Console handler (full output, no restrictions)
            ConsoleHandler consoleHandler = new ConsoleHandler();
            consoleHandler.setLevel(Level.ALL);
            consoleHandler.setFormatter(new CustomFormatter());
            logger.addHandler(consoleHandler);

            // File handler (all logs) - handles absolute and relative paths.
            // The file is appended to across runs; an oversized log is rotated
            // before it is opened (see rotateIfOversized()).
            String logFileName = System.getProperty("btsigner.logFile", "btsigner.log");
            
            try {
                File nameFile = new File(logFileName);
                if (nameFile.isAbsolute()) {
                    logFilePath = nameFile.getAbsolutePath();
                } else {
                    // Try to resolve path relative to the running JAR file
                    File jarFile = new File(Debug.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    // The code source is the JAR file when packaged, so its parent is the JAR's
                    // folder; when run from a classes directory, the log lands one level above
                    // that directory.
                    File jarDir = jarFile.getParentFile();
                    
                    if (jarDir != null) {
                        logFilePath = new File(jarDir, logFileName).getAbsolutePath();
                    } else {
                        logFilePath = new File(logFileName).getAbsolutePath();
                    }
                }
            } catch (Exception e) {
                // Fallback if reflection/URI resolution fails (e.g. permissions or weird classloader)
                System.err.println("Could not determine JAR path, logging to current dir.");
                logFilePath = new File(logFileName).getAbsolutePath();
            }

            // Move an oversized log aside before this run appends to it.
            rotateIfOversized(logFilePath);

            // The path is used as a FileHandler pattern, so a '%' in it is read as a pattern
            // escape; true means append.
            fileHandler = new FileHandler(logFilePath, true);
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(new CustomFormatter());
            logger.addHandler(fileHandler);

            // Run-start marker, so separate runs can be told apart in the
            // append-only log.
            logger.logp(Level.INFO, Debug.class.getName(), "<clinit>",
                "===== BTSigner run start ====="); 
        } catch (IOException e) {
            // Only IOException is caught; if the file handler fails, the console handler is
            // already attached and keeps working.
            System.err.println("Failed to configure logging: " + e.getMessage());
        }
    }

    /**
     * Rotate the log aside when it has grown past {@link #LOG_MAX_BYTES}.
     * Renames {@code logFilePath -> logFilePath.prev}, replacing any existing
     * {@code .prev}. Best-effort: if rotation fails we still log to
     * the existing file rather than losing logging entirely.
     */
    private static void rotateIfOversized(String logFilePath) {
        try {
            File logFile = new File(logFilePath);
            // length() is 0 for a missing file, so a first run never rotates; a file of exactly
            // 5,242,880 bytes is kept.
            if (logFile.length() <= LOG_MAX_BYTES) {
                return;
            }
            File previous = new File(logFilePath + ROTATED_SUFFIX);
            if (previous.exists() && !previous.delete()) {
                return; // can't drop the old .prev; keep appending to current rather than lose it
            }
            if (!logFile.renameTo(previous)) {
                System.err.println("Log rotation failed, appending to oversized log.");
            }
        } catch (Exception e) {
            // Never let housekeeping break logging itself.
            System.err.println("Log rotation failed: " + e.getMessage());
        }
    }
    
    // Add custom handlers for additional output
    public static void addHandler(Handler handler){
        logger.addHandler(handler);
    }
    //Set the current logging level
    public static void setLogLevel(LogLevel level){
        currentLogLevel =level;
    }
    // Public methods
    public static void printf(String format, Object... args) {
        // printf, debug and println log at FINE, which maps to LOW, so at the default MEDIUM they
        // show only on a content match; debug("Starting upload") is classed MEDIUM and shown.
        log(Level.FINE, String.format(format, args));
    }
    public static void debug(String message) {
        log(Level.FINE, message);
    }
    public static void info(String message) {
        log(Level.INFO, message);
    }
    public static void warn(String message) {
        log(Level.WARNING, message);
    }

    public static void error(String message) {
        log(Level.SEVERE, message);
    }

    public static void debug(String format, Object... args) {
        log(Level.FINE, String.format(format, args));
    }

    public static void info(String format, Object... args) {
        log(Level.INFO, String.format(format, args));
    }

    public static void error(String format, Object... args) {
        log(Level.SEVERE, String.format(format, args));
    }

    public static void println(String message) {
        log(Level.FINE, message);
    }

    private static void log(Level level, String message) {

        // Replaced first so the redaction and the pattern matching never see null.
        if (message == null) {
            message = "[NULL MESSAGE]";
        }
        // Redact sensitive content
        message = redactPII(message);

        // Resolved before filtering, since SIGNING_ONLY needs the caller's class name.
        StackTraceElement caller = getRealCaller();

        // ALWAYS log important events
        if (ALWAYS_LOG_PATTERN.matcher(message).find()) {
            // logp with an explicit class and method makes the record show the real caller rather
            // than Debug.log.
            logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
            return;
        }

        if (SIGNING_ONLY && !isSigningClass(caller.getClassName())) {
            return;
        }

        // Apply level filtering
        if (!shouldLog(level, message)) {
            return;
        }

        logger.logp(level, caller.getClassName(), caller.getMethodName(), message);
    }

    // Helper logger entry filter based on current log level 
    private static boolean shouldLog(Level level, String message) {
		if (currentLogLevel == LogLevel.DEBUG) {
            return true;
            }

       //------------------
        // 1. Detect the severity from the message content
        LogLevel messageSeverity = determineLogLevelFromMessage(message);
        
        //------------------
        // If the content implies a severity, filter on it
        if (messageSeverity != null) {
            // A content match overrides the Java level: info("Upload failed") classes as CRITICAL
            // and passes even at LogLevel.CRITICAL.
            return currentLogLevel.ordinal() >= messageSeverity.ordinal();
        }
        
        //------------------
        // 2. For standard messages, use Java logging levels
        // Map Java levels to our levels
        LogLevel messagePriority = convertJavaLogLevel(level);
        return currentLogLevel.ordinal() >= messagePriority.ordinal();
        }
    
 //------------------------------------------------------------------   
    // Attempts to determine appropriate log level from message content
private static LogLevel determineLogLevelFromMessage(String message) {
// Check for common severity indicators in the message content
if (CRITICAL_PATTERN.matcher(message).find()) {
	return LogLevel.CRITICAL;
	}
    if (HIGH_PATTERN.matcher(message).find()) {
    	return LogLevel.HIGH;
    }
        if (MEDIUM_PATTERN.matcher(message).find()) {
            return LogLevel.MEDIUM;
        }
        
        if(LOW_PATTERN.matcher(message).find()) {
            return LogLevel.LOW;
        }
        // No matching labels/severity message found
        return null;
    }
    //------------------
// True if className starts with an entry on SIGNING_ALLOWLIST.
// Used only when SIGNING_ONLY is on.
private static boolean isSigningClass(String className) {
    for (String allowed : SIGNING_ALLOWLIST) {
        if (className.startsWith(allowed)) {
            return true;
        }
    }
    return false;
}
    //------------------
    // Convert Java log levels to our enum
    private static LogLevel convertJavaLogLevel(Level level) {
        if (level == Level.SEVERE) return LogLevel.CRITICAL;
        if (level == Level.WARNING) return LogLevel.HIGH;
        if (level == Level.INFO) return LogLevel.MEDIUM;
        if (level == Level.CONFIG || level == Level.FINE) return LogLevel.LOW;
        // FINER, FINEST and any other level map to DEBUG and show only when currentLogLevel is
        // DEBUG.
        return LogLevel.DEBUG;
    }
    
    // E-mail, name and digest redaction (file paths are left as they are).
        private static String redactPII(String message) {
            if (message == null) {
                message = "[NULL MESSAGE]";
            }
            // E-mails are replaced first, so an address inside a CN value is already gone when the
            // name rule runs.
            message = EMAIL_PATTERN.matcher(message).replaceAll("[REDACTED EMAIL]");
            // Replace the whole attribute match, keeping the attribute type
            // ($1) so the log stays useful for debugging with identifiers removed.
            message = NAME_PATTERN.matcher(message).replaceAll("$1=[REDACTED]");
            message = NAME_JSON_PATTERN.matcher(message).replaceAll("$1\"[REDACTED]\"");
            message = HASH_PATTERN.matcher(message).replaceAll("[REDACTED HASH]");
            return message;
        }
    
//------------------    
    private static StackTraceElement getRealCaller() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean foundDebugClass = false;
       
        // Frames before the first Debug frame, such as Thread.getStackTrace, are skipped; the
        // first non-Debug frame after Debug's own frames is the code that called the public
        // method.
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(Debug.class.getName())) {
                foundDebugClass = true;
            } else if (foundDebugClass) {
                return element;
            }
        }
        
        // Fallback: the bottom-most frame of the stack
        return stackTrace[stackTrace.length - 1];
    }

    private static class CustomFormatter extends Formatter {
        // Per-thread SimpleDateFormat, as it is not thread-safe
    	private static final ThreadLocal<SimpleDateFormat> dateFormat =
    		    ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    	    @Override
    	    public String format(LogRecord record) {
    	        StringBuilder builder = new StringBuilder();
    	        // Records carry no parameters, so formatMessage returns the text unchanged and
    	        // braces such as {0} print literally; the timestamp uses the JVM default time
    	        // zone.
    	        builder.append(dateFormat.get().format(new Date(record.getMillis())))
    	               .append(" [").append(record.getLevel()).append("] ")
    	               .append(record.getSourceClassName()).append(".")
    	               .append(record.getSourceMethodName()).append("(): ")
    	               .append(formatMessage(record))
    	               .append(System.lineSeparator());
    	        return builder.toString();
    	    }
    	}
}
