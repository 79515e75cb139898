// Stand-in for the board's serial side: the comm1 stand-in (stubs/comm1) forwards TTY's native calls here,
// and the frames written to /dev/ttyMCU reach the Board, whose answer the next read returns.
package board;

public class SerialLink {
    public static void open(int fd, int flags) {
    }

    public static void write(int fd, byte[] frame) {
        Board b = Board.current;
        if (b != null) b.receive(frame, true);
    }

    /** The board's answer, or null when none came within timeout ms. */
    public static byte[] read(int fd, int timeout) {
        Board b = Board.current;
        byte[] r = b == null ? null : b.take();
        try {
            if (r == null) Thread.sleep(timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return r;
    }

    public static void flush(int fd, int queue) {
        Board b = Board.current;
        if (b != null) b.take();
    }

    public static void close(int fd) {
    }
}
