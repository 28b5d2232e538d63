package unnamed;

/**
 * The program's log, on the host's console.
 */
public final class Log {

    public static void write(String text) {
        // Each line is stamped with the current time; -1 stands for now.
        System.out.println(TimeUtil.format(-1L) + " " + text);
    }
}
