package lanvoro.libbn.dataSources;

import lanvoro.libbn.structures.DataSet;

/**
 * Where a data set comes from.
 */
public interface DataSource
{
  DataSet getData();
}
