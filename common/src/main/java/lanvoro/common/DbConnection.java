package lanvoro.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An open JDBC connection to a PostgreSQL database. The environment variable LANVORO_DB_HOST, when
 * set, names the server instead of the host the caller gives (e.g. localhost for runs and tests on
 * this machine).
 */
public class DbConnection
{
  private final Connection connection;

  public DbConnection(String host, String port, String database, String user, String password)
    throws SQLException
  {
    String server=System.getenv("LANVORO_DB_HOST");
    connection=DriverManager.getConnection("jdbc:postgresql://"+(server != null ? server : host)+":"+port+"/"+database,
        user, password);
  }

  public Connection getConnection()
  {
    return connection;
  }
}
