/*
 * Loads rows from the PostgreSQL datasource bound at java:jboss/PostgresDS into an Infinispan
 * embedded cache as TIN values, then times several ways of reading data back: parallel gets, a
 * copy of the entry set, or a direct JDBC scan. A lazily created singleton owns the cache manager,
 * the cache named in jdg.properties and a shared filler string. Cache keys are decimal strings
 * counting up from "1", so the threads started by traverseEmbeddedCache only find hits once a load
 * method has filled keys "1" to "numEntries". Each database method reassigns the shared JNDI,
 * datasource, connection and statement fields.
 */
package org.jboss.jdgtests;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.infinispan.Cache;
import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.manager.EmbeddedCacheManager;

public class Node {

	/**
	 * These three constants are property keys read through jdgProperty, not the values themselves.
	 */
	private static final String CACHE_NAME = "jdg.cache.name";
	private static final String PROPERTIES_FILE = "jdg.properties";
	private static final String THREAD_COUNT = "jdg.thread.count";
	EmbeddedCacheManager manager ;
	/**
	 * Assigned once in the constructor; every load and traverse method below reads or writes this
	 * same cache.
	 */
	final Cache<String, Object> c ;
    DataSource ds = null;
    /**
     * Reassigned by each database method and closed in that method's finally block.
     */
    Connection con = null;
    Statement stmt = null;
    InitialContext ic ;
    String misc = "";
    static final Logger logger = Logger.getLogger(Node.class.getName());
    private static Node instance = null;


       protected Node () throws IOException {
        manager = new DefaultCacheManager("infinispan.dist.xml");
		logger.info("getCache " + jdgProperty(CACHE_NAME));
        c = manager.getCache(jdgProperty(CACHE_NAME));
        // filler payload of 20 dash-joined UUIDs stored with every entry
        for(int i = 0; i < 20; i++){
            misc += UUID.randomUUID().toString();
            if (i < 19) misc += "-";
        }
        // Each UUID string has 36 characters, so 20 of them plus 19 dashes give a length of 739.
        logger.info("misc length="+misc.length());
    }


    /**
     * Builds the Node on the first call and returns that same instance afterward; if the
     * constructor throws, instance stays null and the next call tries again.
     */
    public static Node getInstance() throws IOException {
    	if (instance == null){
    		instance = new Node();
    		logger.info("Node singleton created");
    	}
    	return instance;
    }

    // table names cannot be bound as parameters, so only plain identifiers are accepted
    private static boolean isValidTableName(String table) {
        // A null name fails, "tin" and "public.tin" pass, and "tin; drop" fails on the space and
        // the semicolon.
        return table != null && table.matches("[A-Za-z_][A-Za-z0-9_.]*");
    }

    /**
     * Returns false at once for an invalid table name, without touching the database. Keys always
     * restart at "1", so loading again replaces the same keys rather than adding new ones.
     */
    boolean loadRecordsCacheStore(String table) {
        if (!isValidTableName(table)) {
            return false;
        }
        try {
            ic = new InitialContext();
            ds = (DataSource)ic.lookup("java:jboss/PostgresDS");
            con = ds.getConnection();
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query = "select * from " + table;
            ResultSet rs = stmt.executeQuery(query);
            logger.info("initial cache size is : " + c.size());
            TIN t;
            int count = 0;
            // In Infinispan a negative lifespan means the entry never expires.
            long lifespan = -1;
            while (rs.next()){
                t = new TIN();
                // The id and the cache key are the same number: the first row becomes "1", the
                // second "2".
                t.setTIN(Integer.toString(count+ 1));
                // Columns 2 and 3 hold the first and last names; a null in either makes trim
                // throw, which the catch turns into false.
                t.setFirstName(rs.getString(2).trim());
                t.setLastName(rs.getString(3).trim());
                t.setMisctext(misc);
                c.put(Integer.toString(count+1), t, lifespan, TimeUnit.SECONDS);
                count++;
                if ((count % 10000) == 0){
                    logger.info("Successfully added "  + count + " records");
                }
            }
            logger.info("cache size is now: " + c.size());
            logger.info("Cache: " +  c.getName());
            logger.info("Done putting entries into JDG");

        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }finally{
            try {
                if (con != null) con.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {

            }
        }
        return true;
    }


    /**
     * Numbering starts after the current cache size. With 500 entries already cached, the first
     * new row is stored under "501".
     */
    boolean addEntriesEmbeddedCache(int numEntries){
        try{
            ic = new InitialContext();
            ds = (DataSource)ic.lookup("java:jboss/PostgresDS");
            con = ds.getConnection();
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            String query = "select * from tin limit " + numEntries;
            ResultSet rs = stmt.executeQuery(query);
            logger.info("initial cache size is : " + c.size());
            int count = c.size();
            long lifespan = -1;
            TIN t;
            while (rs.next()){
                t = new TIN();
                t.setTIN(Integer.toString(count+ 1));
                t.setFirstName(rs.getString(2).trim());
                t.setLastName(rs.getString(3).trim());
                t.setMisctext(misc);
                c.put(Integer.toString(count+1), t, lifespan, TimeUnit.SECONDS);
                count++;
                if ((count % 10000) == 0){
                    logger.info("Successfully added "  + count + " records");
                }
		// getRow is 1-based, so the loop stops once row numEntries has been stored, the same bound
		// that the SQL limit sets.
		if (rs.getRow() >= numEntries) break;
            }
            // This logs the requested count, even when the table returned fewer rows.
            logger.info("successfully added " + numEntries + " entries");
            logger.info("cache size is now: " + c.size());
            logger.info("Cache: " +  c.getName());
            logger.info("Done putting entries into JDG");

        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }finally{
            try {
                if (con != null) con.close();
                if (stmt != null) stmt.close();
            } catch (SQLException e) {

            }
        }
        return true;

    }
    public int getCacheSize(){
        return c.size();
    }


    /**
     * Returns as soon as the threads are started, without waiting for them. The value returned is
     * the request, not the number of hits, and the elapsed time is logged by the last thread to
     * finish.
     */
    public int traverseEmbeddedCache(int numEntries){
        logger.info("traverseEmbeddedCache called");
        logger.info("numEntries: " + numEntries);
        // A missing thread-count property makes parseInt throw NumberFormatException.
        int numThreads = Integer.parseInt(jdgProperty(THREAD_COUNT));
        // Set before any thread starts, so the time reported by the last thread covers the whole
        // run.
        jdgGetThread.startTime = System.nanoTime();
        for (int i = 0; i < numThreads; i++){
            new Thread(new jdgGetThread(i, numThreads, numEntries, c)).start();
        }
        return numEntries;

    }

    public int traverseEntrySet(){
        logger.info("traverseEntrySet called");
        long startTime = System.nanoTime();
        // The timing includes copying every entry into the list.
        ArrayList<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>(c.entrySet());
        int count = 0;
        for (Map.Entry<String, Object> e : entries) {
            // Every value is cast to TIN, so any other value type in the cache throws
            // ClassCastException.
            TIN t = (TIN)e.getValue();
            count++;
        }
        long endTime = System.nanoTime();
        logger.info("Total count: " + count);
        logger.info("traverseEntrySet took " + (endTime-startTime)/1000000 + " milliseconds to execute");
        return count;
    }



    /**
     * A negative numEntries reads the whole table: -1 gives no limit, while 100 appends "limit
     * 100". Each row becomes a TIN that is then thrown away, so the timing covers only the JDBC
     * read and object creation.
     */
    boolean traverseJDBCResultSet(String table, int numEntries){
        long startTime, endTime;
        // The timer starts before validation, so a rejected name returns false without logging a
        // time.
        startTime = System.nanoTime();
        if (!isValidTableName(table)) {
            return false;
        }
        try{
            ic = new InitialContext();
            ds = (DataSource)ic.lookup("java:jboss/PostgresDS");
            con = ds.getConnection();
            stmt = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            String query;
            if (numEntries < 0){
                query = "select * from " + table;
            }
            else{
                query = "select * from " + table + " limit " + numEntries;
            }

            ResultSet rs = stmt.executeQuery(query);
            int count = 0;
            while (rs.next()){
                count++;
                TIN t = new TIN();
                t.setTIN(rs.getString(1));
                t.setFirstName(rs.getString(2));
                t.setLastName(rs.getString(3));
                t.setMisctext(rs.getString(4));
                if ((count % 1000000) == 0) logger.info("Traversed one million records, yippee!");
            }
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }finally{
            try {
                if (con != null) con.close();
            } catch (SQLException e) {

            }
        }
        endTime = System.nanoTime();
        logger.info("traverseJDBCResultSet took " + (endTime-startTime)/1000000 + " milliseconds to execute");
        return true;
    }

    /**
     * Reloads the resource on every call and returns null for a key that is not set. An
     * IOException is rethrown as an unchecked RuntimeException.
     */
    public static String jdgProperty(String name) {

        Properties props = new Properties();
        try (InputStream in = Node.class.getClassLoader().getResourceAsStream(PROPERTIES_FILE)) {
            props.load(in);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        return props.getProperty(name);
    }

}
