/*
 * Runs one Node as a line-driven console: each standard-input line is trimmed, split on whitespace
 * and passed to a single Node method whose result is printed. The loop ends at end of input or at
 * a line reading quit, after which the node's manager is stopped.
 */
package org.jboss.jdgtests;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Logger;

/**
 * Starts one node and reads commands from standard input, one a line, each calling one Node method.
 */
public class Main {

    static final Logger logger = Logger.getLogger(Main.class.getName());
    static final String USAGE = "usage: load TABLE | add N | size | traverse N | entryset | jdbc TABLE N | quit";

    public static void main(String[] args) throws IOException {
        Node node = Node.getInstance();
        logger.info("Node started, waiting for commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split("\\s+");
            try {
                // The switch keys on the command word plus its argument count, so "jdbc tin 5"
                // becomes "jdbc 2". A wrong argument count, or a blank line, which splits to one
                // empty word and gives " 0", falls through to the usage text.
                switch (w[0] + " " + (w.length - 1)) {
                    case "load 1": System.out.println(node.loadRecordsCacheStore(w[1])); break;
                    case "add 1": System.out.println(node.addEntriesEmbeddedCache(Integer.parseInt(w[1]))); break;
                    case "size 0": System.out.println(node.getCacheSize()); break;
                    case "traverse 1": System.out.println(node.traverseEmbeddedCache(Integer.parseInt(w[1]))); break;
                    case "entryset 0": System.out.println(node.traverseEntrySet()); break;
                    case "jdbc 2": System.out.println(node.traverseJDBCResultSet(w[1], Integer.parseInt(w[2]))); break;
                    default: System.out.println(USAGE);
                }
            } catch (NumberFormatException e) {
                // A non-numeric count prints the usage text and the loop goes on to the next line.
                System.out.println(USAGE);
            }
        }
        node.manager.stop();
    }
}
