/*
 * Stand-in for an ESC/POS network receipt printer (raw TCP, as on port 9100). It listens on
 * 127.0.0.1; for each connection it stores the bytes in a file of its folder and prints the byte
 * count, the text they carry and the commands it recognises.
 *
 *   java printer.EscPosPrinter [port (9100)] [folder (printer-out)]
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class EscPosPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final File folder;
    private final List<byte[]> jobs = new ArrayList<>();
    /** Prints each job as it arrives (the command line does; tests read jobs() instead). */
    public volatile boolean verbose;

    public EscPosPrinter(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::accept, "printer");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /** The jobs received so far, each the bytes of one connection. */
    public List<byte[]> jobs() {
        synchronized (jobs) { return new ArrayList<>(jobs); }
    }

    /** Waits until at least count jobs have arrived, and returns them. */
    public List<byte[]> await(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (jobs) {
            while (jobs.size() < count && System.currentTimeMillis() < end) jobs.wait(50);
            return new ArrayList<>(jobs);
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            // Reads each connection to its end and never answers, unlike a real printer, which
            // prints as bytes arrive and can send status bytes back.
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                byte[] job = bytes.toByteArray();
                int number;
                synchronized (jobs) {
                    jobs.add(job);
                    number = jobs.size();
                    jobs.notifyAll();
                }
                File file = new File(folder, "job-" + number + ".bin");
                Files.write(file.toPath(), job);
                if (verbose) {
                    System.out.println("printer: job " + number + ", " + job.length + " bytes in " + file);
                    System.out.print(describe(job));
                    System.out.flush();
                }
            } catch (IOException closed) {
                if (server.isClosed()) return;
            }
        }
    }

    /** The commands and text that the bytes carry, one per line. */
    public static String describe(byte[] b) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        Charset charset = Charset.forName("IBM437");
        int i = 0;
        while (i < b.length) {
            int c = b[i] & 0xff;
            String command = null;
            int length = 1;
            // An ESC or GS sequence not matched below takes one byte, so its remaining bytes fall
            // into the text, where a real printer would consume them as a command.
            if (c == 27 && i + 1 < b.length) {
                int n = b[i + 1];
                if (n == '@') { command = "initialise"; length = 2; }
                else if (n == 't' && i + 2 < b.length) {
                    int page = b[i + 2] & 0xff;
                    charset = Charset.forName(page == 19 ? "IBM00858" : page == 16 ? "windows-1252" : "IBM437");
                    command = "code page " + page + " (" + charset + ")";
                    length = 3;
                } else if (n == 'p' && i + 4 < b.length) {
                    // Only m=1 gives pin 5 here, while a printer also takes 49 for pin 5.
                    command = "drawer pulse pin " + (b[i + 2] == 1 ? 5 : 2) + ", on " + (b[i + 3] & 0xff) + ", off " + (b[i + 4] & 0xff);
                    length = 5;
                } else if (n == 'J' && i + 2 < b.length) {
                    command = "feed " + (b[i + 2] & 0xff) + " dots";
                    length = 3;
                }
            } else if (c == 29 && i + 1 < b.length) {
                if (b[i + 1] == 'v' && i + 7 < b.length) {
                    int bytes = (b[i + 4] & 0xff) | (b[i + 5] & 0xff) << 8;
                    int rows = (b[i + 6] & 0xff) | (b[i + 7] & 0xff) << 8;
                    command = "raster image " + bytes * 8 + "x" + rows;
                    length = 8 + bytes * rows;
                } else if (b[i + 1] == 'V' && i + 2 < b.length) {
                    // Always three bytes, though a printer's GS V 65 and 66 carry a fourth, feed
                    // byte, which is then read here as text.
                    command = "cut";
                    length = 3;
                }
            } else if (c == 10 && text.size() == 0) {
                command = "feed line";
            }
            if (command == null) {
                if (c == 10) { out.append("text: ").append(new String(text.toByteArray(), charset)).append('\n'); text.reset(); }
                else text.write(c);
            } else {
                if (text.size() > 0) { out.append("text: ").append(new String(text.toByteArray(), charset)).append('\n'); text.reset(); }
                out.append(command).append('\n');
            }
            i += length;
        }
        if (text.size() > 0) out.append("text: ").append(new String(text.toByteArray(), charset)).append('\n');
        return out.toString();
    }

    @Override public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File folder = new File(args.length > 1 ? args[1] : "printer-out");
        EscPosPrinter printer = new EscPosPrinter(port, folder);
        printer.verbose = true;
        System.out.println("printer: listening on 127.0.0.1:" + printer.port() + ", jobs in " + folder);
        Thread.currentThread().join();
    }
}
