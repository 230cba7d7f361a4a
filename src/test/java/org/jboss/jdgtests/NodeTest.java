/*
 * Integration tests for Node against a PostgreSQL datasource looked up through JNDI. Setup runs
 * the tin.sql script once and then takes the shared Node. Before each test the cache is emptied,
 * and each test rewrites table tin with rows() before checking return values, cache size or stored
 * TIN fields. The traversal test also captures jdgGetThread log messages to count threads and
 * misses.
 */
package org.jboss.jdgtests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs against table tin of the stubs/ datasource, whose rows each test replaces with its own. */
public class NodeTest {

    static Node node;

    @BeforeClass
    public static void start() throws Exception {
        // The schema script runs as a single statement before Node.getInstance is called, so tin
        // exists when the node starts.
        try (Connection con = connect(); InputStream schema = Node.class.getClassLoader().getResourceAsStream("tin.sql")) {
            con.createStatement().execute(new String(schema.readAllBytes(), "UTF-8"));
        }
        node = Node.getInstance();
    }

    @Before
    public void clearCache() {
        // Emptying the shared cache makes every size assertion count only this test's entries.
        node.c.clear();
    }

    static Connection connect() throws Exception {
        return ((DataSource) new InitialContext().lookup("java:jboss/PostgresDS")).getConnection();
    }

    /** Replaces the rows of tin: row i gets tin i+1, the first name given and a padded last name. */
    static void rows(String... firstNames) throws Exception {
        try (Connection con = connect()) {
            // Truncating first leaves exactly the given rows, so the row counts in each test are
            // known.
            con.createStatement().execute("truncate tin");
            PreparedStatement ps = con.prepareStatement("insert into tin values (?, ?, ?, ?)");
            for (int i = 0; i < firstNames.length; i++) {
                ps.setString(1, Integer.toString(i + 1));
                ps.setString(2, firstNames[i]);
                // The spaces around the last name let tests check that loading trims it, so "
                // Last0 " is read back as Last0.
                ps.setString(3, " Last" + i + " ");
                ps.setString(4, "misc");
                ps.executeUpdate();
            }
        }
    }

    @Test
    public void startOpensTheCacheNamedInProperties() throws Exception {
        assertEquals(node, Node.getInstance());
        assertEquals(Node.jdgProperty("jdg.cache.name"), node.c.getName());
    }

    @Test
    public void loadPutsEveryRowAsTrimmedTIN() throws Exception {
        rows(" Ann ", "Bob", "Cy");
        assertTrue(node.loadRecordsCacheStore("tin"));
        assertEquals(3, node.getCacheSize());
        TIN t = (TIN) node.c.get("1");
        assertEquals("1", t.getTIN());
        assertEquals("Ann", t.getFirstName());
        assertEquals("Last0", t.getLastName());
        assertEquals(739, t.getMisctext().length());
    }

    @Test
    public void loadStopsAtNullNameKeepingEarlierRows() throws Exception {
        // A null first name in the third row makes loading return false, with only the two earlier
        // rows cached.
        rows("Ann", "Bob", null, "Dan");
        assertFalse(node.loadRecordsCacheStore("tin"));
        assertEquals(2, node.getCacheSize());
    }

    @Test
    public void invalidTableNameGivesFalse() {
        // Names carrying SQL text and names of absent tables are both expected to give false
        // rather than throw.
        assertFalse(node.loadRecordsCacheStore("tin; drop table tin"));
        assertFalse(node.traverseJDBCResultSet("tin; drop table tin", 1));
        assertFalse(node.traverseJDBCResultSet("no_such_table", 1));
    }

    @Test
    public void addGrowsCacheByNUnderFollowingKeys() throws Exception {
        rows("Ann", "Bob", "Cy", "Dan", "Eve");
        assertTrue(node.addEntriesEmbeddedCache(2));
        assertEquals(2, node.getCacheSize());
        // Added entries take keys after the current size. After two entries, the next three go
        // under keys 3 to 5, and key 5 holds the third row, Cy. Asking for nine more with only
        // five rows still grows the cache to ten.
        assertTrue(node.addEntriesEmbeddedCache(3));
        assertEquals(5, node.getCacheSize());
        assertEquals("Cy", ((TIN) node.c.get("5")).getFirstName());
        assertTrue(node.addEntriesEmbeddedCache(9));
        assertEquals(10, node.getCacheSize());
    }

    @Test
    public void traverseThreadsCountMisses() throws Exception {
        rows("Ann", "Bob", "Cy");
        node.loadRecordsCacheStore("tin");
        // Worker threads append to this list while the test thread polls it, hence a copy-on-write
        // list.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord r) { messages.add(r.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        jdgGetThread.logger.addHandler(handler);
        try {
            assertEquals(5, node.traverseEmbeddedCache(5));
            // Polls up to 100 times at 100 ms each, about ten seconds, for a message containing
            // "took".
            for (int i = 0; i < 100 && messages.stream().noneMatch(m -> m.contains("took")); i++) Thread.sleep(100);
        } finally {
            jdgGetThread.logger.removeHandler(handler);
        }
        int threads = 0, misses = 0;
        for (String m : messages) {
            if (m.startsWith("This thread found")) {
                threads++;
                // The fourth word of "This thread found N ..." is that thread's miss count. Five
                // gets over three loaded entries should total two misses.
                misses += Integer.parseInt(m.split(" ")[3]);
            }
        }
        assertEquals(Integer.parseInt(Node.jdgProperty("jdg.thread.count")), threads);
        assertEquals(2, misses);
    }

    @Test
    public void entrySetCountsEntries() throws Exception {
        rows("Ann", "Bob", "Cy");
        node.loadRecordsCacheStore("tin");
        assertEquals(3, node.traverseEntrySet());
    }

    @Test
    public void jdbcReadsLimitedAndAllRows() throws Exception {
        rows("Ann", "Bob");
        assertTrue(node.traverseJDBCResultSet("tin", 1));
        // A limit of -1 is expected to read every row.
        assertTrue(node.traverseJDBCResultSet("tin", -1));
    }
}
