/*
 * Builds a DataSet from three queries run in order on one statement: variables first, then
 * records, then cells. The first two queries fill maps from database ids to column positions and
 * to Record objects, and the third query uses those maps to place each cell. Any SQLException is
 * rethrown as an IllegalStateException, and the mean and variance are computed once at the end.
 */
package lanvoro.libbn.dataSources;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import lanvoro.common.DbConnection;
import lanvoro.libbn.structures.DataSet;
import lanvoro.libbn.structures.Variable;

/**
 * Reads a whole data set from the tables of <code>schema.sql</code> (beside this class): one row
 * of <code>variable</code> per column, of <code>record</code> per row, of <code>value</code> per
 * cell; values missing from <code>value</code> read 0.
 */
public class DbDataSource implements DataSource
{
  private final DbConnection db;

  public DbDataSource(DbConnection db)
  {
    this.db=db;
  }

  public DataSet getData()
  {
    DataSet ds=new DataSet();
    Connection c=db.getConnection();
    try
    {
      Statement st=c.createStatement();
      Map<Integer, Integer> columns=new HashMap<Integer, Integer>();
      ResultSet rs=st.executeQuery("SELECT var_id, name, type, cardinality FROM variable ORDER BY var_id");
      while (rs.next())
      {
        // Taking the size before the put numbers the columns 0, 1, 2, … in ascending var_id order;
        // for example, var_ids 3 and 7 map to columns 0 and 1.
        columns.put(rs.getInt(1), columns.size());
        // Any type string other than "discrete", including null, makes a continuous variable.
        ds.addVariable("discrete".equals(rs.getString(3)) ? new Variable(rs.getString(2), rs.getInt(4))
            : new Variable(rs.getString(2), Variable.VariableType.CONTINUOUS));
      }
      rs.close();
      Map<Integer, Record> rows=new HashMap<Integer, Record>();
      rs=st.executeQuery("SELECT rec_id, key FROM record ORDER BY rec_id");
      while (rs.next())
      {
        // Every variable is already in ds, so the record's value array is created at full width.
        Record r=ds.getEmptyRecord(rs.getString(2));
        rows.put(rs.getInt(1), r);
        ds.addRecord(r);
      }
      rs.close();
      rs=st.executeQuery("SELECT rec_id, var_id, value FROM value");
      // Every rec_id and var_id found in value must also appear in record and variable, because
      // both map lookups assume it.
      while (rs.next())
        rows.get(rs.getInt(1)).setValue(columns.get(rs.getInt(2)), rs.getDouble(3));
      rs.close();
      st.close();
    }
    catch (SQLException e)
    {
      throw new IllegalStateException("could not read the data set", e);
    }
    // The cells were set in place after addRecord, so computing the stats here leaves them valid
    // for the first getMean or getVariance call.
    ds.recomputeStats();
    return ds;
  }
}
