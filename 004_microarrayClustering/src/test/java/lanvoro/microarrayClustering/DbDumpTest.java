/*
 * Fills the variable, record and value tables with two variables and three records, runs
 * Main.dumpDbData, and reads back the data set file it writes to check its size, variable names,
 * key order and values. The test is skipped unless LANVORO_DB_HOST is set.
 */
package lanvoro.microarrayClustering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import lanvoro.common.DbConnection;
import lanvoro.libbn.structures.DataSet;

import org.junit.Test;

/**
 * Main.dumpDbData against the PostgreSQL server that .ci/run starts on this machine
 * (LANVORO_DB_HOST), in the database and as the user that its settings name.
 */
public class DbDumpTest
{
  @Test
  public void dumpWritesTheRecordsOfTheDatabase() throws Exception
  {
    assumeTrue("no database server set (LANVORO_DB_HOST)", System.getenv("LANVORO_DB_HOST") != null);
    Connection c=new DbConnection("db.example", "5432", "dataset_loading", "servlet", "PASSWORD").getConnection();
    try (Statement st=c.createStatement())
    {
      // Value rows go first, as each one names a record id and a variable id, and variable rows go
      // last.
      st.executeUpdate("DELETE FROM value");
      st.executeUpdate("DELETE FROM record");
      st.executeUpdate("DELETE FROM variable");
    }
    try (PreparedStatement var=c.prepareStatement("INSERT INTO variable VALUES (?, ?, ?, ?)");
        PreparedStatement rec=c.prepareStatement("INSERT INTO record VALUES (?, ?)");
        PreparedStatement val=c.prepareStatement("INSERT INTO value VALUES (?, ?, ?)"))
    {
      Object[][] variables= { { 1, "t0", "continuous", 0 }, { 2, "motif", "discrete", 4 } };
      for (Object[] v : variables)
      {
        for (int i=0; i < v.length; i++)
          var.setObject(i+1, v[i]);
        var.executeUpdate();
      }
      // One row per record: the continuous t0 value, then the motif value, both stored as doubles.
      double[][] values= { { 1.25, 2 }, { -0.5, 0 }, { 3.0, 3 } };
      for (int r=0; r < values.length; r++)
      {
        rec.setInt(1, r+1);
        // Keys run from YAL000 to YAL002, so r=2 gives id 3 and key YAL002.
        rec.setString(2, "YAL00"+r);
        rec.executeUpdate();
        for (int v=0; v < 2; v++)
        {
          val.setInt(1, r+1);
          val.setInt(2, v+1);
          val.setDouble(3, values[r][v]);
          val.executeUpdate();
        }
      }
    }
    c.close();

    Main.dumpDbData();
    DataSet ds=new DataSet(new FileInputStream(new File("small_dataset_test.ds")));
    assertEquals(3, ds.size());
    assertEquals("motif", ds.getVariables().get(1).getName());
    // Record order follows the record ids, so index 2 is id 3, YAL002.
    assertEquals("YAL002", ds.getRecordList().get(2).getKey().toString());
    // values[1][0] is -0.5 for YAL001's t0, and values[2][1] is 3 for YAL002's motif.
    assertEquals(-0.5, ds.getRecord("YAL001").getValue(0), 0);
    assertEquals(3, ds.getRecord("YAL002").getValue(1), 0);
  }
}
