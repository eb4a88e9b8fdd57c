package lanvoro.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An open JDBC connection to a PostgreSQL database.
 */
public class DbConnection
{
  private final Connection connection;

  public DbConnection(String host, String port, String database, String user, String password)
    throws SQLException
  {
    connection=DriverManager.getConnection("jdbc:postgresql://"+host+":"+port+"/"+database, user, password);
  }

  public Connection getConnection()
  {
    return connection;
  }
}
